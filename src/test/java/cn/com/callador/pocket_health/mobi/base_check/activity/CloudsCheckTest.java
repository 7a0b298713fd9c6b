/*
 * Tests the cloud check against a ServerStandIn that is started before each test and stopped after
 * it. The first test measures on the first tab and waits for the report to grade the oxygen value
 * using what it fetched. The other two save a blood-pressure calibration, move to the second tab's
 * CloudsCheckMonitor2 and measure until the report button shows. They then compare the ECG and
 * blood-pressure verdicts: heart rate 75 yields the normal ECG verdict, and 120 the abnormal one.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import static cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.widget.HealthChartView;
import cn.com.callador.pocket_health.mobi.base_check.widget.PieView;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;
import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;
import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * 云检测（已开通的模块，从它的第一个页面开始）：引导页 → 选择检测人 → 血氧心率体温 → 报告；第二个标签页测血压心电 → 报告里有服务器给的血压、心电结论
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class CloudsCheckTest extends DeviceCheckFixture {

	// Held here rather than by extending ServerTest, since a Java class has one superclass and
	// this one is DeviceCheckFixture.
	private ServerStandIn server;

	public CloudsCheckTest() {
		super("赵丽", 1985, 1);
	}

	/** 服务器替身 */
	@Before
	public void startServer() throws Exception {
		// JUnit runs superclass @Before methods first, so prepareCheck has registered the user
		// before the server starts; after the test, stopServer runs before the superclass
		// finishCheck.
		server = ServerStandIn.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Help pages, then the user, then the first check screen. */
	private CloudsCheckMonitor openCheck() {
		CloudsCheckMonitor monitor = DeviceCheckFixture.openCheck(app, CloudsCheckHelp.class, CloudsCheckSelectUser.class, CloudsCheckMonitor.class);
		HealthChartView chart = (HealthChartView) monitor.findViewById(R.id.chartView);
		// The chart's wave-form view gets its surface by hand after openCheck has run setup.
		DeviceCheckFixture.showSurface(chart.getWaveFormView());
		return monitor;
	}

	@Test
	public void cloudsCheckMeasuresAndItsReportIsGradedByTheServersRules() throws Exception {
		// No duration is set here, unlike the second-tab tests, which pass seconds(60).
		device = HealthDevice.install().heartRate(70).spo2(98).bodyTemperature(36.5f).ambient(24f);
		CloudsCheckMonitor monitor = openCheck();
		final cn.com.callador.pocket_health.mobi.widget.ProgressBar progress =
				(cn.com.callador.pocket_health.mobi.widget.ProgressBar) monitor.findViewById(R.id.prog_bp_test);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polls for up to 60 s for the progress bar to reach 100 before the oxygen value
				// is read.
				return progress.getProgress() >= 100;
			}
		}, 60000);
		assertEquals("98", ((TextView) monitor.findViewById(R.id.txtOxygenValue)).getText().toString());

		monitor.findViewById(R.id.btnViewReport).performClick();
		// The report intent is read right after the click with no wait, and one record is expected
		// to be saved by then.
		Intent next = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudsCheckReport.class.getName(), next.getComponent().getClassName());
		assertEquals(1, savedChecks().size());

		CloudsCheckReport report = Robolectric.buildActivity(CloudsCheckReport.class, next).setup().get();
		final PieView oxygenPie = (PieView) report.findViewById(R.id.pieOxygen);
		// 报告向服务器取检测规则和结果，按它们评定
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The pie reaching 98 is taken as the sign that the report has finished grading
				// the reading.
				return oxygenPie.getValue() == 98;
			}
		}, 30000);
		assertTrue(((TextView) report.findViewById(R.id.txtCloudsOxygenResult2)).getText().toString().contains("98"));
		// The wording, the 80% and 70% ranks and the scores of 100 come from the rules and results
		// the report fetched, so they change with the server's data.
		assertEquals("血氧：正常，同类人群中排在 80%，得分 100", ((TextView) report.findViewById(R.id.txtOxygen)).getText().toString());
		assertEquals("综合：正常，同类人群中排在 70%，得分 100", ((TextView) report.findViewById(R.id.txtSummary)).getText().toString());
	}

	/**
	 * A calibrated user measures on the 血压·心电 tab until the report can be viewed, then opens it; returns the report
	 * once the server's results have graded it.
	 */
	private CloudsCheckReport measureOnBpEcgTab() throws Exception {
		// 已做过血压初始化：血压计量得 105/70 时本应用测得 PTT 0.42 秒（设备替身的 PTT 加上滤波的延迟）
		Measurement calibration = new Measurement();
		// 105/70 with a first PTT of 0.42 s is the stored calibration; fillMissingValues completes
		// the other fields before saveBpInit writes them for this user.
		calibration.setSbp(105);
		calibration.setDbp(70);
		calibration.setFirstPtt(0.42f);
		calibration.setCorrectType(1);
		calibration.setCorrectDate(new Date());
		calibration.setUserId(userId);
		BpRecordUtil.fillMissingValues(calibration);
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveBpInit(calibration);
		db.close();

		CloudsCheckMonitor first = openCheck();
		// 连上设备后显示检测界面，点第二个标签页
		final View bpEcgTab = ((CommonTabPage) first.findViewById(R.id.vw_clouds_check_tab_page)).getChildAt(1);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bpEcgTab.isShown();
			}
		}, 30000);
		AppStart.press(bpEcgTab);
		// Pressing the tab starts CloudsCheckMonitor2, asserted by class name, instead of
		// switching views inside the same activity.
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(CloudsCheckMonitor2.class.getName(), next.getComponent().getClassName());
		// 设备仍连着，数据马上就到：界面显示时波形区的绘图面已建好
		ActivityController<CloudsCheckMonitor2> controller = Robolectric.buildActivity(CloudsCheckMonitor2.class, next)
				.create().start().postCreate(null).resume();
		// The controller stops short of visible() so that both surfaces can be created first;
		// setup() would have included visible() already.
		final CloudsCheckMonitor2 monitor = controller.get();
		DeviceCheckFixture.showSurface(monitor.findViewById(R.id.chartECG));
		DeviceCheckFixture.showSurface(monitor.findViewById(R.id.chartPulse));
		controller.visible();
		// Waits up to 120 s for the report button to become visible on the second monitor.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return monitor.findViewById(R.id.btnViewReport).getVisibility() == View.VISIBLE;
			}
		}, 120000);
		AppStart.press(monitor, R.id.btnViewReport);
		next = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudsCheckReport.class.getName(), next.getComponent().getClassName());
		final CloudsCheckReport report = Robolectric.buildActivity(CloudsCheckReport.class, next).setup().get();
		final TextView ecg = (TextView) report.findViewById(R.id.txtCloudsECGScore);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A text starting with 心电：心电 marks that the ECG verdict has arrived; only then is
				// the report returned.
				return ecg.getText().toString().startsWith("心电：心电");
			}
		}, 30000);
		return report;
	}

	@Test
	public void bpAndEcgTabMeasuresAndItsReportGivesTheServersBpAndEcgVerdicts() throws Exception {
		device = HealthDevice.install().heartRate(75).ptt(0.25f).seconds(60);
		CloudsCheckReport report = measureOnBpEcgTab();
		// With heart rate 75, the ECG verdict is normal at 85% with score 100, the detail reads
		// 心电未见异常, the BP verdict is normal at 55%, and the ECG button uses the normal text colour.
		assertEquals("心电：心电正常，同类人群中排在 85%，得分 100", text(report, R.id.txtCloudsECGScore));
		assertEquals("\t心电未见异常。", text(report, R.id.txtCloundReportECG));
		assertEquals("血压：血压正常，同类人群中排在 55%，得分 100", text(report, R.id.txtCloudsBPScore));
		assertEquals(report.getResources().getColor(R.color.btn_clouds_report_text_normal),
				((TextView) report.findViewById(R.id.btnECGCloudsReport)).getCurrentTextColor());
	}

	@Test
	public void aFastHeartRateGivesTheAbnormalEcgVerdict() throws Exception {
		// Only the heart rate differs from the previous test: 120 instead of 75.
		device = HealthDevice.install().heartRate(120).ptt(0.25f).seconds(60);
		CloudsCheckReport report = measureOnBpEcgTab();
		// Heart rate 120 gives the abnormal ECG verdict at 15% with score 80 and the error colour;
		// the BP text is checked only for its prefix.
		assertEquals("心电：心电异常，同类人群中排在 15%，得分 80", text(report, R.id.txtCloudsECGScore));
		assertTrue(text(report, R.id.txtCloudsBPScore).startsWith("血压：血压"));
		assertEquals(report.getResources().getColor(R.color.btn_clouds_report_text_error),
				((TextView) report.findViewById(R.id.btnECGCloudsReport)).getCurrentTextColor());
	}

	// Assumes the view with this id is a TextView; an id not in the layout gives a
	// NullPointerException.
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
