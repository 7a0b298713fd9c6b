/*
 * Shared fixture for the report tests. Before each test it prepares the databases, loads the
 * settings into the CheckDataHolder singleton and resets its per-flow fields. It also sets the
 * export folder, saves one user and loads the check rules. Its helpers launch activities through
 * Robolectric, follow the chain of started intents, click buttons found by their text, and poll
 * the main looper for asynchronous results. openHealthGrid and openBpGrid chain these helpers from
 * a help page to a loaded grid.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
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

import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.CommonGrid;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * 统计报告测试的共同准备：启动时做的准备（参考数据库、设置、检测规则、导出目录）和一个用户
 */
public abstract class ReportTestBase {
	/**
	 * One day in milliseconds. The long literal keeps the product from overflowing int.
	 */
	protected static final long DAY = 24L * 3600 * 1000;
	/**
	 * Both fields are filled in prepareApp before each test. userId is the database id of the
	 * fixture user.
	 */
	protected Application app;
	protected int userId;

	@Before
	public void prepareApp() {
		app = RuntimeEnvironment.getApplication();
		// The databases must be prepared before DatabaseHelper opens them.
		new DatabaseFileLoader(app).initDatabases();
		DatabaseHelper db = new DatabaseHelper(app);
		CheckDataHolder holder = CheckDataHolder.getInstance();
		holder.setSettings(db.loadAppConf(app));
		// 启动时（SplashThread）设定的导出目录
		holder.setTitle(Environment.getExternalStorageDirectory().getPath() + "/ph");
		// Clears per-flow state on the singleton holder, which would otherwise carry over from an
		// earlier test in the same run.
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
		// The rules must be loaded before CheckRulesLoader.findRulesFor and findRule are used in
		// the tests.
		CheckRulesLoader.loadRules(app);
		CheckRulesLoader.loadResults(app);
	}

	/** 如同从主界面打开：带返回链 */
	protected static Intent intentFor(Class<?> page, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
		// A returnClassName supplied by the caller is kept. The main screen is added only when
		// none is given.
		if (!extras.containsKey("returnClassName"))
			extras.putString("returnClassName", "cn.com.callador.pocket_health.mobi.system.activity.MainActivity");
		intent.putExtras(extras);
		return intent;
	}

	protected static <T extends Activity> T start(Class<T> page, Intent intent) {
		// setup() takes the activity through create, start and resume. Idling then runs whatever
		// those callbacks posted to the main looper.
		T activity = Robolectric.buildActivity(page, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** 打开上一个界面启动的下一个界面 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Consumes the next started intent and fails unless it targets the expected class. That
		// intent is then used to launch the activity, so its extras reach it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			fail("expected " + expected.getSimpleName() + " but got " + (intent == null ? null : intent.getComponent()));
		return start(expected, intent);
	}

	/** 如同从主界面打开帮助页，点“开始”；返回帮助页 */
	protected static Activity clickBegin(Class<? extends Activity> helpPage) {
		Activity help = start(helpPage, intentFor(helpPage, new Bundle()));
		clickButton(help, help.getString(R.string.btn_report_begin));
		return help;
	}

	/** 帮助页点“开始”，打开第一步 firstStep */
	protected static <T extends Activity> T openFirstStep(Class<? extends Activity> helpPage, Class<T> firstStep) {
		return next(clickBegin(helpPage), firstStep);
	}

	/** 条件页里选本用户，点“确定” */
	protected void chooseUserAndOk(Activity step) {
		((ExtSpinner) step.findViewById(R.id.selUser)).selectValue("" + userId);
		clickButton(step, step.getString(R.string.btn_report_ok));
	}

	/** 健康数据：帮助页 → 条件页（本用户，最近一周）→ 生成报告，返回表格页 */
	protected ReportGridActivity openHealthGrid() throws Exception {
		final ReportStep1Activity step1 = openFirstStep(HealthReportHelpActivity.class, ReportStep1Activity.class);
		// 时段默认“最近一周”，日期已填好
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, text(step1, R.id.txtEndDate));
		chooseUserAndOk(step1);
		// Generating the report finishes later than the click, so the test polls for up to 10
		// seconds. Peeking leaves the intent for next() to consume.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(step1).peekNextStartedActivity() != null;
			}
		}, 10000);
		return next(step1, ReportGridActivity.class);
	}

	/** 血压统计：帮助页 → 选“历史记录”、本用户（最近一周）→ 表格载入完 */
	protected BPReportGridActivity openBpGrid() throws Exception {
		return openBpGrid(null, null);
	}

	/** 同上，时段“自定义”从 begin 到 end（begin 为 null 时用缺省时段） */
	protected BPReportGridActivity openBpGrid(String begin, String end) throws Exception {
		BPStatSelectUserActivity select = openFirstStep(BPReportHelpActivity.class, BPStatSelectUserActivity.class);
		// 统计方式“历史记录”：显示用户和时间
		ExtSpinner statType = (ExtSpinner) select.findViewById(R.id.selBPStatType);
		// Position 1 of the stat-type spinner is history. Idling lets the visibility change run
		// before it is asserted.
		statType.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, select.findViewById(R.id.vw_report_date_remark).getVisibility());
		((ExtSpinner) select.findViewById(R.id.selUser)).selectValue("" + userId);
		if (begin != null) {
			// 时段“自定义”，自己填日期
			((ExtSpinner) select.findViewById(R.id.selDate)).selectValue("0");
			shadowOf(Looper.getMainLooper()).idle();
			((android.widget.TextView) select.findViewById(R.id.txtBeginDate)).setText(begin);
			((android.widget.TextView) select.findViewById(R.id.txtEndDate)).setText(end);
		}
		clickButton(select, select.getString(R.string.btn_report_ok));
		final BPReportGridActivity grid = next(select, BPReportGridActivity.class);
		// The grid counts as loaded once CommonGrid exposes its list view, and the test polls for
		// up to 10 seconds.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((CommonGrid) grid.findViewById(R.id.grdBPRecord)).getListView() != null;
			}
		}, 10000);
		return grid;
	}

	protected static void idleUntil(Callable<Boolean> done, long millis) throws Exception {
		DeviceCheckFixture.idleUntil(done, millis);
	}

	/** 点击后出现的提示（提示由后台线程投递到主线程） */
	protected static String nextToast(Runnable action) throws Exception {
		// Records the toast count before the action, waits up to 5 seconds for it to rise, and
		// then returns the newest toast's text. This works even when the toast is posted after the
		// click returns.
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
		// For buttons that have no id: they are looked up by their exact label in the window's
		// view tree.
		clickButton(a.getWindow(), label);
	}

	protected static void clickButton(android.app.Dialog d, String label) {
		clickButton(d.getWindow(), label);
	}

	private static void clickButton(android.view.Window w, String label) {
		// Fails the test when no clickable view has the label. It idles after the click so the
		// click's posted work has run.
		View v = findByText(w.getDecorView(), label);
		if (v == null)
			fail("no button " + label);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search in child order that returns the first clickable TextView, Button
	 * included, whose text equals the label. A non-clickable label with the same text is skipped.
	 */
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
