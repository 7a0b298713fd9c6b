/*
 * When a broadcast's action equals the activity's package name plus ".QueryResp", copies its
 * "saveStatus" int extra into the activity's reportStep, using 0 when the extra is absent; any
 * other action is ignored.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class QueryResultReceiver extends BroadcastReceiver {
	final BPTrendReportActivity activity;

	private QueryResultReceiver(BPTrendReportActivity activity) {
		this.activity = activity;
	}

	QueryResultReceiver(BPTrendReportActivity activity, byte b) {
		this(activity);
	}

	@Override
	final public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(activity.getPackageName() + ".QueryResp")) {
			activity.reportStep = intent.getIntExtra("saveStatus", 0 );
		}
	}
}
