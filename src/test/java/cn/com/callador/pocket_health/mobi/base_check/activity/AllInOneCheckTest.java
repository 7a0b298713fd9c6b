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
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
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
 * 一体化检测（已开通的模块，从它的第一个页面开始）：引导页 → 选择检测人 → 一页测血氧、心率、体温、血压、心电 → 报告
 */
@Config(application = Application.class, shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class AllInOneCheckTest {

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
		user.setNickName("周强");
		user.setYearOfBirth(1985);
		user.setSex(1);
		user.setUserType(1);
		userId = (int) db.saveUserInfo(user);
		// 已做过血压设置的用户（不再进入设置向导）
		TimeSpan bpSetting = new TimeSpan();
		bpSetting.setUserId(userId);
		db.saveBpSetting(bpSetting);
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

	/** Help pages, then the user, then the check screen. */
	private AllInOneCheckActivity openCheck() {
		Intent intent = new Intent(app, AllInOneCheckHelp.class);
		intent.putExtras(new Bundle());
		AllInOneCheckHelp help = Robolectric.buildActivity(AllInOneCheckHelp.class, intent).setup().get();
		Intent next = null;
		for (int i = 0; i < 5 && next == null; i++) {
			help.btnBeginCheck_onClick(null);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(help).getNextStartedActivity();
		}
		assertEquals(AllInOneCheckSelectUser.class.getName(), next.getComponent().getClassName());
		AllInOneCheckSelectUser select = Robolectric.buildActivity(AllInOneCheckSelectUser.class, next).setup().get();
		shadowOf((ListView) select.findViewById(R.id.lstUser)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		next = shadowOf(select).getNextStartedActivity();
		assertEquals(AllInOneCheckActivity.class.getName(), next.getComponent().getClassName());
		AllInOneCheckActivity check = Robolectric.buildActivity(AllInOneCheckActivity.class, next).setup().get();
		// 心电波形区显示出来时系统建好它的绘图面
		View ecg = check.findViewById(R.id.chartECG);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(ecg)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return check;
	}

	private List<Measurement> savedChecks() {
		DatabaseHelper db = new DatabaseHelper(app);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Measurement> list = db.listHealthCheckRecords(userId, today, today, null);
		db.close();
		return list;
	}

	@Test
	public void allInOneCheckMeasuresEverythingAndOpensItsReport() throws Exception {
		device = HealthDevice.install().heartRate(75).spo2(97).ptt(0.25f).bodyTemperature(36.6f).ambient(24f).seconds(40);
		final AllInOneCheckActivity check = openCheck();
		// 测完（进度 100%）自动打开报告
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(check).peekNextStartedActivity() != null;
			}
		}, 90000);
		Intent next = shadowOf(check).getNextStartedActivity();
		assertEquals(AllInOneReportActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("97", ((TextView) check.findViewById(R.id.txtOxygen)).getText().toString());
		assertEquals("75", ((TextView) check.findViewById(R.id.txtHeartRate)).getText().toString());
		assertEquals("36.6", ((TextView) check.findViewById(R.id.txtBodyTemp)).getText().toString());

		// 保存在后台进行
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return savedChecks().size() == 1;
			}
		}, 20000);
		assertEquals(97, savedChecks().get(0).getOxygen());
		assertEquals(75, savedChecks().get(0).getHeartRate());

		AllInOneReportActivity report = Robolectric.buildActivity(AllInOneReportActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) report.findViewById(R.id.txtOxygen)).getText().toString().startsWith("97"));
		assertTrue(((TextView) report.findViewById(R.id.txtHeartRate)).getText().toString().startsWith("75"));
	}
}
