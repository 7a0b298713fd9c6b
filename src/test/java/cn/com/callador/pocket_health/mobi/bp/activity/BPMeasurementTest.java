/*
 * Drives the blood-pressure flow end to end, with the ShadowHealthDevice shadows sending the data
 * each test sets in the device field. The user is chosen, or the first-time setting filled in.
 * BPTrendActivity then measures until it starts the report screen, BPSaveService writes a Record,
 * and BPTrendReportActivity plots it. DeviceCheckFixture provides app, userId, idleUntil and the
 * startup preparation. Each wait polls for something visible (a started activity, a row count, a
 * plotted point) rather than sleeping a fixed time. The first test also selects the plotted point
 * and deletes it, expecting both the database and the chart to empty.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.bp.service.BPSaveService;
import cn.com.callador.pocket_health.mobi.bp.widget.ChartPoint;
import cn.com.callador.pocket_health.mobi.bp.widget.TrendFrameView;
import cn.com.callador.pocket_health.mobi.bp.widget.WeveFormView;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 血压测量：选择用户 → 设备替身送来脉搏波和心电 → 算出 PTT → 保存记录 → 趋势报告里显示，可删除
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class BPMeasurementTest extends DeviceCheckFixture {

	// Built and created before every test and destroyed after it, so a save service exists while
	// measuring.
	private ServiceController<BPSaveService> saveService;

	public BPMeasurementTest() {
		// Name, birth year and 1 go to DeviceCheckFixture for the test user behind userId.
		super("陈刚", 1958, 1);
	}

	@Before
	public void setUp() {
		// 启动时的准备已由 DeviceCheckFixture 做好
		CheckDataHolder.getInstance().setAge(0);
		// 保存服务
		saveService = Robolectric.buildService(BPSaveService.class).create();
	}

	@After
	public void tearDown() {
		saveService.destroy();
	}

	/** The screen draws the chart (Robolectric draws nothing by itself); the points are placed while drawing. */
	private static void drawn(View view) {
		// Bitmap.createBitmap rejects a width or height of zero, so a view not yet laid out is
		// skipped and the caller polls again.
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	private List<Record> savedRecords() {
		DatabaseHelper db = new DatabaseHelper(app);
		// From the epoch to one minute ahead, so a record saved just now is inside the range.
		List<Record> list = db.listBpRecords(userId, new Date(0), new Date(System.currentTimeMillis() + 60000));
		db.close();
		return list;
	}

	/** BP module: pick the user; with a stored setting the measuring screen opens. */
	private BPTrendActivity selectUserAndStartMeasuring() {
		// 已做过血压设置：没有病史
		DatabaseHelper db = new DatabaseHelper(app);
		// With this stored setting (no history, medicine time 9*60+30 = 570), choosing a user goes
		// straight to BPTrendActivity, as asserted below.
		TimeSpan setting = new TimeSpan();
		setting.setUserId(userId);
		setting.setMedicalHistory(0);
		setting.setTakeMedicineTime(9 * 60 + 30);
		db.saveBpSetting(setting);
		db.close();
		Intent intent = new Intent(app, BPSelectUserActivity.class);
		intent.putExtras(new Bundle());
		BPSelectUserActivity select = Robolectric.buildActivity(BPSelectUserActivity.class, intent).setup().get();
		ListView users = (ListView) select.findViewById(R.id.lstUser);
		// Clicking the first row picks the user; the started intent is then used to build the
		// trend screen directly.
		shadowOf(users).performItemClick(0);
		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(BPTrendActivity.class.getName(), next.getComponent().getClassName());
		BPTrendActivity trend = Robolectric.buildActivity(BPTrendActivity.class, next).setup().get();
		// 心电波形区显示出来时系统建好它的绘图面
		DeviceCheckFixture.showSurface((WeveFormView) trend.findViewById(R.id.chartECG));
		return trend;
	}

	/** Measures until the screen opens the report; returns the measuring screen. */
	private BPTrendActivity measure() throws Exception {
		final BPTrendActivity trend = selectUserAndStartMeasuring();
		// Measuring is over once the trend screen starts another activity; up to 120 s is allowed.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(trend).peekNextStartedActivity() != null;
			}
		}, 120000);
		return trend;
	}

	@Test
	public void measurementIsSavedAndShownInTheTrendReportWhereItCanBeDeleted() throws Exception {
		// The device sends heart rate 75 and PTT 0.25 for 40 seconds.
		device = HealthDevice.install().heartRate(75).ptt(0.25f).seconds(40);

		final BPTrendActivity trend = measure();
		// 未初始化：不显示血压值，只记下 PTT 和心率
		assertEquals(app.getString(R.string.tip_bp_no_init), ((TextView) trend.findViewById(R.id.txtSbp)).getText().toString());
		assertEquals("75", ((TextView) trend.findViewById(R.id.txtHeartRate)).getText().toString());
		Intent next = shadowOf(trend).getNextStartedActivity();
		assertEquals(BPTrendReportActivity.class.getName(), next.getComponent().getClassName());

		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return savedRecords().size() == 1;
			}
		}, 10000);
		Record saved = savedRecords().get(0);
		// Status 0 and SBP 0 mark an uncalibrated record; the PTT window 0.1–0.8 and the ±1 on
		// heart rate allow for spread around the 0.25 and 75 sent.
		assertEquals(0, saved.getStatus());
		assertEquals(0f, saved.getSbp(), 0f);
		assertTrue(saved.getPtt() > 0.1f && saved.getPtt() < 0.8f);
		assertEquals(75, saved.getHeartRate(), 1);

		final BPTrendReportActivity report = Robolectric.buildActivity(BPTrendReportActivity.class, next).setup().get();
		final TrendFrameView chart = (TrendFrameView) report.findViewById(R.id.vw_trend_chart_frame);
		// Points are placed only while the chart draws, so each poll draws first, then checks for
		// exactly one point.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				drawn(chart.getChartView());
				return chart.getChartView().getPoints() != null && chart.getChartView().getPoints().size() == 1;
			}
		}, 10000);
		// 让报告页延时发出的消息（选中最后一点、滚动）都处理完
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			drawn(chart.getChartView());
		}
		// The plotted point must belong to the record just saved.
		assertEquals(saved.getId(), chart.getChartView().getPoints().get(0).getRecord().getId());
		assertTrue(((LinearLayout) report.findViewById(R.id.vw_bp_trend_report)).getChildCount() > 0);

		// 点一下图上的测量点选中它
		ChartPoint point = chart.getChartView().getPoints().get(0);
		// An ACTION_UP at the point's own coordinates selects it.
		chart.getChartView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.getX(), point.getY(), 0));
		assertEquals(point, chart.getChartView().getSelected());

		// 先关掉“是否初始化”的提示，再删除选中的测量点
		AppStart.clickButton(report.currentDialog, app.getString(R.string.btn_cancel));
		report.findViewById(R.id.btnDeleteBP).performClick();
		// Runs the looper so the delete confirmation dialog is showing before its OK button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		AppStart.clickButton(report.currentDialog, app.getString(R.string.btn_ok));
		// Done only when the row has left the database and the redrawn chart has no points.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				drawn(chart.getChartView());
				return savedRecords().isEmpty() && chart.getChartView().getPoints() != null
						&& chart.getChartView().getPoints().isEmpty();
			}
		}, 10000);
	}

	/** 有病史的用户：设置里勾选病史后，测量界面先显示病史提示，按“开始测量”才测，测完存下记录 */
	@Test
	public void userWithAMedicalHistoryStartsFromTheRemarkAndGetsARecord() throws Exception {
		// Heart rate 82 here, so the saved value cannot be confused with the other test's 75.
		device = HealthDevice.install().heartRate(82).ptt(0.25f).seconds(40);
		// 帮助页 → 选择用户 → 第一次测量前的血压设置：勾选糖尿病和正在服用降压药，填身高体重
		final BPSettingActivity setting = DeviceCheckFixture.openCheck(app, BPHelpActivity.class, BPSelectUserActivity.class,
				BPSettingActivity.class);
		// Loading must finish before the screen's dialog can be dismissed with OK.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return setting.findViewById(R.id.vw_loading).getVisibility() != View.VISIBLE;
			}
		}, 5000);
		AppStart.clickButton(setting.currentDialog, app.getString(R.string.btn_ok));
		LinearLayout history = (LinearLayout) setting.findViewById(R.id.vw_medical_history);
		// Presses children 2 and 5 of the history list; BPSettingActivityTest shows child 5
		// revealing the medicine-time field.
		AppStart.press(history.getChildAt(2));
		AppStart.press(history.getChildAt(5));
		((TextView) setting.findViewById(R.id.txtUserHeight)).setText("175");
		((TextView) setting.findViewById(R.id.txtUserWeight)).setText("70");
		AppStart.press(setting.findViewById(R.id.btnOK));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(setting).peekNextStartedActivity() != null;
			}
		}, 5000);
		final BPTrendActivity trend = Robolectric.buildActivity(BPTrendActivity.class, shadowOf(setting).getNextStartedActivity())
				.setup().get();
		// As in selectUserAndStartMeasuring, the ECG view needs its surface.
		DeviceCheckFixture.showSurface((WeveFormView) trend.findViewById(R.id.chartECG));

		// 测量界面先显示病史提示；连上设备后它仍在，按“开始测量”才开始测量
		idleUntil(new Callable<Boolean>() {
			// vw_main turning visible means the screen is ready; measuring still waits for the
			// remark's begin button.
			public Boolean call() {
				return trend.findViewById(R.id.vw_main).getVisibility() == View.VISIBLE;
			}
		}, 20000);
		AppStart.clickButton(trend.findViewById(R.id.vw_trend_medical_history_remark), app.getString(R.string.btn_bp_begin_check));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(trend).peekNextStartedActivity() != null;
			}
		}, 120000);
		// The report screen starting is not enough: the record is saved separately, so its row is
		// waited for too.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return savedRecords().size() == 1;
			}
		}, 10000);
		assertEquals(82, savedRecords().get(0).getHeartRate(), 1);
	}
}
