/*
 * Fetches a page of up to 20 received messages for the guest user on a worker thread. It merges
 * the page into a copy of MessageViewActivity's list and sends message 1 with that copy to the
 * activity's handler. On a refresh (fetchNew), only items newer than the current top are inserted
 * above it; otherwise the page is appended. Unread items are then reported to the server. Any
 * exception outside that report sends message 2.
 */
package cn.com.callador.pocket_health.mobi.online_message.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载消息列表
 *
 */
final class MessageLoadTask extends ServerApi implements Runnable {
	final MessageViewActivity activity;
	
	public MessageLoadTask(MessageViewActivity activity, boolean fetchNew) {
        super();
        
        this.activity = activity;
        this.fetchNew = fetchNew;
    }
    
    private boolean fetchNew;
    
    /**
     * 最后一个被加载的消息 ID
     */
    private long firstId  = 0L;
    
    @Override
    public final void run() {
        try{
            String uri = this.activity.getResources().getString(R.string.web_url)
                    + "/mobiMessage.action?method=queryReceivesMessage";
            
            Map params = new HashMap();
            params.put("ownerUserId", CheckDataHolder.getInstance()
            		.getGuestUser().getRemoteUserId());
            
            // firstId starts at 0, so it is chosen here: Long.MAX_VALUE for an empty list or a
            // refresh, or else the id of the last listed message, e.g. 57 when the list ends with
            // id 57.
            if (this.firstId <= 0) {
                // 调整查询参数数据
                if (this.activity.messages.size() == 0 || this.fetchNew)
                    firstId = Long.MAX_VALUE;
                else
                    firstId = Long
                            .valueOf(((Map) this.activity.messages
                                    .get(this.activity.messages.size() - 1)).get("id")
                                    .toString());
            }

            params.put("firstId", firstId);
            // The 20 here is the page size that MessageViewActivity compares recordCount against
            // when it shows or hides the footer.
            params.put("maxRows", 20);
            
            List messages = (List)this.post(uri, params);
            
            SimpleDateFormat displayDf = new SimpleDateFormat(
            		activity.getResources().getString(
            				R.string.report_list_date_format));
            SimpleDateFormat sendDateDf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");

            // Ids of messages with readStatus "1" are joined with commas, each source id at the
            // same position in srcIds, e.g. "5,7" with "105,107".
            StringBuffer readIds = new StringBuffer();
            StringBuffer srcIds = new StringBuffer();
            
            // listSize is the list length before this load, so list.size() - listSize stays the
            // index of the old top item while new items go in above it.
            int listSize = this.activity.messages.size();
            // The adapter reads activity.messages, so the page is merged into a copy that
            // handleMessage puts in place on the UI thread.
            List list = new ArrayList(this.activity.messages);
            
			for (Object msg : messages) {
                Map message = (Map) msg;
                
                long itemId = Long.valueOf(message.get("id").toString());
                
                // An item is kept only if its id exceeds the top id from before this load, and kept
                // items go above that item in the order received. For example, with top 10,
                // incoming 12 then 11 are both inserted, leaving 12 on top.
                if (this.fetchNew && listSize != 0) {
                	
                    long icurrentMaxId = Long
                    .valueOf(((Map) list.get(list.size() - listSize))
                            .get("id").toString());
                    if(icurrentMaxId >= itemId){
                    	continue;
                    }
					list.add(list.size() - listSize, message);
                } else {
                    list.add(message);
                }
                
                // Dates must match yyyy-MM-dd HH:mm:ss. A parse failure aborts the load with
                // message 2, and the list stays as it was.
                message.put("sendDateRemark", displayDf.format(sendDateDf
                        .parse(message.get("sendDate").toString())));
                message.put("receiveDateRemark", displayDf.format(sendDateDf
                        .parse(message.get("receiveDate").toString())));
                
                if("1".equals(message.get("readStatus").toString())){
                    message.put("icon", R.drawable.msg_new);
                    
                    if (readIds.length() > 0) {
                        readIds.append(",");
                        srcIds.append(",");
                    }
                    readIds.append(message.get("id"));
                    srcIds.append(message.get("srcMessageId"));
                }
                else{
                    message.put("icon", R.drawable.msg_read);
                }
            }
            
            Message m = Message.obtain();
            m.what = 1;
            m.obj = list;

            Bundle b = new Bundle();
            // recordCount is the number of items the server returned, including refresh items
            // skipped as already shown, so it tells whether the page was full, not how many rows
            // were added.
            b.putInt("recordCount", messages.size());
            b.putBoolean("pullToRefresh", this.fetchNew);
            m.setData(b);
            
            // The list goes out before the read-date report, so the screen updates without waiting
            // for the second request.
            this.activity.handler.sendMessage(m);
            
            if (readIds.length() > 0) {
            	String readDateUri = this.activity.getResources().getString(R.string.web_url)
                        + "/mobiMessage.action?method=updateReadDate";
            	Map readParams = new HashMap();
				readParams.put("ids", readIds.toString());
				readParams.put("srcIds", srcIds.toString());
                readParams.put("readDate", sendDateDf.format(new Date()));
                readParams.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
                try {
                    post(readDateUri, readParams);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    
                    // On failure, the same parameters plus the target URL under _taskUrl go to
                    // RemoteDataSyncService.submitTask with the application context.
                    readParams.put("_taskUrl", readDateUri);
                    RemoteDataSyncService.submitTask(this.activity.getApplicationContext(), readParams);
                }
            }
			
			
         } catch(Exception ex) {
             ex.printStackTrace();
             this.activity.handler.sendEmptyMessage(2);
         }
    }
}
