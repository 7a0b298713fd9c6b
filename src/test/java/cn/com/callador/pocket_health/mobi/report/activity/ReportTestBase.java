package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * 统计报告测试的共同准备：启动时做的准备（参考数据库、设置、检测规则、导出目录）和一个用户
 */
public abstract class ReportTestBase {
	protected Application app;
	protected int userId;

	@Before
	public void prepareApp() {
		app = RuntimeEnvironment.getApplication();
		new DatabaseFileLoader(app).initDatabases();
		DatabaseHelper db = new DatabaseHelper(app);
		CheckDataHolder holder = CheckDataHolder.getInstance();
		holder.setSettings(db.loadAppConf(app));
		// 启动时（SplashThread）设定的导出目录
		holder.setTitle(Environment.getExternalStorageDirectory().getPath() + "/ph");
		holder.setExtras(null);
		holder.setHistory(null);
		holder.setReport(null);
		holder.setStep(0);
		UserInfo user = new UserInfo();
		user.setNickName("王芳");
		user.setLoginName("wangfang");
		user.setYearOfBirth(1980);
		user.setSex(0);
		user.setUserType(1);
		userId = (int) db.saveUserInfo(user);
		db.close();
		CheckRulesLoader.loadRules(app);
		CheckRulesLoader.loadResults(app);
	}

	/** 如同从主界面打开：带返回链 */
	protected static Intent intentFor(Class<?> page, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
		if (!extras.containsKey("returnClassName"))
			extras.putString("returnClassName", "cn.com.callador.pocket_health.mobi.system.activity.MainActivity");
		intent.putExtras(extras);
		return intent;
	}

	protected static <T extends Activity> T start(Class<T> page, Intent intent) {
		T activity = Robolectric.buildActivity(page, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** 打开上一个界面启动的下一个界面 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			fail("expected " + expected.getSimpleName() + " but got " + (intent == null ? null : intent.getComponent()));
		return start(expected, intent);
	}

	protected static void idleUntil(Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** 点击后出现的提示（提示由后台线程投递到主线程） */
	protected static String nextToast(Runnable action) throws Exception {
		final int before = org.robolectric.shadows.ShadowToast.shownToastCount();
		action.run();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return org.robolectric.shadows.ShadowToast.shownToastCount() > before;
			}
		}, 5000);
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** 点击没有 id 的按钮：在 parent 里找文字相同的按钮 */
	protected static void clickButton(Activity a, String label) {
		clickButton(a.getWindow(), label);
	}

	protected static void clickButton(android.app.Dialog d, String label) {
		clickButton(d.getWindow(), label);
	}

	private static void clickButton(android.view.Window w, String label) {
		View v = findByText(w.getDecorView(), label);
		if (v == null)
			fail("no button " + label);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View findByText(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.isClickable())
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findByText(((ViewGroup) v).getChildAt(i), label);
				if (f != null)
					return f;
			}
		}
		return null;
	}
}
