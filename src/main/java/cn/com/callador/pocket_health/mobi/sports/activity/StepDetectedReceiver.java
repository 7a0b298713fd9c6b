/*
 * Counts steps for HaveSportsActivity. Each broadcast whose action is the package name plus
 * ".StepDetected" adds one to stepCount and forwards its "time" extra to the handler as message 2.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

final class StepDetectedReceiver extends BroadcastReceiver {
	StepDetectedReceiver(HaveSportsActivity activity) {
		this.activity = activity;
	}

	StepDetectedReceiver(HaveSportsActivity activity, byte marker) {
		this(activity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(activity.getPackageName() + ".StepDetected")) {
			activity.stepCount++;
			Message message = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putLong("time", intent.getExtras().getLong("time"));
			message.setData(bundle);
			message.what = 2;
			activity.handler.sendMessage(message);
		}
	}

	final HaveSportsActivity activity;
}
