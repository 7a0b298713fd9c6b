/*
 * Background job that fills the chart data of SportsGuideLineChartActivity and reports through its
 * handler: message 1 on success, message 2 on any exception. A planId extra above zero loads that
 * plan, the sports records within its begin and end dates, body records and plan details, then
 * calls loadBpSeries. Otherwise only the sports records for the beginDate and endDate extras are
 * loaded. Each query goes to the local database when CheckDataHolder's age is zero and to
 * SportsService otherwise.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import java.text.SimpleDateFormat;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

final class LoadChartDataTask implements Runnable {
	 LoadChartDataTask(SportsGuideLineChartActivity activity) {
	        this.activity = activity;
	    }

	    @Override
	    public final void run() {
	        DatabaseHelper dbHelper = null;
	        try
	        {
	            boolean isLocal = CheckDataHolder.getInstance().getAge() == 0;
	            dbHelper = new DatabaseHelper(activity.getApplicationContext());
	            SportsService service = new SportsService();
	            // planId arrives as a string extra, so a missing or non-numeric value throws here
	            // and ends in message 2.
	            long planId = Long.parseLong(activity.getIntent().getExtras().getString("planId"));
	            UserInfo userInfo = CheckDataHolder.getInstance().getReport().getUser();
	            if(planId > 0L)
	            {
	                if(isLocal)
	                {
	                    activity.sportsData = dbHelper.findSportsPlanById(planId);
	                    // The plan must be fetched first, because its begin and end dates bound
	                    // the record query.
	                    activity.chartSeriesA = dbHelper.listSportsRecords(userInfo, activity.sportsData.getBeginDate(), activity.sportsData.getEndDate());
	                    activity.userRecords = dbHelper.listUserHeightWeights(userInfo.getId(), planId);
	                    activity.chartSeriesB = dbHelper.listSportsPlanDetails(null, activity.sportsData.getId());
	                    SportsGuideLineChartActivity.loadBpSeries(activity);
	                } else
	                {
	                    activity.sportsData = service.querySportsPlan(planId);
	                    activity.chartSeriesA = service.querySportsRecords(userInfo.getRemoteUserId(), activity.sportsData.getBeginDate(), activity.sportsData.getEndDate());
	                    activity.userRecords = service.queryUserBodyParamsByPlanId(userInfo.getRemoteUserId(), planId);
	                    activity.chartSeriesB = service.querySportsDetails(null, activity.sportsData.getId(), "");
	                    SportsGuideLineChartActivity.loadBpSeries(activity);
	                }
	            } else
	            {
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                if(isLocal)
	                {
	                    // The date extras are day strings. Appending 00:00:00 to the begin and
	                    // 23:59:59 to the end makes the range cover both whole days, so equal
	                    // begin and end dates still select a full day.
	                    activity.chartSeriesA = dbHelper.listSportsRecords(userInfo, sdf.parse((new StringBuilder()).append(activity.getIntent().getExtras().getString("beginDate")).append(" 00:00:00").toString()), sdf.parse((new StringBuilder()).append(activity.getIntent().getExtras().getString("endDate")).append(" 23:59:59").toString()));
	                } else
	                {
	                    activity.chartSeriesA = service.querySportsRecords(userInfo.getRemoteUserId(), sdf.parse((new StringBuilder()).append(activity.getIntent().getExtras().getString("beginDate")).append(" 00:00:00").toString()), sdf.parse((new StringBuilder()).append(activity.getIntent().getExtras().getString("endDate")).append(" 23:59:59").toString()));
	                }
	            }
	            // The helper is closed before the message is posted, so the database is already
	            // released when the handler gets message 1.
	            dbHelper.close();
	            activity.handler.sendEmptyMessage(1);
	        }
	        catch(Exception exception)
	        {
	            exception.printStackTrace();
	            // dbHelper is null here only when the failure came before the helper was created.
	            if(dbHelper != null)
	            {
	                dbHelper.close();
	            }
	            activity.handler.sendEmptyMessage(2);
	        }
	    }

	    // The byte parameter only tells this constructor apart from the private one.
	    LoadChartDataTask(SportsGuideLineChartActivity activity, byte flag)
	    {
	        this(activity);
	    }

	    final SportsGuideLineChartActivity activity;
}
