package cn.com.callador.pocket_health.mobi.temp.activity;

import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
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
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * 宝宝洗澡水温：测得水温和室温后，按代码中的温度段给出水温评估和洗澡评估
 */
@Config(application = Application.class, shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class BabyTempCheckTest {

	private Application app;
	private HealthDevice device;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		new DatabaseFileLoader(app).initDatabases();
		DatabaseHelper db = new DatabaseHelper(app);
		CheckDataHolder.getInstance().setSettings(db.loadAppConf(app));
		db.close();
		CheckDataHolder.getInstance().setReport(null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId("460001234567890");
	}

	@After
	public void tearDown() throws Exception {
		if (device != null) device.stop();
		// 下一个测试如同重新启动应用：换一个蓝牙通信线程（现有线程结束后不能再次 start，见 requests.md）
		BluetoothCommThread.getInstance().close();
		java.lang.reflect.Field instance = BluetoothCommThread.class.getDeclaredField("instance");
		instance.setAccessible(true);
		java.lang.reflect.Constructor<BluetoothCommThread> fresh = BluetoothCommThread.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		instance.set(null, fresh.newInstance());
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

	/** 帮助页 → 开始 → 测量，等到水温显示 */
	private BabyTempCheckActivity measure(float body, float ambient) throws Exception {
		device = HealthDevice.install().bodyTemperature(body).ambient(ambient).seconds(60);
		Intent intent = new Intent(app, BabyTempHelpActivity.class);
		intent.putExtras(new Bundle());
		BabyTempHelpActivity help = Robolectric.buildActivity(BabyTempHelpActivity.class, intent).setup().get();
		// 逐页点“开始”，最后一页进入下一步
		Intent next = shadowOf(help).getNextStartedActivity();
		for (int page = 0; next == null && page < 5; page++) {
			help.btnBeginCheck_onClick(null);
			next = shadowOf(help).getNextStartedActivity();
		}
		assertEquals(BabyTempCheckActivity.class.getName(), next.getComponent().getClassName());
		final BabyTempCheckActivity check = Robolectric.buildActivity(BabyTempCheckActivity.class, next).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return check.findViewById(R.id.txtTempUnit1).getVisibility() == View.VISIBLE
						&& check.findViewById(R.id.txtTempUnit2).getVisibility() == View.VISIBLE;
			}
		}, 60000);
		return check;
	}

	private static String text(BabyTempCheckActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static float value(BabyTempCheckActivity a, int id) {
		return Float.parseFloat(text(a, id));
	}

	private static String evaluate(BabyTempCheckActivity a, int item, int label) {
		a.findViewById(item).performClick();
		return text(a, label).replace('\u00a0', ' ').trim();
	}

	@Test
	public void liquidAndRoomTemperaturesAreShownAndEvaluated() throws Exception {
		BabyTempCheckActivity check = measure(41.3f, 27f);
		float liquid = value(check, R.id.txtLiquidTemp);
		float room = value(check, R.id.txtEmvTemp);
		assertEquals(39f, liquid, 0.5f);
		assertEquals(27f, room, 0.5f);

		assertEquals(check.getString(R.string.baby_tempe_between_35_and_42),
				evaluate(check, R.id.imgBabyTemp1, R.id.txtBabyTemp1));
		assertEquals(check.getString(R.string.baby_temp_bath_good),
				evaluate(check, R.id.imgBabyTemp2, R.id.txtBabyTemp2));
		// 洗澡评估时显示室温
		assertEquals(View.VISIBLE, check.findViewById(R.id.vw_baby_emv_temp).getVisibility());
	}

	@Test
	public void hotWaterIsTooHotAndNotForBathing() throws Exception {
		BabyTempCheckActivity check = measure(48.4f, 27f);
		assertEquals(45f, value(check, R.id.txtLiquidTemp), 0.5f);
		assertEquals(check.getString(R.string.baby_tempe_gt_42),
				evaluate(check, R.id.imgBabyTemp1, R.id.txtBabyTemp1));
		assertEquals(check.getString(R.string.baby_temp_bath_bad),
				evaluate(check, R.id.imgBabyTemp2, R.id.txtBabyTemp2));
	}

	@Test
	public void coolWaterIsTooCoolAndAColdRoomIsNotForBathing() throws Exception {
		BabyTempCheckActivity check = measure(37.1f, 24f);
		assertEquals(35f, value(check, R.id.txtLiquidTemp), 0.5f);
		assertEquals(check.getString(R.string.baby_tempe_lt_38),
				evaluate(check, R.id.imgBabyTemp1, R.id.txtBabyTemp1));
		assertEquals(check.getString(R.string.baby_temp_bath_bad),
				evaluate(check, R.id.imgBabyTemp2, R.id.txtBabyTemp2));
	}
}
