/*
 * Background job that loads a plan, its details and the sports records within its date range for
 * SportsCalendarActivity. The data comes from the local database when CheckDataHolder's age is
 * zero and from sportsService otherwise. The plan goes into activity.plan and the lists into
 * dataMap, after which the handler gets message 3. Any exception sends message 4 instead, and the
 * finally block closes the database helper on both paths.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import java.util.List;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;

final class LoadDetailsTask implements Runnable {
	 LoadDetailsTask(SportsCalendarActivity activity) {
	        this.activity = activity;
	    }

	    @Override
	    public final void run() {
	        DatabaseHelper dbHelper = null;
	        try
	        {
	            boolean isLocal = CheckDataHolder.getInstance().getAge() == 0;
	            // The helper is opened on the remote path too, and is closed there by the finally
	            // block.
	            dbHelper = new DatabaseHelper(activity.getApplicationContext());
	            List details = null;
	            List records = null;
	            if(isLocal)
	            {
	            	// A missing plan_id extra reads as 0. The plan is fetched before the records
	            	// because its begin and end dates bound the record query.
	            	activity.plan = dbHelper.findSportsPlanById(activity.getIntent().getLongExtra("plan_id", 0L));
	            	details = dbHelper.listSportsPlanDetails(null, activity.getIntent().getLongExtra("plan_id", 0L));
	            	records = dbHelper.listSportsRecords(CheckDataHolder.getInstance().getReport().getUser(), activity.plan.getBeginDate(), activity.plan.getEndDate());
	            } else
	            {
	            	activity.plan = activity.sportsService.querySportsPlan(activity.getIntent().getLongExtra("plan_id", 0L));
	            	details = activity.sportsService.querySportsDetails(null, activity.getIntent().getLongExtra("plan_id", 0L), "");
	            	records = activity.sportsService.querySportsRecords(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId(), activity.plan.getBeginDate(), activity.plan.getEndDate());
	            }
	            // Both results are stored in dataMap before message 3 is sent, so the handler
	            // finds them ready.
	            activity.dataMap.put("details", details);
	            activity.dataMap.put("records", records);
	            activity.handler.sendEmptyMessage(3);
	        }
	        catch(Exception exception)
	        {
	            exception.printStackTrace();
	            activity.handler.sendEmptyMessage(4);
	        }
	        finally
	        {
	            if(dbHelper != null)
	            {
	                dbHelper.close();
	            }
	        }
	    }

	    // The byte parameter only tells this constructor apart from the private one.
	    LoadDetailsTask(SportsCalendarActivity activity, byte flag)
	    {
	        this(activity);
	    }
	    
	    final SportsCalendarActivity activity;
}
