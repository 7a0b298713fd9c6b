/*
 * Reads the plan type and edit flag from CreateSportsPlanActivity's intent extras and loads the
 * plan when editing. It posts 3 to handler2 on success or 4 on any exception.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

/**
 * 加载计划内容
 */
final class CreateSportsPlanInitLoader implements Runnable {

    final CreateSportsPlanActivity activity;

    CreateSportsPlanInitLoader(CreateSportsPlanActivity activity) {
        this.activity = activity;
    }

    // 供同包类调用的构造方法
    CreateSportsPlanInitLoader(CreateSportsPlanActivity activity, byte unused) {
        this(activity);
    }

	@Override
	public final void run() {
		try {
            int planType = activity.getIntent().getExtras().getInt("planType");
            activity.editMode = activity.getIntent().getExtras().getBoolean("editSportsPlan");

            // 如果是编辑模式，则根据指定的计划类型加载计划
            if (activity.editMode) {
                activity.loadPlan(planType);
            }
            // Edit mode holds only if a plan is present with an id above 0, so an edit request
            // that loads no saved plan becomes a new plan.
            activity.editMode = activity.plan != null && activity.plan.getId() > 0;
			activity.handler2.sendEmptyMessage(3);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler2.sendEmptyMessage(4);
		}
	}
}
