/*
 * Robolectric tests that take the app from its launch screen through start-up to the main grid,
 * then into modules and the system settings screen. Each test either launches with an unlisted SIM
 * through launchWithUnlistedSim or starts the whole app with AppStart.startApp. It then checks
 * started intents through Shadows, the newest dialog through ShadowDialog, broadcasts through the
 * application shadow, and saved settings by reading them back with DatabaseHelper. The
 * CheckDataHolder singleton and the app database are shared between the app code and the test.
 * textOf flattens a dialog's views into one string so assertions can search it.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.bp.activity.BPSettingActivity;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.online_message.activity.MessageViewActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * 启动：清单里的启动页 -> 启动初始化 -> 主菜单；点菜单打开模块；系统设置保存后再显示。
 */
@RunWith(AppTestRunner.class)
public class StartTest extends ServerTest {

	@Test
	public void unlistedSimOperatorGetsSimAlert() throws Exception {
		Activity splash = launchWithUnlistedSim();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		// The text is gathered from every text view under the dialog's decor view, so the check
		// does not depend on which view holds the message.
		String text = textOf(alert.getWindow().getDecorView());
		// Passing the gathered text as the assertion message prints the actual dialog text when
		// the check fails.
		assertTrue(text, text.contains("中国移动") && text.contains("中国联通") && text.contains("中国移动SIM卡"));
		// 不做启动初始化，也不进入主菜单
		assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
		// 点"确定"后退出
		AppStart.button(alert, splash.getString(R.string.btn_ok)).performClick();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void simAlertClosedWithBackAlsoQuits() throws Exception {
		Activity splash = launchWithUnlistedSim();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		// 按返回键关掉提示，和点"确定"一样退出
		alert.onBackPressed();
		// Idling runs whatever the dismissal posted to the main looper, so the finishing state is
		// set before it is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
	}

	/** 美国运营商的SIM卡，不在 sim_operators 里：启动页弹出提示 */
	private static Activity launchWithUnlistedSim() throws Exception {
		// The launch argument is the SIM value the start-up check reads; this one falls outside
		// the allowed list.
		Activity splash = AppStart.launch("310260000000000");
		// The 500 ms sleep gives start-up work off the main thread time to post the alert, and
		// idling the main looper then runs the posted work, so getLatestDialog finds a dialog that
		// is already showing.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		return splash;
	}

	/**
	 * Collects text depth-first: a TextView (buttons and checkboxes included) yields its own text,
	 * a ViewGroup joins its children's text with a newline after each, and any other view yields
	 * "". Example: a group holding TextViews "A" and "B" gives "A\nB\n".
	 */
	private static String textOf(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
			}
		}
		return text.toString();
	}

	@Test
	public void launcherShowsMainGridWithItems() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		assertNotNull(CheckDataHolder.getInstance().getSettings());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.web_url), CheckDataHolder.getInstance().getSubtitle());
		GridView grid = (GridView) main.gridViews[0];
		assertEquals(main.getString(R.string.main_grid_item_user),
				((android.widget.TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txt_main_grid_item)).getText().toString());
		assertTrue(main.gridViews.length >= 2);
	}

	@Test
	public void gridTapOpensModuleScreen() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		// 第一页第9项：系统设置
		GridView grid = main.gridViews[0];
		// Position and id are both 8; the view passed in comes straight from the adapter because
		// the grid has no laid-out children under the test.
		grid.performItemClick(grid.getAdapter().getView(8, null, grid), 8, 8);
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(SystemSettingActivity.class.getName(), next.getComponent().getClassName());
		// 点击时发出"嘀"声
		boolean tick = false;
		// All broadcasts sent since start-up are scanned, not just the last one. The tap sound is
		// requested with action packageName + ".AddMusicQueue" and a "resId" extra naming the raw
		// sound.
		for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ((main.getPackageName() + ".AddMusicQueue").equals(sent.getAction())
					&& sent.getIntExtra("resId", 0) == R.raw.tick_01) {
				tick = true;
			}
		}
		assertTrue(tick);
	}

	@Test
	public void messagesAskedForOnOpeningAreOpenedOnlyOnce() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		Intent intent = new Intent(main, MainActivity.class);
		intent.putExtra("nextClassName", MessageViewActivity.class.getName());
		// setup() runs create, start and resume, so any forwarding done while opening has already
		// happened here.
		ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Intent next = Shadows.shadowOf(opened.get()).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), next.getComponent().getClassName());
		// 打开时启动的其他界面不算
		while (Shadows.shadowOf(opened.get()).getNextStartedActivity() != null) {
		}

		// 从消息界面返回：留在主菜单
		opened.pause().stop().restart().start().resume();
		// Draining the queue before the pause–restart–resume cycle means only activities started
		// during that cycle are seen here; none of them may be the message screen.
		for (Intent started = Shadows.shadowOf(opened.get()).getNextStartedActivity(); started != null;
				started = Shadows.shadowOf(opened.get()).getNextStartedActivity()) {
			assertTrue(!MessageViewActivity.class.getName().equals(started.getComponent().getClassName()));
		}
	}

	@Test
	public void settingsAreSavedAndShownAgain() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		Intent intent = new Intent(main, SystemSettingActivity.class);
		// The return target is passed the same way as in the other settings tests.
		intent.putExtra("returnClassName", MainActivity.class.getName());
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, intent).setup().get();
		CheckBox help = (CheckBox) settings.findViewById(R.id.chkShowCheckHelp);
		// The current state is inverted, so the test proves a real change whatever the stored
		// default is.
		boolean wanted = !help.isChecked();
		help.setChecked(wanted);
		AppStart.clickButton(settings, settings.getString(R.string.btn_ok));

		DatabaseHelper db = new DatabaseHelper(settings);
		// The flag is kept as an int: 1 when checked, 0 when not.
		assertEquals(wanted ? 1 : 0, db.loadAppConf(settings).getShowCheckHelp());
		db.close();

		// A second activity built from the same intent has to read the value back from storage,
		// because it shares no views with the first.
		SystemSettingActivity again = Robolectric.buildActivity(SystemSettingActivity.class, intent).setup().get();
		assertEquals(wanted, ((CheckBox) again.findViewById(R.id.chkShowCheckHelp)).isChecked());
	}

	@Test
	public void settingsWithoutLockForgetTheDevice() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		// 上次连接的设备
		CheckDataHolder.getInstance().getSettings().setLockDevice(1);
		CheckDataHolder.getInstance().getSettings().setBtAddress("20:13:01:15:00:01");
		Intent intent = new Intent(main, SystemSettingActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, intent).setup().get();
		assertTrue(((CheckBox) settings.findViewById(R.id.chkLockDevice)).isChecked());
		((CheckBox) settings.findViewById(R.id.chkLockDevice)).setChecked(false);
		AppStart.clickButton(settings, settings.getString(R.string.btn_ok));

		DatabaseHelper db = new DatabaseHelper(settings);
		// Each loadAppConf call reads the saved configuration; the address must come back as an
		// empty string, not null.
		assertEquals(0, db.loadAppConf(settings).getLockDevice());
		assertEquals("", db.loadAppConf(settings).getBtAddress());
		db.close();
	}

	@Test
	public void backOnMainGridAsksBeforeQuitting() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		// onKeyDown is called directly with a down event for KEYCODE_BACK, which goes through the
		// activity's own key handling.
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertNotNull(ask);
		assertTrue(textOf(ask.getWindow().getDecorView()).contains(main.getString(R.string.msg_quit_confirm)));
		// "否"：留在主菜单
		AppStart.button(ask, main.getString(R.string.btn_no)).performClick();
		assertTrue(!ask.isShowing());
		assertTrue(!main.isFinishing());
	}

	@Test
	public void settingsButtonsOpenBackupRestoreAndBpSettings() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		// 一个本地用户
		UserInfo user = new UserInfo();
		user.setLoginName("13800138000");
		user.setNickName("张三");
		user.setUserType(1);
		DatabaseHelper db = new DatabaseHelper(main);
		// One saved user makes the picker list exactly one row.
		db.saveUserInfo(user);
		db.close();

		Intent intent = new Intent(main, SystemSettingActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, intent).setup().get();
		AppStart.clickButton(settings, settings.getString(R.string.btn_sys_data_backup));
		assertEquals(DataBackupActivity.class.getName(),
				Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Each button is pressed on a freshly built settings screen, so getNextStartedActivity
		// only sees the intent from that one click.
		settings = Robolectric.buildActivity(SystemSettingActivity.class, intent).setup().get();
		AppStart.clickButton(settings, settings.getString(R.string.btn_sys_data_restore));
		assertEquals(DataRestoreStep1Activity.class.getName(),
				Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// 血压设置：列出用户，选中后打开该用户的血压设置
		settings = Robolectric.buildActivity(SystemSettingActivity.class, intent).setup().get();
		AppStart.clickButton(settings, settings.getString(R.string.btn_sys_bp_setting));
		Dialog users = ShadowDialog.getLatestDialog();
		android.widget.ListView list = (android.widget.ListView) users.findViewById(R.id.lstPlanMoreOp);
		assertEquals(1, list.getAdapter().getCount());
		// The row shows the nickname followed by the login name in parentheses.
		assertTrue(textOf(list.getAdapter().getView(0, null, list)).contains("张三(13800138000)"));
		Shadows.shadowOf(list).performItemClick(0);
		Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
		assertEquals(BPSettingActivity.class.getName(), next.getComponent().getClassName());
		// The started screen is told it was opened from system settings and which user id to edit;
		// the id must match the one the saved UserInfo object holds.
		assertTrue(next.getBooleanExtra("systemSettingFlag", false));
		assertEquals(user.getId(), next.getIntExtra("userId", 0));
	}
}
