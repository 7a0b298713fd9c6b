/*
 * Shared setup for device-check tests. prepareCheck either registers a user and loads the check
 * rules or, with the no-argument constructor, runs only the start-up steps and the SIM setup.
 * finishCheck stops the device and shuts down the BluetoothCommThread singleton. The static
 * helpers also work alone: idleUntil polls the main looper, showSurface fires surface callbacks,
 * passHelp and openCheck walk from the help pages to a check screen, and savedChecks reads today's
 * records. Much of the state lives in the CheckDataHolder singleton, whose fields start sets again
 * for each test.
 */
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
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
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

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 检测界面测试的共同准备：启动时做的准备(参考数据库、设置、检测规则)、一位本机用户、一张所列运营商的SIM卡；
 * 结束时关闭与设备的连接。检测界面的测试继承它；血压、温度的其他测试取用其中所需的几步。
 */
public abstract class DeviceCheckFixture {

	protected Application app;
	/** 登记的用户的本机编号 */
	protected int userId;
	/** 测试装上的设备替身，结束时停下 */
	protected HealthDevice device;

	private final String nickName;
	private final int yearOfBirth;
	/**
	 * These stay fixed for a test class; a null nickName selects the no-user branch in
	 * prepareCheck.
	 */
	private final int sex;

	/** 检测前选择检测人：登记这位用户，载入检测规则 */
	protected DeviceCheckFixture(String nickName, int yearOfBirth, int sex) {
		// The constructor only stores the values; the user is registered and the rules loaded
		// later, in prepareCheck.
		this.nickName = nickName;
		this.yearOfBirth = yearOfBirth;
		this.sex = sex;
	}

	/** 不选检测人的检测（洗澡水温、表面温度）：只做启动时的准备和 SIM 卡 */
	protected DeviceCheckFixture() {
		// With null, 0, 0, userId stays 0, so savedChecks queries user 0.
		this(null, 0, 0);
	}

	@Before
	public final void prepareCheck() {
		// JUnit runs this before any subclass @Before, so subclasses can already use app and
		// userId there.
		app = RuntimeEnvironment.getApplication();
		if (nickName == null) {
			start(app);
			insertSim(app);
		} else {
			userId = prepare(app, nickName, yearOfBirth, sex);
		}
	}

	@After
	public final void finishCheck() {
		// device is still null when a test never installed one, and finish allows that.
		finish(device);
	}

	/** 做好准备，登记用户，返回其本机编号。 */
	public static int prepare(Application app, String nickName, int yearOfBirth, int sex) {
		// Runs the same start and insertSim as the no-user branch, with the user saved and both
		// rule sets loaded in between.
		start(app);
		int userId = saveUser(app, nickName, yearOfBirth, sex).getId();
		CheckRulesLoader.loadRules(app);
		CheckRulesLoader.loadResults(app);
		insertSim(app);
		return userId;
	}

	/** 启动时做的准备：参考数据库、设置、服务器地址、数据方式；没有进行中的检测。 */
	public static void start(Application app) {
		// CheckDataHolder outlives a single test, so each field the check screens read is set
		// again here; setting the report to null drops any record a previous test left there.
		new DatabaseFileLoader(app).initDatabases();
		DatabaseHelper db = new DatabaseHelper(app);
		CheckDataHolder.getInstance().setSettings(db.loadAppConf(app));
		db.close();
		CheckDataHolder.getInstance().setSubtitle(app.getString(R.string.web_url));
		CheckDataHolder.getInstance().setReport(null);
		// parseInt throws NumberFormatException if that string resource is not a whole number.
		CheckDataHolder.getInstance().setAge(Integer.parseInt(app.getString(R.string.clouds_data_support)));
	}

	/** 登记一位本机用户，返回它（带本机编号）。 */
	public static UserInfo saveUser(Application app, String nickName, int yearOfBirth, int sex) {
		UserInfo user = new UserInfo();
		user.setNickName(nickName);
		user.setYearOfBirth(yearOfBirth);
		user.setSex(sex);
		user.setUserType(1);
		DatabaseHelper db = new DatabaseHelper(app);
		// The long returned by saveUserInfo is narrowed to int for the id, and that id is what
		// prepare returns.
		user.setId((int) db.saveUserInfo(user));
		db.close();
		return user;
	}

	/** 该用户开始一次检测：会话里的检测记录属于他。 */
	public static CheckRecord startReport(UserInfo user) {
		CheckRecord report = new CheckRecord();
		report.setUser(user);
		// Puts this record in the shared holder, replacing the null that start set, and sets the
		// age to 0 instead of the value start gave it.
		CheckDataHolder.getInstance().setReport(report);
		CheckDataHolder.getInstance().setAge(0);
		return report;
	}

	/** 手机里有一张所列运营商的卡（设备编号检查要看它）。 */
	public static void insertSim(Application app) {
		// The permission is granted on the shadow application before the subscriber id is set, so
		// code reading the phone state may do so.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId("460001234567890");
	}

	/** 停下设备替身，并像退出应用时那样关闭与设备的连接。 */
	public static void finish(HealthDevice device) {
		// The device stops first, so no new data arrives while the channel closes.
		if (device != null) device.stop();
		BluetoothCommThread channel = BluetoothCommThread.getInstance();
		// The BluetoothCommThread instance is shared by every test in the JVM; its running flag is
		// cleared and the channel closed before the join below.
		channel.setRunning(false);
		channel.close();
		// join waits at most 3 s, and an interrupt is swallowed, so teardown continues either way.
		try {
			// 下一个测试重新连接前，读线程已经结束
			channel.join(3000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Each round drains the main looper so that work posted from other threads runs, then checks
	 * done, then sleeps 20 ms so those threads can progress. With millis of 10000 that is at most
	 * about 500 rounds, fewer as idle() takes time. With millis of 0 or less, the loop never runs
	 * and the test fails at once.
	 */
	public static void idleUntil(Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** 波形区显示出来时系统建好它的绘图面。 */
	public static void showSurface(View view) {
		// view must be a SurfaceView so that Robolectric's ShadowSurfaceView can be extracted; its
		// fake holder keeps the callbacks the view registered.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		// Only surfaceCreated is called; surfaceChanged and surfaceDestroyed are never fired here.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	/** 帮助页逐页点“开始”（已看过则直接进入下一步），返回打开的下一个界面。 */
	public static Intent passHelp(Application app, Class<? extends BaseHelpActivity> helpClass) {
		// An empty Bundle is set as extras, so the help activity gets non-null extras.
		Intent intent = new Intent(app, helpClass);
		intent.putExtras(new Bundle());
		BaseHelpActivity help = Robolectric.buildActivity(helpClass, intent).setup().get();
		// A help screen that already starts the next activity during setup needs no presses, and
		// the loop below is skipped.
		Intent next = shadowOf(help).getNextStartedActivity();
		// At most 5 presses, with the looper drained and the next started activity checked after
		// each. If nothing starts, null is returned and openCheck fails when it reads the
		// component.
		for (int i = 0; i < 5 && next == null; i++) {
			AppStart.press(help, R.id.btnHelpBegin);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(help).getNextStartedActivity();
		}
		return next;
	}

	/** Help pages, then the first user on the select screen, then the check screen. */
	public static <T extends Activity> T openCheck(Application app, Class<? extends BaseHelpActivity> helpClass,
			Class<? extends Activity> selectClass, Class<T> checkClass) {
		Intent next = passHelp(app, helpClass);
		// Each hop asserts the expected screen class, so a changed flow fails here with both class
		// names rather than later.
		assertEquals(selectClass.getName(), next.getComponent().getClassName());
		Activity select = Robolectric.buildActivity(selectClass, next).setup().get();
		// Item 0 is the first entry in the user list, and the check tests rely on it being the
		// registered user.
		shadowOf((ListView) select.findViewById(R.id.lstUser)).performItemClick(0);
		next = shadowOf(select).getNextStartedActivity();
		assertEquals(checkClass.getName(), next.getComponent().getClassName());
		// The returned activity has been through setup(), so create through visible have all run.
		return Robolectric.buildActivity(checkClass, next).setup().get();
	}

	/** 该用户今天保存的检测记录。 */
	protected List<Measurement> savedChecks() {
		DatabaseHelper db = new DatabaseHelper(app);
		// Both ends of the range are today's date as yyyy-MM-dd in the default time zone, and the
		// last argument is passed as null.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Measurement> list = db.listHealthCheckRecords(userId, today, today, null);
		db.close();
		return list;
	}
}
