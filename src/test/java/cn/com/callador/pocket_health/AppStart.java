/*
 * Robolectric helpers that drive the app the way a user would. launch resets the session
 * singleton, fakes a SIM and starts the manifest's launcher activity. startApp waits for the
 * splash screen to start the next activity and builds it, and next repeats that step for any
 * screen. The waits idle the main looper between short sleeps, so messages posted from background
 * threads get handled. The button helpers search the view tree and tell a missing button apart
 * from one that is hidden or disabled.
 */
package cn.com.callador.pocket_health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * 测试用：像用户一样打开程序。手机插着一张SIM卡，从清单的 MAIN/LAUNCHER 打开启动页，等启动初始化完成后
 * 打开它启动的主菜单；next() 打开某个界面启动的下一个界面。
 */
public final class AppStart {

	/** 中国移动的SIM卡(sim_operators 中列出的运营商)。 */
	public static final String LISTED_IMSI = "460001234567890";

	private AppStart() {
	}

	/** 手机里插着 IMSI 为 imsi 的SIM卡，从清单的 MAIN/LAUNCHER 打开启动页。 */
	public static Activity launch(String imsi) throws Exception {
		// 像新开的进程：会话单例重新建(同一沙箱里的上一个测试留下的状态不带过来)
		Constructor<CheckDataHolder> fresh = CheckDataHolder.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		Field instance = CheckDataHolder.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Replaces the private static instance with a newly built one; if the no-argument
		// constructor or the instance field is missing, a reflection exception fails the test.
		instance.set(null, fresh.newInstance());
		Context context = RuntimeEnvironment.getApplication();
		// Granted so that telephony reads succeed instead of throwing a SecurityException.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Shadows.shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(launch);
		// The class named in the launch intent is loaded by name, so any launcher activity in the
		// manifest works here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives create, start and resume, then makes the activity visible.
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** 打开程序，返回启动初始化后打开的主菜单。 */
	public static Activity startApp() throws Exception {
		Activity splash = launch(LISTED_IMSI);
		Intent next = waitForNext(splash);
		assertNotNull("start-up did not open the next screen", next);
		// Fails unless the first screen after start-up is exactly MainActivity.
		assertEquals("cn.com.callador.pocket_health.mobi.system.activity.MainActivity", next.getComponent().getClassName());
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	/** 等 from 启动下一个界面(最多5秒)，把它打开并返回；没有则返回 null。 */
	public static Activity next(Activity from) throws Exception {
		Intent next = waitForNext(from);
		if (next == null) {
			return null;
		}
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	private static Intent waitForNext(Activity from) throws InterruptedException {
		Intent next = null;
		// At most 100 rounds with 50 ms sleeps, about 5 s; each round first runs the queued
		// main-thread messages.
		for (int i = 0; i < 100 && next == null; i++) {
			ShadowLooper.idleMainLooper();
			// Takes the started intent off the shadow's queue, so a second call returns the intent
			// after it.
			next = Shadows.shadowOf(from).getNextStartedActivity();
			if (next == null) {
				Thread.sleep(50);
			}
		}
		return next;
	}

	/** 在本机登记一位用户(用户管理里新建的普通用户)。返回本机用户编号。 */
	public static long saveUser(String nickName) {
		UserInfo user = new UserInfo();
		user.setNickName(nickName);
		user.setYearOfBirth(1975);
		// The birth year and user type 1 are fixed for every test user; only the nickname varies.
		user.setUserType(1);
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		long id = db.saveUserInfo(user);
		db.close();
		return id;
	}

	/** 在选择用户界面点第 index 个用户，返回打开的下一个界面。 */
	public static Activity chooseUser(Activity select, int index) throws Exception {
		ListView list = (ListView) select.findViewById(cn.com.callador.pocket_health.mobi_v2_2.R.id.lstUser);
		// Builds the row straight from the adapter with no recycled view, then clicks it the way a
		// tap on that row would.
		View row = list.getAdapter().getView(index, null, list);
		list.performItemClick(row, index, list.getAdapter().getItemId(index));
		return next(select);
	}

	/** 界面上文字为 textRes 的按钮；没有则返回 null，只有藏着或不可用的则测试失败。 */
	public static Button button(Activity activity, int textRes) {
		return find(activity.getWindow().getDecorView(), activity.getString(textRes));
	}

	/** 对话框里文字为 text 的按钮；没有则返回 null，只有藏着或不可用的则测试失败。 */
	public static Button button(Dialog dialog, String text) {
		return find(dialog.getWindow().getDecorView(), text);
	}

	/** 点对话框里文字为 text 的按钮；没有则测试失败。 */
	public static void clickButton(Dialog dialog, String text) {
		clickButton(dialog.getWindow().getDecorView(), text);
	}

	/** 点界面上文字为 text 的按钮；没有则测试失败。 */
	public static void clickButton(Activity activity, String text) {
		clickButton(activity.getWindow().getDecorView(), text);
	}

	/** 点 root 里文字为 text 的按钮；没有则测试失败。 */
	public static void clickButton(View root, String text) {
		Button b = find(root, text);
		if (b == null) {
			throw new AssertionError("no button " + text);
		}
		press(b);
	}

	/** 点界面上编号为 id 的视图；它须显示着且可用，否则测试失败。 */
	public static void press(Activity activity, int id) {
		press(activity.findViewById(id));
	}

	/** 像用户一样点视图 v：它须显示着且可用，否则测试失败。 */
	public static void press(View v) {
		assertNotNull("no such view", v);
		// isShown needs the view and every ancestor to be visible, so a view inside a hidden
		// parent fails here.
		assertTrue("hidden: " + v, v.isShown());
		assertTrue("disabled: " + v, v.isEnabled());
		v.performClick();
	}

	private static Button find(View v, String text) {
		Button b = findAny(v, text, true);
		// A second search that ignores visibility tells an absent button, which returns null,
		// apart from a present but unusable one, which fails the test.
		if (b == null && findAny(v, text, false) != null) {
			throw new AssertionError("button " + text + " is hidden or disabled");
		}
		return b;
	}

	private static Button findAny(View v, String text, boolean usable) {
		// Searches depth-first in child order and the first exact text match wins, so when two
		// buttons match, the earlier one is used.
		if (v instanceof Button && text.equals(((Button) v).getText().toString())
				&& (!usable || (v.isShown() && v.isEnabled()))) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findAny(((ViewGroup) v).getChildAt(i), text, usable);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** 运行主线程的消息，直到 done 成立(最多15秒)；返回 done 是否成立。 */
	public static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
		// 750 tries with 20 ms sleeps, about 15 s plus the time spent idling.
		return waitUntil(done, 750);
	}

	/** 运行主线程的消息，直到 done 成立(最多20秒)；不成立则测试失败。 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", waitUntil(done, 1000));
	}

	/** 等到已显示 before 个提示(Toast)之后又出现新的提示，返回最新提示的文字。 */
	public static String waitForToast(int before) throws InterruptedException {
		// before is a toast count taken earlier: with before 2, this waits for a third toast.
		await(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static boolean waitUntil(BooleanSupplier done, int tries) throws InterruptedException {
		for (int i = 0; i < tries; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return true;
			}
			// The sleep gives background threads time to post work between idles.
			Thread.sleep(20);
		}
		return false;
	}
}
