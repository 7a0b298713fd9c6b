/*
 * Loads the training plans for the user selected in SportsGuideReportStep1 into step.plans, then
 * signals the step's handler. It sends message 1 when plans are set, or cleared because no user is
 * selected, and message 2 on any exception.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

final class PlanQueryTask implements Runnable {
	final SportsGuideReportStep1 step;
	PlanQueryTask(SportsGuideReportStep1 step) {
		this.step = step;
	}
	@Override
	public final void run() {
		try {
			String userId = step.userSpinner.getSelectedValue();
			// With no user selected, plans is cleared and message 1 still fires, so handleMessage
			// rebuilds the plan spinner with only the custom entry.
			if (userId == null || userId.length() == 0) {
				step.plans = null;
				step.handler.sendEmptyMessage(1);
				return;
			}
			DatabaseHelper dbHelper = new DatabaseHelper(step.getApplicationContext());
			try {
				UserInfo user = dbHelper.findUserById(Integer.parseInt(userId));
				// Age 0 reads plans from the local database by local user id; otherwise
				// SportsService is queried with the user's remote id.
				boolean local = CheckDataHolder.getInstance().getAge() == 0;
				if (local) {
					step.plans = dbHelper.listSportsPlansByUser(user.getId());
				} else {
					SportsService service = new SportsService();
					step.plans = service.querySportsPlansByUserId(user.getRemoteUserId());
				}
			} finally {
				dbHelper.close();
			}
			step.handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			step.handler.sendEmptyMessage(2);
		}
	}
}
