/*
 * Confirm action for the "no sports plan" message: it sends 105 so the screen shows loading, then
 * creates a default plan on a new thread.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.os.Handler;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

import java.util.Map;

final class SportsPlanCallback implements DialogCallback {
    private final Handler handler;
    private final BaseActivity activity;

	SportsPlanCallback(Handler handler, BaseActivity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	public final void onConfirm() {
		this.handler.sendEmptyMessage(105);

        // getSex() supplies the plan type, as it does in SportsPlanLoader.handleMessage.
        Map map = DefaultPlanCreator.createDefaultParams(CheckDataHolder.getInstance().getSex());

        new Thread(new DefaultPlanCreator(activity, map, handler)).start();
	}

	public final void onCancel() {
	}
}
