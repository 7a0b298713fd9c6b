/*
 * Android service that keeps a background polling thread for online messages. Each start command
 * registers the user-switch receiver again and replaces the running pull task with a new one on a
 * fresh thread. The task reads and advances lastMessageId, fills the messages field, and calls
 * back here for network checks and notifications. The receiver sets lastMessageId to zero so the
 * task reloads it.
 */
package cn.com.callador.pocket_health.mobi.online_message.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.system.activity.SplashActivity;
import cn.com.callador.pocket_health.mobi.util.NotificationHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

/**
 * 在线消息拉取服务
 * 已登录时每1分钟去服务器取最新消息一次，未登录时每30秒检查一次
 */
public class MessagePullService extends Service implements Callback{

	private MessagePullTask pullTask;
	Handler handler;
	/**
	 * Id of the next notification; it is reset to 1000 on each start and incremented per
	 * notification, so each new message gets its own notification instead of replacing the
	 * previous one.
	 */
	int notificationId;
	private LastIdResetReceiver resetReceiver;
	List messages;
	/**
	 * Cursor sent to the server as lastMessageId; 0 means the task must reload it from preferences
	 * for the current user.
	 */
	long lastMessageId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Stopping only clears the task's running flag; its thread leaves the loop after its current
	 * sleep ends, which can take up to a minute.
	 */
	public void onDestroy() {
		if(pullTask!=null)
			pullTask.setRunning(false);
		if(resetReceiver!=null)
			unregisterReceiver(resetReceiver);
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Unregistering first keeps repeated start commands from leaving more than one receiver
		// registered.
		if(resetReceiver!=null)
			unregisterReceiver(resetReceiver);
		resetReceiver = new LastIdResetReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(getPackageName()+".SWITCH_USER");
		registerReceiver(resetReceiver, filter);
		
		notificationId = 1000;
		handler = new Handler(this);
		// The previous task is told to stop before a new one starts, so repeated starts leave one
		// active loop once the old thread wakes.
		if(pullTask!=null)
			pullTask.setRunning(false);
		pullTask = new MessagePullTask(this);
		pullTask.setRunning(true);
		new Thread(pullTask).start(); // 启动子线程轮询接收
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean handleMessage(Message message) {
		// Returns false for every message, including the what codes 1 and 2 that the pull task
		// posts after new messages and after failures.
		return false;
	}

	// 显示新消息通知，点击后打开启动页
	void showMessageNotification(String content) {
		Intent intent = new Intent(this,SplashActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("online_message", true);
		intent.putExtras(bundle);
		
		NotificationHelper.showNotification(this,
				getResources().getString(R.string.app_name)+getResources().getString(R.string.msg_online_message_arrival), 
				content, intent, notificationId++);
	}

	// WIFI或移动网络是否已连接
	boolean isNetworkConnected() {
		ConnectivityManager cnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cnMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo moblieInfo = cnMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A network counts only when it is both available and connected; either WiFi or mobile is
		// enough.
		return (wifiInfo!=null && wifiInfo.isAvailable() && wifiInfo.isConnected()) || (moblieInfo!=null && moblieInfo.isAvailable() && moblieInfo.isConnected());
	}
}
