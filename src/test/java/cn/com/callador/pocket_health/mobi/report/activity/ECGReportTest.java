/*
 * Tests the ECG statistics report. saveEcg stores one-minute checks locally, and openReport goes
 * from the help page through user selection to the report and waits until the test count is filled
 * in. The tests then check counts, text colour and the remark.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * 心电统计：帮助页 → 选择用户和时间 → 检测次数、时长、各类异常次数与评价
 */
@RunWith(AppTestRunner.class)
public class ECGReportTest extends ReportTestBase {

	private void saveEcg(long ago, int irregular) {
		EcgRecord r = new EcgRecord();
		r.setUserId(userId);
		Date begin = new Date(System.currentTimeMillis() - ago);
		r.setStartDate(begin);
		// Each check lasts exactly 60 seconds.
		r.setEndDate(new Date(begin.getTime() + 60 * 1000));
		r.setHeartRate(75);
		r.setIrregularCount(irregular);
		r.setWaveData("");
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveEcgRecord(r);
		db.close();
	}

	private ECGReportExtActivity openReport() throws Exception {
		ECGStatSelectUserActivity select = openFirstStep(ECGReportHelpActivity.class, ECGStatSelectUserActivity.class);
		chooseUserAndOk(select);
		final ECGReportExtActivity report = next(select, ECGReportExtActivity.class);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(report, R.id.txtEcgTestCount).length() > 0;
			}
		}, 10000);
		return report;
	}

	@Test
	public void savedChecksAreCountedAndEvaluated() throws Exception {
		// Six checks an hour apart; the first three (i < 3) carry 2 irregular counts each, so the
		// total is 3 × 2 = 6.
		for (int i = 0; i < 6; i++)
			saveEcg(i * 3600 * 1000L, i < 3 ? 2 : 0);

		ECGReportExtActivity report = openReport();
		assertEquals("6", text(report, R.id.txtEcgTestCount));
		assertEquals("6", text(report, R.id.txtEcgIrregularCount));
		assertEquals("0", text(report, R.id.txtEcgStopCount));
		// 心律不齐 6 次 ≥ 6 次检测的 30%：标红
		assertEquals(report.getResources().getColor(R.color.red_color),
				((TextView) report.findViewById(R.id.txtEcgIrregularCount)).getCurrentTextColor());
		String remark = text(report, R.id.txtECGReport);
		assertTrue(remark, remark.contains(report.getString(R.string.lbl_ecg_irregular_count)));
	}

	@Test
	public void fewerThanFiveChecksAreNotEvaluated() throws Exception {
		// One check is under five, so the remark is the fewer-than-five message instead of an
		// evaluation, even though it has irregular counts.
		saveEcg(0, 3);

		ECGReportExtActivity report = openReport();
		assertEquals("1", text(report, R.id.txtEcgTestCount));
		assertEquals(report.getString(R.string.ecg_report_count_less_than_5), text(report, R.id.txtECGReport));
	}
}
