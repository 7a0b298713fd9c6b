/*
 * On any broadcast it receives, it restores background services. If the online_message_support
 * resource is "1" and the stored app configuration enables online messages, it lists users with
 * the filter {5}. It then makes the first listed user the guest user and starts
 * MessagePullService. Whether or not that branch runs, it then starts RemoteDataSyncService and
 * SportsAlarmService.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.online_message.service.MessagePullService;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.service.SportsAlarmService;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.ServiceStarter;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

/**
 * 注册后台服务
 *
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("1".equals(context.getResources().getString(R.string.online_message_support))) {
			// 从数据库中读取数据到内存中，预加载数据
			DatabaseHelper dbh = new DatabaseHelper(context);
			// The configuration is read from the database each time, so a disabled setting skips
			// auto-login even when users exist.
			if (dbh.loadAppConf(context).getReceiveOnlineMessage() == 1) {
				List<UserInfo> userList = dbh.listUsers(new int[] { 5 });
				if (userList != null && userList.size() > 0) {
					//  自动登录
					CheckDataHolder.getInstance().setGuestUser(userList.get(0));
					ServiceStarter.startServices(context,
							new Class<?>[] { MessagePullService.class });
				}
			}
		}
		// These two services start on every broadcast, independent of the online-message checks.
		ServiceStarter.startServices(context,
				new Class<?>[] { RemoteDataSyncService.class, SportsAlarmService.class });
	}
}
