/*
 * Loads a sports plan and one of its details for SportsAlarmActivity on a background thread. The
 * ids come from the "planId" and "detailId" extras, each defaulting to 0. A zero age in
 * CheckDataHolder reads them from the local database; any other age reads them from SportsService.
 * Results land in activity.plan and activity.alarm before message 1 is sent; any exception sends
 * message 2.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

final class PlanLoadThread extends Thread {
	private PlanLoadThread(SportsAlarmActivity activity) {
		super();	
		
		this.activity = activity;
	}

	PlanLoadThread(SportsAlarmActivity activity, byte marker) {
		this(activity);
	}

	public final void run() {
		try{
			// 获取数据
			long planId = activity.getIntent().getLongExtra("planId", 0);
			long detailId = activity.getIntent().getLongExtra("detailId", 0);
			boolean isLocalData = false;
			int age = CheckDataHolder.getInstance().getAge();
			if (age != 0) {
				isLocalData = false;
			} else {
				isLocalData = true;
			}
			if (isLocalData) {
				DatabaseHelper helper = new DatabaseHelper(activity.getApplicationContext());
				try {
					activity.plan = helper.findSportsPlanById(planId);
					activity.alarm = helper.findSportsPlanDetail(detailId);				
				} finally {
					helper.close();
				}
			} else {
				SportsService service = new SportsService();
				activity.plan = service.querySportsPlan(planId);
				activity.alarm = service.querySportsPlanDetail(detailId);
			}

			// 发送就绪信号
			activity.handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler.sendEmptyMessage(2);
		}
	}
	
	// 状态变量
	final SportsAlarmActivity activity;	
}
