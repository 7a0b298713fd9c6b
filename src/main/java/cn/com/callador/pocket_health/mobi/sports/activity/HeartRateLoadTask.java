/*
 * Loads the morning heart rate records of one plan and hands them to MorningHeartRateActivity. A
 * non-zero age in CheckDataHolder selects the remote SportsService and zero selects the local
 * database; either way the plan id comes from the intent's "planId" extra. The built maps go into
 * activity.records, and message 1 then tells the handler to read them; any failure sends message 2
 * instead.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class HeartRateLoadTask implements Runnable {
	HeartRateLoadTask(MorningHeartRateActivity activity) {
		this.activity = activity;
	}

	HeartRateLoadTask(MorningHeartRateActivity activity, byte marker) {
		this(activity);
	}

	public final void run() {
		DatabaseHelper databaseHelper = null;
		try {
			boolean isLocalData = false;
			int age = CheckDataHolder.getInstance().getAge();
			if (age != 0) {
				isLocalData = false;
			} else {
				isLocalData = true;
			}
			
			// The helper is opened on both branches and is closed on both the success path and the
			// failure path.
			databaseHelper = new DatabaseHelper(this.activity.getApplicationContext());
			SportsService service = new SportsService();
			List userData = null;
			TrainingPlan sportsPlan = null;
			if (isLocalData) {
				userData = databaseHelper.listUserHeightWeights(CheckDataHolder.getInstance().getReport().getUser().getId(), 
						this.activity.getIntent().getExtras().getLong("planId"));
				sportsPlan = databaseHelper.findSportsPlanById(
						this.activity.getIntent().getExtras().getLong("planId"));
			} else {
				userData = service.queryUserBodyParamsByPlanId(
						CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId(), 
						this.activity.getIntent().getExtras().getLong("planId"));
				sportsPlan = service.querySportsPlan(
						this.activity.getIntent().getExtras().getLong("planId"));
			}		
				
			// records is replaced, not cleared, and it is filled completely before message 1 is
			// sent, so the handler sees the whole list.
			this.activity.records = new ArrayList<>();
			SimpleDateFormat format = new SimpleDateFormat(
					this.activity.getResources().getString(
							R.string.report_list_date_short_format
					)
			);
			Date planDate = sportsPlan.getBeginDate();
			Iterator iterator = userData.iterator();
	        while (iterator.hasNext()) {
	            UserSyncInfo healthIndex = (UserSyncInfo) iterator.next();
	            // Entries without a morning heart rate (value 0) are left out of the grid.
	            if (healthIndex.getMorningHeartRate() == 0) {
	            	continue;
	            }
	            Map record = new HashMap();
	            record.put("heartrate", healthIndex.getMorningHeartRate());	            	            
	            record.put("checkDate", format.format(healthIndex.getCheckDate()));
	            // This gives the 1-based day number within the plan by counting whole days in
	            // milliseconds. A check 36 hours after the plan's begin time gives 1 + 1 = 2; a
	            // check at the begin instant gives 1.
	            record.put("index", (healthIndex.getCheckDate().getTime() - planDate.getTime()) / 
	            		(24 * 60 * 60 * 1000) + 1
	            );
	            this.activity.records.add(record);
	        }
			databaseHelper.close();
			this.activity.handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			if (databaseHelper != null) {
				databaseHelper.close();
			}
			this.activity.handler.sendEmptyMessage(2);
		}
	}
	
	final MorningHeartRateActivity activity;
}
