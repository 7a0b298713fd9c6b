package cn.com.callador.pocket_health.mobi.base_check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.base_check.widget.HealthChartView;
import cn.com.callador.pocket_health.mobi.base_check.widget.PieView;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 云检测（已开通的模块，从它的第一个页面开始）：引导页 → 选择检测人 → 血氧心率体温 → 报告；第二个标签页进入血压心电监测
 */
@Config(application = Application.class, shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class CloudsCheckTest {

	private Application app;
	private int userId;
	private HealthDevice device;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		new DatabaseFileLoader(app).initDatabases();
		DatabaseHelper db = new DatabaseHelper(app);
		CheckDataHolder.getInstance().setSettings(db.loadAppConf(app));
		UserInfo user = new UserInfo();
		user.setNickName("赵丽");
		user.setYearOfBirth(1985);
		user.setSex(1);
		user.setUserType(1);
		userId = (int) db.saveUserInfo(user);
		db.close();
		CheckDataHolder.getInstance().setReport(null);
		CheckRulesLoader.loadRules(app);
		CheckRulesLoader.loadResults(app);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId("460001234567890");
	}

	@After
	public void tearDown() {
		if (device != null) device.stop();
		BluetoothCommThread channel = BluetoothCommThread.getInstance();
		channel.setRunning(false);
		channel.close();
		try {
			// 下一个测试重新连接前，读线程已经结束
			channel.join(3000);
		} catch (InterruptedException e) {
		}
	}

	private static void idleUntil(Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Help pages, then the user, then the first check screen. */
	private CloudsCheckMonitor openCheck() {
		Intent intent = new Intent(app, CloudsCheckHelp.class);
		intent.putExtras(new Bundle());
		CloudsCheckHelp help = Robolectric.buildActivity(CloudsCheckHelp.class, intent).setup().get();
		Intent next = null;
		for (int i = 0; i < 5 && next == null; i++) {
			help.btnBeginCheck_onClick(null);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(help).getNextStartedActivity();
		}
		assertEquals(CloudsCheckSelectUser.class.getName(), next.getComponent().getClassName());
		CloudsCheckSelectUser select = Robolectric.buildActivity(CloudsCheckSelectUser.class, next).setup().get();
		shadowOf((ListView) select.findViewById(R.id.lstUser)).performItemClick(0);
		next = shadowOf(select).getNextStartedActivity();
		assertEquals(CloudsCheckMonitor.class.getName(), next.getComponent().getClassName());
		CloudsCheckMonitor monitor = Robolectric.buildActivity(CloudsCheckMonitor.class, next).setup().get();
		HealthChartView chart = (HealthChartView) monitor.findViewById(R.id.chartView);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(chart.getWaveFormView())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return monitor;
	}

	private List<Measurement> savedChecks() {
		DatabaseHelper db = new DatabaseHelper(app);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Measurement> list = db.listHealthCheckRecords(userId, today, today, null);
		db.close();
		return list;
	}

	@Test
	public void cloudsCheckMeasuresAndItsReportIsGradedFromLocalRules() throws Exception {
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
		// 本版没有云端规则：规则查询失败后按本地规则出报告
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return oxygenPie.getValue() == 98;
			}
		}, 30000);
		assertTrue(((TextView) report.findViewById(R.id.txtCloudsOxygenResult2)).getText().toString().contains("98"));
		assertTrue(((TextView) report.findViewById(R.id.txtOxygen)).getText().toString().startsWith("血氧"));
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
