/*
 * Loads a default plan template into CreateBMIPlanActivity unless it is in edit mode, then reports
 * through messageHandler: 5 on success, 6 on any exception.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

/**
 * 加载计划内容
 */
final class CreateBMIPlanDefaultLoader implements Runnable {

    final CreateBMIPlanActivity activity;

    CreateBMIPlanDefaultLoader(CreateBMIPlanActivity activity) {
        this.activity = activity;
    }

    // 供同包类调用的构造方法
    CreateBMIPlanDefaultLoader(CreateBMIPlanActivity activity, byte unused) {
        this(activity);
    }

	@Override
	public final void run() {
		try {
            // editMode is read as set earlier, e.g. by CreateBMIPlanInitLoader; in edit mode the
            // existing plan is kept and nothing is loaded.
            if (!activity.editMode) {
                // Without a "planType" extra, the value of CheckDataHolder.getSex() is used as the
                // plan type.
                int planType = activity.getIntent().getIntExtra("planType",
                        CheckDataHolder.getInstance().getSex());
                activity.loadPlan(planType);
            }
			activity.messageHandler.sendEmptyMessage(5);
		} catch (Exception e) {
			e.printStackTrace();
			activity.messageHandler.sendEmptyMessage(6);
		}
	}
}
