/*
 * Loads a default plan template into CreateSportsPlanActivity unless it is in edit mode, then
 * posts 5 to handler2 on success or 6 on any exception.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

/**
 * 加载计划内容
 */
final class CreateSportsPlanDefaultLoader implements Runnable {

    final CreateSportsPlanActivity activity;

    CreateSportsPlanDefaultLoader(CreateSportsPlanActivity activity) {
        this.activity = activity;
    }

    // 供同包类调用的构造方法
    CreateSportsPlanDefaultLoader(CreateSportsPlanActivity activity, byte unused) {
        this(activity);
    }

	@Override
	public final void run() {
		try {
            // editMode is expected to be set first, as CreateSportsPlanInitLoader does; in edit
            // mode the existing plan is left as is.
            if (!activity.editMode) {
                // If the intent has no "planType" extra, CheckDataHolder.getSex() supplies the
                // plan type.
                int planType = activity.getIntent().getIntExtra("planType",
                        CheckDataHolder.getInstance().getSex());
                activity.loadPlan(planType);
            }
			activity.handler2.sendEmptyMessage(5);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler2.sendEmptyMessage(6);
		}
	}
}
