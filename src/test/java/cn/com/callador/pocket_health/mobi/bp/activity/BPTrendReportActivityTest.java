/*
 * Robolectric tests for the blood pressure trend report screen. Each test starts from the same
 * state: the device-check fixture is running, one user is saved with a blood pressure setting row,
 * a report is started for that user, and a BPSaveService instance is created (it is destroyed in
 * tearDown). The record helper writes calibrated readings straight into the database at a chosen
 * day and hour. openReport then launches the activity the way the measurement screen does and
 * polls until its dataMap holds "reportText". One test checks the wording of the three-day trend;
 * the other checks that a reversed custom date range is refused and leaves the chart state
 * unchanged.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import static cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.DatePicker;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.bp.service.BPSaveService;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * 血压趋势报告的文字分析：按天图表读出今天、昨天、前天的记录，给出“近三天”的趋势
 */
@RunWith(AppTestRunner.class)
public class BPTrendReportActivityTest {

	private Application app;
	private ServiceController<BPSaveService> saveService;
	/**
	 * Assigned in setUp from the saved user; every record the helper writes carries this id.
	 */
	private int userId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DeviceCheckFixture.start(app);
		UserInfo user = DeviceCheckFixture.saveUser(app, "周伟", 1962, 1);
		// The report is started only after the user and the setting row exist, so it is built for
		// a user who already has settings.
		userId = user.getId();
		// 第一次测量前已做过血压设置
		TimeSpan setting = new TimeSpan();
		setting.setUserId(userId);
		setting.setMedicalHistory(0);
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveBpSetting(setting);
		db.close();
		DeviceCheckFixture.startReport(user);
		// A fresh service per test; tearDown destroys it so no instance carries over into the next
		// test.
		saveService = Robolectric.buildService(BPSaveService.class).create();
	}

	@After
	public void tearDown() {
		saveService.destroy();
	}

	/** A calibrated record daysAgo days back at the given hour. */
	private Record record(int daysAgo, int hour, float sbp, float ptt) {
		Calendar when = Calendar.getInstance();
		// Calendar.add with a negative DATE rolls back across month and year boundaries, so the
		// helper also works in the first days of a month.
		when.add(Calendar.DATE, -daysAgo);
		when.set(Calendar.HOUR_OF_DAY, hour);
		when.set(Calendar.MINUTE, 0);
		when.set(Calendar.SECOND, 0);
		Record r = new Record();
		r.setUserId(userId);
		r.setSbp(sbp);
		r.setDbp(sbp - 45);
		r.setPtt(ptt);
		r.setStatus(1);
		r.setLevel(1);
		r.setHeartRate(72);
		r.setCheckDate(when.getTime());
		// Each call opens and closes its own DatabaseHelper, so no connection is held between
		// writes.
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveBpRecord(r);
		db.close();
		return r;
	}

	/** 测量界面测完后这样打开趋势报告，等报告文字算好 */
	private BPTrendReportActivity openReport(Record last) throws Exception {
		Intent intent = new Intent(app, BPTrendReportActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean("bpInitFlag", false);
		extras.putLong("recordId", last.getId());
		intent.putExtras(extras);
		// Declared final so the anonymous Callable below can read it.
		final BPTrendReportActivity report = Robolectric.buildActivity(BPTrendReportActivity.class, intent).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return report.dataMap.get("reportText") != null;
			}
		}, 10000);
		return report;
	}

	@Test
	public void risingPressureOverThreeDaysIsReported() throws Exception {
		// PTT 缩短 10ms 约升高 10mmHg：前天 0.22、昨天 0.21、今天 0.20
		record(2, 0, 118, 0.22f);
		record(1, 0, 128, 0.21f);
		record(0, 0, 137, 0.20f);
		Record last = record(0, 0, 139, 0.20f);
		// Set before openReport, so the session report already points at this record when the
		// activity is created.
		CheckDataHolder.getInstance().getReport().setBpRecord(last);

		BPTrendReportActivity report = openReport(last);
		String text = report.dataMap.get("reportText").toString();
		// The full text is passed as the assertion message, so a failure shows what the report
		// actually said.
		assertTrue(text, text.contains("近三天血压连续"));
		assertTrue(text, text.contains("上升"));
	}

	/** 自定义图表里开始日期晚于结束日期：提示后原来的按天图表不变 */
	@Test
	public void reversedCustomRangeIsRefusedAndLeavesTheChartAsItWas() throws Exception {
		// Today's record is the only one, which gives the daily chart something to show before the
		// custom dialog is opened.
		Record last = record(0, 9, 125, 0.22f);
		CheckDataHolder.getInstance().getReport().setBpRecord(last);
		BPTrendReportActivity report = openReport(last);

		AppStart.clickButton(report, app.getString(R.string.btn_bp_custom_chart));
		// The main looper is idled so the dialog and its dialogView exist before the spinner and
		// date pickers are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// 按起止日期：开始选三天前，结束选五天前
		((ExtSpinner) report.dialogView.findViewById(R.id.selDaysType)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The begin date is three days back and the end date five days back, so the begin date
		// falls two days after the end date.
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.DATE, -3);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DATE, -5);
		((DatePicker) report.dialogView.findViewById(R.id.txtBeginDate)).updateDate(begin.get(Calendar.YEAR),
				begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH));
		((DatePicker) report.dialogView.findViewById(R.id.txtEndDate)).updateDate(end.get(Calendar.YEAR),
				end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		// The toast count is taken before OK is clicked, so waitForToast waits for a toast shown
		// after that click rather than an older one.
		int toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(report.dialogView, app.getString(R.string.btn_ok));
		assertEquals(app.getString(R.string.lbl_report_select_date_error), AppStart.waitForToast(toasts));
		// Cancel closes the dialog after the refused OK, so the assertions below see the
		// activity's own state rather than anything left from the dialog.
		AppStart.clickButton(report.dialogView, app.getString(R.string.btn_cancel));
		shadowOf(Looper.getMainLooper()).idle();

		// 仍是按天图表，没有记下被拒的日期
		assertEquals(1, report.chartType);
		assertNull(report.beginDate);
		assertNull(report.endDate);
	}
}
