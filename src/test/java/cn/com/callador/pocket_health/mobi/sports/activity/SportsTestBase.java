/*
 * Shared fixture and helpers for sports-guide activity tests. Before each test, a user with a
 * birth year is saved to the app database and its id is kept in userId. Helpers then go from the
 * launched main menu through help and user selection to the plan dashboard and the pre-test list.
 * Navigation relies on Robolectric's started-activity queue: the previous screen queues an Intent,
 * and next and nextIntent take it off, assert its target class and build the activity. waitFor and
 * confirm run the main looper, so posted work finishes before assertions.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 运动指导测试的共同准备：本机一位用户，从主菜单经帮助页、选用户进入计划主页，以及各页共用的操作。
 */
public abstract class SportsTestBase {

	/**
	 * Set before every test by saveUser, so subclasses can read the started-activity queue through
	 * it.
	 */
	protected Application app;
	protected int userId;

	@Before
	public void saveUser() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// 本机登记过的一位用户（1980 年生）
		UserInfo user = new UserInfo();
		user.setLoginName("zhangsan");
		user.setNickName("张三");
		user.setLoginPassword("");
		user.setYearOfBirth(1980);
		user.setSex(0);
		user.setUserType(1);
		DatabaseHelper db = new DatabaseHelper(app);
		// The row id returned by the save is narrowed to int.
		userId = (int) db.saveUserInfo(user);
		db.close();
	}

	/** 打开程序，在主菜单翻到"运动指导"那一页点它 */
	protected static SportsGuideHelpActivity openSportsGuide() throws Exception {
		Activity mainMenu = AppStart.startApp();
		List<View> pages = new ArrayList<View>();
		// The first ScrollLayout in the window holds the menu pages, and each page holds a
		// GridView.
		findViews(mainMenu.getWindow().getDecorView(), ScrollLayout.class, pages);
		ScrollLayout scroll = (ScrollLayout) pages.get(0);
		for (int p = 0; p < scroll.getChildCount(); p++) {
			List<View> grids = new ArrayList<View>();
			findViews(scroll.getChildAt(p), GridView.class, grids);
			GridView grid = (GridView) grids.get(0);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				Object item = grid.getAdapter().getItem(i);
				// Grid items are int arrays with the label's string id at index 1.
				if (item instanceof int[] && ((int[]) item)[1] == R.string.main_grid_item_sports_guide) {
					// The page is scrolled to and the looper idled, so the click lands on the
					// current page.
					scroll.scrollToPage(p);
					shadowOf(Looper.getMainLooper()).idle();
					grid.performItemClick(null, i, i);
					return (SportsGuideHelpActivity) AppStart.next(mainMenu);
				}
			}
		}
		// fail throws, so the return below is never reached.
		fail("主菜单没有运动指导");
		return null;
	}

	/**
	 * Depth-first and in layout order; a matched view's children are not searched.
	 */
	protected static void findViews(View v, Class<?> type, List<View> found) {
		if (type.isInstance(v)) {
			found.add(v);
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				findViews(((android.view.ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** minutes 分钟前，但不早于今天零点(刚过半夜时运动记录仍算今天的) */
	protected static java.util.Date todayAgo(int minutes) {
		java.util.Calendar today = java.util.Calendar.getInstance();
		today.set(java.util.Calendar.HOUR_OF_DAY, 0);
		today.set(java.util.Calendar.MINUTE, 0);
		today.set(java.util.Calendar.SECOND, 0);
		// Clamped to midnight. For example, at 00:10 with minutes 30, now minus 30 minutes falls
		// on the previous day, so midnight is returned. The 60000L keeps the multiplication in
		// long.
		return new java.util.Date(Math.max(today.getTimeInMillis(), System.currentTimeMillis() - minutes * 60000L));
	}

	/** 等后台线程把消息发回主线程（最多 10 秒） */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		waitFor(done, 10000);
	}

	protected static void waitFor(Callable<Boolean> done, long millis) throws Exception {
		// Runs the main looper until done returns true or millis pass.
		DeviceCheckFixture.idleUntil(done, millis);
	}

	/** 点最新对话框里的第一个按钮（确定/是） */
	protected static void confirm() {
		confirm(ShadowDialog.getLatestDialog());
	}

	/** 点对话框里的第一个按钮（确定/是） */
	protected static void confirm(android.app.Dialog dialog) {
		assertNotNull("没有对话框", dialog);
		// The first button in depth-first order; a null dialog fails with the message above.
		firstButton(dialog.getWindow().getDecorView()).performClick();
		// Idling lets the click's handler and anything it posts run before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View firstButton(View v) {
		if (v instanceof android.widget.Button) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View b = firstButton(((android.view.ViewGroup) v).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** 打开上一个界面启动的下一个界面，它应是 cls */
	protected static <T extends Activity> T next(Class<T> cls) {
		// setup() carries the activity through create, start, resume and visible.
		return Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
	}

	/** 上一个界面启动下一个界面的 Intent，它应打开 cls */
	protected static Intent nextIntent(Class<?> cls) {
		// getNextStartedActivity removes the Intent, so each queued Intent can be taken only once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("没有打开 " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** 主网格 → 帮助 → 选用户 → 计划主页 */
	protected static SportsGuideMainActivity openDashboard() throws Exception {
		SportsGuideHelpActivity help = openSportsGuide();
		AppStart.press(help, R.id.btnHelpBegin);
		SportsGuideSelectUserActivity select = next(SportsGuideSelectUserActivity.class);
		ListView users = (ListView) select.findViewById(R.id.lstUser);
		shadowOf(users).populateItems();
		shadowOf(users).performItemClick(0);
		// Choosing a user starts the dashboard asynchronously; peeking waits for the Intent
		// without taking it, leaving it for next.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		final SportsGuideMainActivity main = next(SportsGuideMainActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the first child of the plan frame is hidden before handing the
				// dashboard back.
				return ((FrameLayout) main.findViewById(R.id.vw_sports_guide_plan_frame)).getChildAt(0).getVisibility() == View.GONE;
			}
		});
		return main;
	}

	/** 计划菜单里按位置选一项（没有计划时是：新建计划、运动前测试） */
	protected static void pickMenu(SportsGuideMainActivity main, int index) {
		AppStart.clickButton(main, "计划菜单");
		// The plan menu is a dialog holding this list.
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp);
		shadowOf(menu).populateItems();
		shadowOf(menu).performItemClick(index);
	}

	/** 计划主页（还没有计划）→ 计划菜单"运动前测试" */
	protected static SportsGuidePreTestActivity openPreTests() throws Exception {
		// Menu position 1 opens the pre-test list when no plan exists.
		pickMenu(openDashboard(), 1);
		return next(SportsGuidePreTestActivity.class);
	}

	/** 运动前测试列表里点第 index 项 */
	protected static void pickTest(SportsGuidePreTestActivity preTest, int index) {
		ListView tests = (ListView) preTest.findViewById(R.id.lstPreTest);
		shadowOf(tests).populateItems();
		shadowOf(tests).performItemClick(index);
	}
}
