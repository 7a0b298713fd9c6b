/*
 * Base screen for subclasses that fetch data over the network. setupViews builds the UI, then
 * requestData queues a DataRequestThread behind a NetworkPrompt check. When the check reports back
 * through onResult, the thread runs loadData off the UI thread and stores the result in results by
 * request type. It then posts message 1 or 2 to handler, which calls onDataLoaded or onDataError
 * on the UI thread unless the screen is exiting.
 */
package cn.com.callador.pocket_health.mobi.online.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 基于网络的活动界面基类
 *
 */
public abstract class ClientActivity extends BaseActivity
	implements Handler.Callback, TaskCallback {
    
    @Override
    public final void onResult(int taskStatus) {
        // Status 8 starts the next queued task on a new thread; any other status leaves the
        // loading state by showing content.
        if(taskStatus == 8) {
        	Thread t = new Thread(this.taskRunner.takeNextTask());
        	t.start();
        } else {
        	this.showContent();
        }
    }
    
    @Override
	public final void runTask(Runnable task) {
    	this.taskRunner.runWhenNetworkReady(task);
	}

    public static final String K_REQ_TYPE = "requestType";
    public static final String K_ERR_MSG = "errMsg";

    protected Handler handler;
    protected boolean paused;
    
    protected abstract Object loadData(int requestType);
    protected abstract void onDataLoaded(int requestType);
    protected abstract void onDataError();

    protected abstract void initViews();
    
    @Override
    protected final void setupViews() {
        // handler and taskRunner must exist before initViews or requestData run, because the
        // request uses taskRunner and the worker posts to handler; the first request uses type 1.
        this.paused = false;
        this.showLoading();
        
        // 重置Container Padding
        LinearLayout container = (LinearLayout) this.findViewById(R.id.vw_main);
        container.setPadding(0, 0, 0, 0);
        
        this.handler = new Handler(this);

        taskRunner = new NetworkPrompt();
        initViews();
        requestData(1);
    }
    
    @Override
    protected final void prepareExit() {
        this.paused = true;
    }
    
    /**
     * Keys are autoboxed request types, so getResult finds what DataRequestThread stored under the
     * same int.
     */
    protected Map results = new HashMap();
    protected NetworkPrompt taskRunner;
    
    /**
     * 访问数据
     *
     * @param requestType
     */
    public final void requestData(int requestType) {
    	this.taskRunner.addPendingTask(new DataRequestThread(this, requestType));
    	this.taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
    }
    
    /**
     * 取回结果
     *
     */
    public final Object getResult(int requestType) {
        return this.results.get(requestType);
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        int requestType = data.getInt(ClientActivity.K_REQ_TYPE);
        
        // paused is set by prepareExit; after that, replies are dropped, so neither callback runs
        // and the loading state is not ended here.
        if(this.paused){
            // 如果被中断，则不处理界面消息
            return false;
        }
        
        if(msg.what == 1) {
            this.onDataLoaded(requestType);
            showContent();
        } else if(msg.what == 2) {
            // Content is not shown on error here; a subclass can call showError to show the tip
            // and leave the loading state.
            this.onDataError();
        } 
        
        return false;
    }
    
    /**
     * 显示请求错误提示
     *
     */
    protected final void showError() {
        showTipRes(R.string.online_request_error);
        showContent();
    }
}
