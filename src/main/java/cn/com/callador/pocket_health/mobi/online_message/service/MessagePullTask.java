/*
 * Runnable polling loop that fetches new online messages for the current guest user and stores
 * them locally. A pass needs a user and a connection. It loads the cursor from preferences when
 * the service's lastMessageId is 0 and posts it to queryNewMessage. It then advances the cursor,
 * saves and notifies each message not already in the database, and acknowledges the saved ids with
 * updateReceiveDate. Last it persists the server's maxMessageId and sleeps, repeating until
 * setRunning(false).
 */
package cn.com.callador.pocket_health.mobi.online_message.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.online_message.model.OnlineMessage;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class MessagePullTask extends ServerApi implements Runnable {
	
	final MessagePullService service;
	/**
	 * Volatile so that a setRunning(false) call from the service thread is seen by the loop at its
	 * next check.
	 */
	private volatile boolean running;

	MessagePullTask(MessagePullService service){
		this.service = service;
	}

	public final void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public final void run() {
		// Polling happens only when the online_message_support string is exactly "1"; otherwise
		// the service stops itself and the thread ends at once.
		if("1".equals(service.getResources().getString(R.string.online_message_support))){
			while (running) {
				try {
					UserInfo user = CheckDataHolder.getInstance().getGuestUser();
					
					if (user != null && service.isNetworkConnected()) {
						SharedPreferences preferences = service.getSharedPreferences("online_message",Context.MODE_PRIVATE);
						// A cursor of 0, set at start or by the user-switch receiver, is replaced
						// by the value saved for this user, or stays 0 when nothing is saved.
						if(service.lastMessageId==0)
							service.lastMessageId = preferences.getLong("lastMessageId_"+CheckDataHolder.getInstance().getGuestUser().getRemoteUserId(), 0);
						
						String url = service.getResources().getString(R.string.web_url)+"/mobiMessage.action?method=queryNewMessage";
						Map params = new HashMap();
						// The long is boxed to a Long here, which the (Long) cast in the cursor
						// check below relies on.
						params.put("lastMessageId", service.lastMessageId);
						params.put("phoneNum", user.getLoginName());
						params.put("ownerUserId",user.getRemoteUserId());
						params.put("registedDate", user.getRegisteredDate());
						Map map = (Map)post(url, params);
						// The server's maxMessageId becomes the cursor for the next request even
						// when no messages arrive, unless the user was switched while the request
						// was out. It is only written to preferences when messages is non-empty.
						long maxMessageId = Long.valueOf(map.get("maxMessageId").toString());
						UserInfo current = CheckDataHolder.getInstance().getGuestUser();
						if(current != null && String.valueOf(current.getRemoteUserId()).equals(String.valueOf(user.getRemoteUserId()))
								&& ((Long)params.get("lastMessageId")).longValue() == service.lastMessageId)
							service.lastMessageId = maxMessageId;
						service.messages = (List)map.get("messages");
						
						if(service.messages!=null && service.messages.size()>0){
							DatabaseHelper db = new DatabaseHelper(service.getApplicationContext());
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							StringBuffer ids = new StringBuffer();
							StringBuffer srcIds = new StringBuffer();
							try{
							Iterator it = service.messages.iterator();
							while(it.hasNext()){
								Map msg = (Map)it.next();
								long id = Long.valueOf(msg.get("id").toString());
								
								// Messages already stored for this user are skipped, so a repeated
								// server response creates no duplicate rows or notifications.
								if(db.hasOnlineMessage(user.getRemoteUserId(), id))
									continue;
								
								OnlineMessage message = new OnlineMessage();
								// Server dates are parsed as yyyy-MM-dd HH:mm:ss and stored as
								// seconds; a missing field or a parse failure throws, the finally
								// block closes the database, and the outer catch takes over.
								message.setSendDate(DatabaseHelper.dateToSeconds(sdf.parse(msg.get("sendDate").toString())));
								message.setExpiredDate(DatabaseHelper.dateToSeconds(sdf.parse(msg.get("expiredDate").toString())));
								message.setContent(msg.get("content").toString());
								message.setMessageType(msg.get("messageType").toString());
								message.setReceiverExp(msg.get("receiverExp").toString());
								message.setReceiveDate(DatabaseHelper.dateToSeconds(new Date()));
								message.setRemoteMessageId(id);
								message.setRemoteUserId(user.getRemoteUserId());
								db.saveOnlineMessage(message);
								
								service.showMessageNotification(message.getContent());
								// ids and srcIds are built side by side as comma-separated lists;
								// for example ids 5 and 7 with sources 2 and 3 give "5,7" and
								// "2,3".
								if(ids.length()>0){
									ids.append(",");
									srcIds.append(",");
								}
							    ids.append(id);
							    srcIds.append(msg.get("srcMessageId"));
							}
							}finally{
							db.close();
							}
							
							//更新服务端数据已接收的状态防止重复
							if(ids.length()>0){
								service.handler.sendEmptyMessage(1);
								
								url = service.getResources().getString(R.string.web_url)+"/mobiMessage.action?method=updateReceiveDate";
								params = new HashMap();
								params.put("ids", ids.toString());
								params.put("srcIds", srcIds.toString());
								params.put("receiveDate", sdf.format(new Date()));
								params.put("ownerUserId", user.getRemoteUserId());
							    try{
							    	post(url, params);
							    	// Listeners are told of new messages only after the server has
							    	// accepted the acknowledgement.
							    	Intent tmpl = new Intent(service.getPackageName()+".NEW_MSG_ARRIVAL");
									service.sendBroadcast(tmpl);
							    }catch(Exception ce){
							    	ce.printStackTrace();
							    	
							    	// When the acknowledgement fails, its parameters plus the
							    	// target URL under _taskUrl go to RemoteDataSyncService for
							    	// later submission, and no arrival broadcast is sent.
							    	params.put("_taskUrl",url); 
							    	RemoteDataSyncService.submitTask(service.getApplicationContext(), params);
							    }
							}
							//记录上次最新位置
							SharedPreferences.Editor editor = preferences.edit();
							// The saved cursor is keyed by remote user id and is written whenever
							// the response had messages, even if all of them were duplicates.
							editor.putLong("lastMessageId_"+user.getRemoteUserId(), maxMessageId);
							editor.commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in the pass, such as a response without maxMessageId, is logged
					// and reported to the handler as what 2; the loop then sleeps and tries again.
					service.handler.sendEmptyMessage(2);
				}
				
				try{
					// The sleep is 30 s without a guest user and 60 s with one, checked after the
					// pass rather than before it.
					if(CheckDataHolder.getInstance().getGuestUser()==null)
						Thread.sleep(30000);//30秒
					else
						Thread.sleep(60000);//1分钟
				}catch(InterruptedException ee){
					// An interrupt only cuts the sleep short; the loop keeps going while running
					// is true.
					ee.printStackTrace();
				}
			}
		}else{
			service.stopSelf();
		}
	}	
}
