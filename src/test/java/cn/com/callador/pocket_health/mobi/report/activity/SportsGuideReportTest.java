/*
 * Tests the sports guide report flow from its help page. A training plan is saved for the test
 * user through DatabaseHelper, then the help page opens and the flow moves to the report's first
 * step, whose plan spinner fills asynchronously. Once the spinner is filled, it holds two entries
 * with the saved plan preselected, and the begin date row is hidden because the plan supplies the
 * dates. Pressing OK must start the line chart activity with the plan id and the plan's begin and
 * end dates as string extras. The members userId, app, openFirstStep, idleUntil and clickButton
 * are inherited from ReportTestBase.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.sports.activity.SportsGuideLineChartActivity;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * 运动指导统计：帮助页 → 选择用户和运动计划（计划带出时间）→ 运动曲线
 */
@RunWith(AppTestRunner.class)
public class SportsGuideReportTest extends ReportTestBase {

	@Test
	public void chosenPlanGivesTheChartItsDates() throws Exception {
		// This yyyy-MM-dd pattern parses the plan dates, and the date extras asserted at the end
		// are compared as text in the same pattern.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		TrainingPlan plan = new TrainingPlan();
		plan.setUserId(userId);
		plan.setPlanName("减重计划");
		plan.setBeginDate(f.parse("2026-11-01"));
		plan.setEndDate(f.parse("2026-11-30"));
		plan.setCreatedDate(new Date());
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveSportsPlan(plan);
		// The id is read back from the database, and get(0) relies on this being the only plan
		// saved for userId in this test.
		long planId = db.listSportsPlansByUser(userId).get(0).getId();
		db.close();

		final SportsGuideReportStep1 step1 = openFirstStep(SportsGuideReportHelpActivity.class, SportsGuideReportStep1.class);
		// 用户的计划读出后排在“自定义时间”之后，并选中第一个计划
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The count of two is the custom-time entry plus the one saved plan, and 10000 is
				// the wait limit given to idleUntil.
				return ((ExtSpinner) step1.findViewById(R.id.selSportsPlan)).getCount() == 2;
			}
		}, 10000);
		ExtSpinner plans = (ExtSpinner) step1.findViewById(R.id.selSportsPlan);
		assertEquals("" + planId, plans.getSelectedValue());
		// The begin date row is GONE because a real plan is selected rather than the custom-time
		// entry, so no date has to be entered.
		assertEquals(View.GONE, step1.findViewById(R.id.vw_report_begin_date).getVisibility());

		clickButton(step1, step1.getString(R.string.btn_report_ok));
		// getNextStartedActivity removes the recorded intent from Robolectric's queue, so a later
		// call would not see it again.
		Intent chart = shadowOf(step1).getNextStartedActivity();
		assertEquals(SportsGuideLineChartActivity.class.getName(), chart.getComponent().getClassName());
		// Extras are strings, so the numeric id is compared as its decimal text.
		assertEquals("" + planId, chart.getStringExtra("planId"));
		assertEquals("2026-11-01", chart.getStringExtra("beginDate"));
		assertEquals("2026-11-30", chart.getStringExtra("endDate"));
	}
}
