/*
 * Closes a BaseActivity when its broadcast arrives, calling prepareExit before finish. When
 * CheckDataHolder has no guest user, the broadcast is ignored and the activity stays open.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

final class ExitReceiver extends BroadcastReceiver {
	final BaseActivity activity;

	private ExitReceiver(BaseActivity baseactivity) {
		super();
		this.activity = baseactivity;
	}

	/**
	 * The byte argument is unused and only tells this constructor apart from the private one.
	 */
	ExitReceiver(BaseActivity baseactivity, byte byte0) {
		this(baseactivity);
	}
 
	@Override
    public final void onReceive(Context context, Intent intent) {
		if (CheckDataHolder.getInstance().getGuestUser() == null)
			return;
		activity.prepareExit();
		activity.finish();
	}
}
