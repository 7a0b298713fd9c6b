/*
 * Opens the blood pressure trend report for the chosen user. One record is saved, the help flow
 * leads to user selection, and the PTT chart activity is awaited until its trend view has content
 * and its second title names that user.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * 血压趋势（统计方式“血压趋势”）：直接打开所选用户的趋势图和分析
 */
@RunWith(AppTestRunner.class)
public class BPTrendReportTest extends ReportTestBase {

	@Test
	public void trendOpensForTheChosenUser() throws Exception {
		Record r = new Record();
		r.setUserId(userId);
		r.setCheckDate(new Date());
		r.setSbp(125);
		r.setDbp(82);
		// Unlike the grid tests' records, this one sets a PTT value.
		r.setPtt(0.33f);
		r.setHeartRate(72);
		r.setStatus(1);
		r.setEcgPoints("");
		r.setPulsePoints("");
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveBpRecord(r);
		db.close();

		BPStatSelectUserActivity select = openFirstStep(BPReportHelpActivity.class, BPStatSelectUserActivity.class);
		chooseUserAndOk(select);
		final BPReportPTTChartActivity trend = next(select, BPReportPTTChartActivity.class);
		// Waits, with a limit of 20000, until the trend view holds at least one child.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) trend.findViewById(R.id.vw_bp_trend_report)).getChildCount() > 0;
			}
		}, 20000);
		// The window title serves only as the failure message.
		assertTrue(trend.getTitle().toString(), text(trend, R.id.txtCommonTitle2).contains("王芳"));
	}
}
