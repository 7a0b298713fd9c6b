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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 体温检测（已开通的模块，从它的第一个页面开始）：引导页 → 选择检测人 → 测体温 → 显示、评级、保存
 */
@Config(application = Application.class, shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class BodyTempCheckTest {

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
		user.setNickName("李明");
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

	/** Help pages, then the user, then the check screen. */
	private BodyTempCheckActivity openCheck() {
		Intent intent = new Intent(app, BodyTempHelpActivity.class);
		intent.putExtras(new Bundle());
		BodyTempHelpActivity help = Robolectric.buildActivity(BodyTempHelpActivity.class, intent).setup().get();
		Intent next = null;
		for (int i = 0; i < 5 && next == null; i++) {
			help.btnBeginCheck_onClick(null);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(help).getNextStartedActivity();
		}
		assertEquals(TempCheckSelectUser.class.getName(), next.getComponent().getClassName());
		TempCheckSelectUser select = Robolectric.buildActivity(TempCheckSelectUser.class, next).setup().get();
		shadowOf((ListView) select.findViewById(R.id.lstUser)).performItemClick(0);
		next = shadowOf(select).getNextStartedActivity();
		assertEquals(BodyTempCheckActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(BodyTempCheckActivity.class, next).setup().get();
	}

	private List<Measurement> savedChecks() {
		DatabaseHelper db = new DatabaseHelper(app);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Measurement> list = db.listHealthCheckRecords(userId, today, today, null);
		db.close();
		return list;
	}

	@Test
	public void bodyTemperatureIsShownRatedAndSaved() throws Exception {
		device = HealthDevice.install().bodyTemperature(36.8f).ambient(23f).seconds(2);
		final BodyTempCheckActivity check = openCheck();
		final TextView value = (TextView) check.findViewById(R.id.txtBodyTemperature);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return value.getText().toString().equals("36.8");
			}
		}, 30000);

		assertEquals(View.VISIBLE, check.findViewById(R.id.txtTempUnit).getVisibility());
		assertTrue(((TextView) check.findViewById(R.id.txtTemperatureRemark)).getText().length() > 0);
		List<Measurement> saved = savedChecks();
		assertEquals(1, saved.size());
		assertEquals(36.8f, saved.get(0).getBodyTemperature(), 0.05f);
		assertEquals(0, saved.get(0).getHealthLevel());
	}

	@Test
	public void temperatureBelowTheRangeIsShownLowAndNotSaved() throws Exception {
		device = HealthDevice.install().bodyTemperature(33.5f).ambient(23f).seconds(2);
		final BodyTempCheckActivity check = openCheck();
		final TextView value = (TextView) check.findViewById(R.id.txtBodyTemperature);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return value.getText().toString().equals("偏低");
			}
		}, 30000);

		assertEquals(View.GONE, check.findViewById(R.id.txtTempUnit).getVisibility());
		assertEquals(0, savedChecks().size());
	}
}
