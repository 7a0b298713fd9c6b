/*
 * Receives broadcasts whose action is the service's package name plus a suffix, and forwards each
 * one as a message to the handler of the owning SportsAlarmService, so the service does the work.
 * Actions that match none of the four are ignored.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

//预置闹钟广播
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Turns each package-prefixed action into a handler message: Alarm 1 with ids, ClearAlarm 2,
	 * InitAlarm 3, StopAlarmMusic 4.
	 */
	public AlarmReceiver(SportsAlarmService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each action is compared with equals against the running package name, so an action with
		// another package prefix matches nothing.
		if ((service.getPackageName() + ".Alarm").equals(intent.getAction())) {
			Message message = Message.obtain();
			Bundle bundle = new Bundle();
			// Missing extras become 0, which the service treats as the nightly alarm.
			bundle .putLong("planId", intent.getLongExtra("planId", 0));
			// Both ids go into the message Bundle under the same keys used for the intent extras.
			bundle.putLong("detailId", intent.getLongExtra("detailId", 0));
			message.what = 1;
			message.setData(bundle);
			// sendMessage runs the alarm work on the handler's thread, not inside onReceive.
			service.handler.sendMessage(message);
		} else if ((service.getPackageName() + ".ClearAlarm").equals(intent
				.getAction())) {
			service.handler.sendEmptyMessage(2);
		} else if ((service.getPackageName() + ".InitAlarm").equals(intent
				.getAction())) {
			Log.i("ALARM",">>>>>>>>>>>>>.InitAlarm");
			service.handler.sendEmptyMessage(3);
		} else if ((service.getPackageName() + ".StopAlarmMusic")
				.equals(intent.getAction())) {
			service.handler.sendEmptyMessage(4);
		}
	}

	final SportsAlarmService service;
}
