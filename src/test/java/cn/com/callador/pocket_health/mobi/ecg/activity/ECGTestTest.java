package cn.com.callador.pocket_health.mobi.ecg.activity;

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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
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
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 心电测试：帮助 → 选择测试人 → 测量（设备替身发出有漏搏的波形）→ 20 个窗口后自动打开报告；
 * 报告列出五项计数，记录存入数据库，可删除。
 */
@Config(application = Application.class, shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class ECGTestTest {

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
		user.setYearOfBirth(1975);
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

	/** 有漏搏的波形：每 4 拍少 1 拍（心电无 R 波、脉搏无波峰），72 次/分，125 点/秒 */
	private ECGTestActivity screen;
	private int sent;
	private boolean missedBeatWave;

	/** 按设备 29 号数据包到达测试页的形式（消息 991：脉搏、心电各 2 字节）送出 1 秒的波形 */
	private void sendMissedBeatWaveSecond() {
		double period = 125.0 * 60.0 / 72;
		double lag = 0.25 * 125.0 / period;
		for (int k = 0; k < 125; k++, sent++) {
			// 每 4 拍的第 4 拍没有 R 波，它之后的脉搏波峰也没有
			boolean rMissed = ((int) (sent / period)) % 4 == 3;
			boolean crestMissed = ((int) Math.floor(sent / period - lag + 0.5)) % 4 == 3;
			double crest = crestMissed ? 0 : 0.5 * (1 + Math.cos(2 * Math.PI * (sent / period - lag)));
			int pulse = (int) Math.round(19740 + 520 * crest);
			int ecg = 2000 + (!rMissed && sent % period < 3 ? 1500 : 0);
			android.os.Message msg = android.os.Message.obtain();
			msg.what = 991;
			Bundle data = new Bundle();
			data.putByteArray("bytes", new byte[] {(byte) (pulse >> 8), (byte) pulse, (byte) (ecg >> 8), (byte) ecg});
			data.putInt("len", 4);
			msg.setData(data);
			screen.handler.sendMessage(msg);
		}
	}

	private void idleUntil(Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (missedBeatWave && screen != null && sent < 125 * 40)
				sendMissedBeatWaveSecond();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		fail("timed out " + (screen == null ? "" : ((TextView) screen.findViewById(R.id.txtBPProgress)).getText() + " " + ((TextView) screen.findViewById(R.id.txtHeartRate)).getText() + " sent " + sent));
	}

	private Map savedStatistics() {
		DatabaseHelper db = new DatabaseHelper(app);
		Map stats = db.loadEcgStatistics(userId, new Date(System.currentTimeMillis() - 3600000L), new Date());
		db.close();
		return stats;
	}

	/** 帮助页 → 选择测试人 → 测试页，测到报告自动打开 */
	private ECGReportActivity runTestToReport() throws Exception {
		Intent intent = new Intent(app, ECGHelpActivity.class);
		intent.putExtras(new Bundle());
		ECGHelpActivity help = Robolectric.buildActivity(ECGHelpActivity.class, intent).setup().get();
		// 逐页点“开始”，最后一页进入下一步
		Intent next = shadowOf(help).getNextStartedActivity();
		for (int page = 0; next == null && page < 5; page++) {
			help.btnBeginCheck_onClick(null);
			next = shadowOf(help).getNextStartedActivity();
		}
		assertEquals(ECGSelectUserActivity.class.getName(), next.getComponent().getClassName());
		ECGSelectUserActivity select = Robolectric.buildActivity(ECGSelectUserActivity.class, next).setup().get();
		shadowOf((ListView) select.findViewById(R.id.lstUser)).performItemClick(0);
		next = shadowOf(select).getNextStartedActivity();
		assertEquals(ECGTestActivity.class.getName(), next.getComponent().getClassName());

		final ECGTestActivity test = Robolectric.buildActivity(ECGTestActivity.class, next).setup().get();
		screen = test;
		// 波形区显示出来时系统建好它的绘图面
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(test.findViewById(R.id.chartECG)))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return test.findViewById(R.id.btnViewReport).getVisibility() == View.VISIBLE;
			}
		}, 120000);
		assertEquals("100%", ((TextView) test.findViewById(R.id.txtBPProgress)).getText().toString().replaceAll(".*：", ""));
		// 自动显示报告（默认开启）
		Intent report = shadowOf(test).getNextStartedActivity();
		assertEquals(ECGReportActivity.class.getName(), report.getComponent().getClassName());
		// 离开测试页时保存记录
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((Long) savedStatistics().get("test_count")) == 1L;
			}
		}, 10000);
		return Robolectric.buildActivity(ECGReportActivity.class, report).setup().get();
	}

	private static boolean clickButton(View view, String text) {
		if (view instanceof android.widget.Button && text.equals(((TextView) view).getText().toString()))
			return view.performClick();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				if (clickButton(((android.view.ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static int count(ListAdapter rows, int row) {
		return Integer.parseInt(((Map) rows.getItem(row)).get("count").toString());
	}

	@Test
	public void missedBeatsAreCountedShownAndSaved() throws Exception {
		missedBeatWave = true;
		ECGReportActivity report = runTestToReport();

		EcgRecord ecg = CheckDataHolder.getInstance().getReport().getEcgRecord();
		assertTrue(ecg.getLeakCount() > 0);
		ListAdapter rows = ((ListView) report.findViewById(R.id.lstEcgReport)).getAdapter();
		assertEquals(report.getString(R.string.lbl_ecg_leak_count), ((Map) rows.getItem(0)).get("name"));
		assertEquals(ecg.getLeakCount(), count(rows, 0));
		assertEquals(ecg.getStopCount(), count(rows, 1));
		Map saved = savedStatistics();
		assertEquals((long) ecg.getLeakCount(), saved.get("leak_count"));
		// 有异常时云端报告按钮变为警示色
		assertEquals(report.getResources().getColor(R.color.btn_clouds_report_text_error),
				((TextView) report.findViewById(R.id.btnECGCloudsReport)).getCurrentTextColor());
	}

	@Test
	public void regularBeatsGiveAGoodReportThatCanBeDeleted() throws Exception {
		device = HealthDevice.install().heartRate(72).seconds(32);
		ECGReportActivity report = runTestToReport();

		ListAdapter rows = ((ListView) report.findViewById(R.id.lstEcgReport)).getAdapter();
		for (int i = 0; i < 5; i++)
			assertEquals(0, count(rows, i));
		assertEquals(report.getResources().getColor(R.color.btn_clouds_report_text_normal),
				((TextView) report.findViewById(R.id.btnECGCloudsReport)).getCurrentTextColor());

		// 菜单“删除报告” → 确定
		shadowOf(report).clickMenuItem(R.id.menu_ecg_report_delete);
		assertTrue(clickButton(report.currentDialog.getWindow().getDecorView(), report.getString(R.string.btn_ok)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0L, savedStatistics().get("test_count"));
	}
}
