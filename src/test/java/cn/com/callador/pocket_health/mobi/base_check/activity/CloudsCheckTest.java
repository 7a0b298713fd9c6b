package cn.com.callador.pocket_health.mobi.base_check.activity;

import static cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.widget.HealthChartView;
import cn.com.callador.pocket_health.mobi.base_check.widget.PieView;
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
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * 云检测（已开通的模块，从它的第一个页面开始）：引导页 → 选择检测人 → 血氧心率体温 → 报告；第二个标签页进入血压心电监测
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class CloudsCheckTest extends DeviceCheckFixture {

	private ServerStandIn server;

	public CloudsCheckTest() {
		super("赵丽", 1985, 1);
	}

	/** 服务器替身 */
	@Before
	public void startServer() throws Exception {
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
		DeviceCheckFixture.showSurface(chart.getWaveFormView());
		return monitor;
	}

	@Test
	public void cloudsCheckMeasuresAndItsReportIsGradedByTheServersRules() throws Exception {
		device = HealthDevice.install().heartRate(70).spo2(98).bodyTemperature(36.5f).ambient(24f);
		CloudsCheckMonitor monitor = openCheck();
		final cn.com.callador.pocket_health.mobi.widget.ProgressBar progress =
				(cn.com.callador.pocket_health.mobi.widget.ProgressBar) monitor.findViewById(R.id.prog_bp_test);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return progress.getProgress() >= 100;
			}
		}, 60000);
		assertEquals("98", ((TextView) monitor.findViewById(R.id.txtOxygenValue)).getText().toString());

		monitor.findViewById(R.id.btnViewReport).performClick();
		Intent next = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudsCheckReport.class.getName(), next.getComponent().getClassName());
		assertEquals(1, savedChecks().size());

		CloudsCheckReport report = Robolectric.buildActivity(CloudsCheckReport.class, next).setup().get();
		final PieView oxygenPie = (PieView) report.findViewById(R.id.pieOxygen);
		// 报告向服务器取检测规则和结果，按它们评定
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oxygenPie.getValue() == 98;
			}
		}, 30000);
		assertTrue(((TextView) report.findViewById(R.id.txtCloudsOxygenResult2)).getText().toString().contains("98"));
		assertEquals("血氧：正常，同类人群中排在 80%，得分 100", ((TextView) report.findViewById(R.id.txtOxygen)).getText().toString());
		assertEquals("综合：正常，同类人群中排在 70%，得分 100", ((TextView) report.findViewById(R.id.txtSummary)).getText().toString());
	}

	@Test
	public void secondTabOpensTheBpAndEcgMonitor() throws Exception {
		device = HealthDevice.install().heartRate(70).spo2(98);
		CloudsCheckMonitor monitor = openCheck();
		CommonTabPage tabs = (CommonTabPage) monitor.findViewById(R.id.vw_clouds_check_tab_page);
		tabs.setSelectedTab(1, true);
		Intent next = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudsCheckMonitor2.class.getName(), next.getComponent().getClassName());
	}
}
