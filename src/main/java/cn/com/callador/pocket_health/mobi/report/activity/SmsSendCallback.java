/*
 * On confirm, sends the same message text to each number in the list through SmsManager and then
 * shows the success notice once; cancel sends nothing.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

import java.util.Iterator;
import java.util.List;

final class SmsSendCallback implements DialogCallback {

	final SharedBySMSActivity activity;
	SmsSendCallback(SharedBySMSActivity activity,
      List phoneNumbers, SmsManager smsManager,
      String message) {
		this.activity = activity;
		this.phoneNumbers = phoneNumbers;
		this.smsManager = smsManager;
		this.message = message;
	}

	private final List phoneNumbers;

	private final SmsManager smsManager;

	private final String message;

	@Override
	public final void onConfirm() {
		for(Iterator iterator= phoneNumbers.iterator();iterator.hasNext();) {
			String phoneNumber= (String)iterator.next();
			// A new immutable broadcast PendingIntent wrapping an empty Intent is made for each
			// number and passed along with the send.
			PendingIntent pi = PendingIntent.getBroadcast(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
			smsManager.sendTextMessage(message, null, phoneNumber, pi, null);
		}
		// Shown once after the loop, without waiting for any send result.
		SharedBySMSActivity.showSendSuccess(activity);
	}

	@Override
	public final void onCancel() {
		
	}

}
