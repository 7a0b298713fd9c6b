/*
 * Runs one ClientActivity request type on a worker thread: loadData's result goes into the
 * activity's results map, and a message carrying the type and any error text goes to the
 * activity's handler.
 */
package cn.com.callador.pocket_health.mobi.online.activity;

import android.os.Bundle;
import android.os.Message;

/**
 * 数据请求
 * 完成基于线程的数据加载
 *
 */
public final class DataRequestThread extends Thread {
    final ClientActivity activity;

    private int requestType;
    
    public DataRequestThread(ClientActivity activity, int requestType) {
        super();
        
        this.activity = activity;
        this.requestType = requestType;
    }

    @Override
    public final void run() {
        // Any exception from loadData or the store makes the reply message 2, with the exception's
        // message as errMsg; otherwise it is message 1 with an empty errMsg.
        boolean success = true;
        String errMsg = "";
        
        try {
            Object result = this.activity.loadData(requestType);
            this.activity.results.put(requestType, result);
        } catch(Exception ex) {
            ex.printStackTrace();
            success = false;
            errMsg = ex.getMessage();
        }
        
        Message m = Message.obtain();
        m.what = success ? 1 : 2;

        Bundle b = new Bundle();
        b.putInt(ClientActivity.K_REQ_TYPE, requestType);
        b.putString(ClientActivity.K_ERR_MSG, errMsg);
        m.setData(b);
        
        // handler must already be set, which setupViews does before its first request.
        this.activity.handler.sendMessage(m);
    }
}
