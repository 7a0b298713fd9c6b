package cn.com.callador.pocket_health.mobi.base_check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;

import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 检测界面测试的共同准备：启动时做的准备(参考数据库、设置、检测规则)、一位本机用户、一张所列运营商的SIM卡；
 * 结束时关闭与设备的连接。
 */
final class DeviceCheckFixture {

	private DeviceCheckFixture() {
	}

	/** 做好准备，登记用户，返回其本机编号。 */
	static int prepare(Application app, String nickName, int yearOfBirth, int sex) {
		new DatabaseFileLoader(app).initDatabases();
		DatabaseHelper db = new DatabaseHelper(app);
		CheckDataHolder.getInstance().setSettings(db.loadAppConf(app));
		UserInfo user = new UserInfo();
		user.setNickName(nickName);
		user.setYearOfBirth(yearOfBirth);
		user.setSex(sex);
		user.setUserType(1);
		int userId = (int) db.saveUserInfo(user);
		db.close();
		CheckDataHolder.getInstance().setReport(null);
		CheckRulesLoader.loadRules(app);
		CheckRulesLoader.loadResults(app);
		// 手机里有一张所列运营商的卡（设备编号检查要看它）
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId("460001234567890");
		return userId;
	}

	/** 停下设备替身，并像退出应用时那样关闭与设备的连接。 */
	static void finish(HealthDevice device) {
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

	static void idleUntil(Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Help pages, then the first user on the select screen, then the check screen. */
	static <T extends Activity> T openCheck(Application app, Class<? extends BaseHelpActivity> helpClass,
			Class<? extends Activity> selectClass, Class<T> checkClass) {
		Intent intent = new Intent(app, helpClass);
		intent.putExtras(new Bundle());
		BaseHelpActivity help = Robolectric.buildActivity(helpClass, intent).setup().get();
		Intent next = null;
		for (int i = 0; i < 5 && next == null; i++) {
			help.btnBeginCheck_onClick(null);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(help).getNextStartedActivity();
		}
		assertEquals(selectClass.getName(), next.getComponent().getClassName());
		Activity select = Robolectric.buildActivity(selectClass, next).setup().get();
		shadowOf((ListView) select.findViewById(R.id.lstUser)).performItemClick(0);
		next = shadowOf(select).getNextStartedActivity();
		assertEquals(checkClass.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(checkClass, next).setup().get();
	}

	/** 该用户今天保存的检测记录。 */
	static List<Measurement> savedChecks(Application app, int userId) {
		DatabaseHelper db = new DatabaseHelper(app);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Measurement> list = db.listHealthCheckRecords(userId, today, today, null);
		db.close();
		return list;
	}
}
