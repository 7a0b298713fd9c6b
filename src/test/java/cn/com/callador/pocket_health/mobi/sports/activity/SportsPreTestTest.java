package cn.com.callador.pocket_health.mobi.sports.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.widget.HealthChartView;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 运动前测试：计划主页菜单 → 运动前测试 → 安静心率（设备）、憋气测试，结果转到制定计划。
 */
@Config(shadows = { ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class })
@RunWith(AppTestRunner.class)
public class SportsPreTestTest {

	private Application app;
	private HealthDevice device;

	@Before
	public void startUp() throws Exception {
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
		db.saveUserInfo(user);
		db.close();
	}

	@After
	public void tearDown() {
		if (device != null) {
			device.stop();
		}
		BluetoothCommThread channel = BluetoothCommThread.getInstance();
		channel.setRunning(false);
		channel.close();
		try {
			channel.join(3000);
		} catch (InterruptedException e) {
		}
	}

	private SportsGuideHelpActivity openSportsGuide() throws Exception {
		Activity mainMenu = AppStart.startApp();
		List<View> pages = new ArrayList<View>();
		findViews(mainMenu.getWindow().getDecorView(), ScrollLayout.class, pages);
		ScrollLayout scroll = (ScrollLayout) pages.get(0);
		for (int p = 0; p < scroll.getChildCount(); p++) {
			List<View> grids = new ArrayList<View>();
			findViews(scroll.getChildAt(p), GridView.class, grids);
			GridView grid = (GridView) grids.get(0);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				Object item = grid.getAdapter().getItem(i);
				if (item instanceof int[] && ((int[]) item)[1] == R.string.main_grid_item_sports_guide) {
					scroll.scrollToPage(p);
					shadowOf(Looper.getMainLooper()).idle();
					grid.performItemClick(null, i, i);
					return (SportsGuideHelpActivity) AppStart.next(mainMenu);
				}
			}
		}
		fail("主菜单没有运动指导");
		return null;
	}

	private static void findViews(View v, Class<?> type, List<View> found) {
		if (type.isInstance(v)) {
			found.add(v);
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				findViews(((android.view.ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	private static void waitFor(Callable<Boolean> done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("等待超时");
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("没有打开 " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 主网格 → 帮助 → 选用户 → 计划主页 */
	private SportsGuideMainActivity openDashboard() throws Exception {
		SportsGuideHelpActivity help = openSportsGuide();
		help.findViewById(R.id.btnHelpBegin).performClick();
		SportsGuideSelectUserActivity select = next(SportsGuideSelectUserActivity.class);
		ListView users = (ListView) select.findViewById(R.id.lstUser);
		shadowOf(users).populateItems();
		shadowOf(users).performItemClick(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		}, 5000);
		final SportsGuideMainActivity main = next(SportsGuideMainActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((FrameLayout) main.findViewById(R.id.vw_sports_guide_plan_frame)).getChildAt(0).getVisibility() == View.GONE;
			}
		}, 5000);
		return main;
	}

	/** 计划菜单里按位置选一项（没有计划时是：新建计划、运动前测试） */
	private static void pickMenu(SportsGuideMainActivity main, int index) {
		main.btnPlanMore_onClick(null);
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp);
		shadowOf(menu).populateItems();
		shadowOf(menu).performItemClick(index);
	}

	private SportsGuidePreTestActivity openPreTests() throws Exception {
		pickMenu(openDashboard(), 1);
		return next(SportsGuidePreTestActivity.class);
	}

	private static void pickTest(SportsGuidePreTestActivity preTest, int index) {
		ListView tests = (ListView) preTest.findViewById(R.id.lstPreTest);
		shadowOf(tests).populateItems();
		shadowOf(tests).performItemClick(index);
	}

	/** 心率页的波形区显示出来（系统建好绘图面），等设备测出心率后再测满 10 秒 */
	private static void measureHeartRate(Activity check) throws Exception {
		HealthChartView chart = (HealthChartView) check.findViewById(R.id.chartView);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow
				.extract(chart.getWaveFormView())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		final View ok = check.findViewById(R.id.btnHeartRateOK);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ok.getVisibility() == View.VISIBLE;
			}
		}, 30000);
		final long shown = System.currentTimeMillis();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() - shown > 10500;
			}
		}, 12000);
	}

	/** 安静心率：设备测得心率，测满 10 秒后看报告；"重测"重新打开测量页从头再测，再转到有氧计划 */
	@Test
	public void restingHeartRateIsMeasuredRetestedAndLeadsToAPlan() throws Exception {
		// 设备一直连着，两次测量都读它的数据
		device = HealthDevice.install().heartRate(72).spo2(97).seconds(80);
		SportsGuidePreTestActivity preTest = openPreTests();
		pickTest(preTest, 0);
		Intent testIntent = shadowOf(app).peekNextStartedActivity();
		HeartRatePreTestActivity test = next(HeartRatePreTestActivity.class);
		measureHeartRate(test);
		test.btnHeartrateOK_onClick(test.findViewById(R.id.btnHeartRateOK));
		assertEquals("72", ((TextView) test.findViewById(R.id.txtHeartRate)).getText().toString());
		// 72 落在 60～80："良好"一档
		assertEquals("\t安静心率良好。", ((TextView) test.findViewById(R.id.txtRerportRemark)).getText().toString());
		assertEquals(View.VISIBLE, test.findViewById(R.id.btnNewSportsPlan).getVisibility());

		// 重测：测量页关闭，测试列表重新打开一个测量页，心率未测、报告未出
		test.findViewById(R.id.btnRetest).performClick();
		assertTrue(test.isFinishing());
		shadowOf(preTest).receiveResult(testIntent, 2, shadowOf(test).getResultIntent());
		assertEquals(4, shadowOf(preTest).peekNextStartedActivityForResult().requestCode);
		testIntent = shadowOf(app).peekNextStartedActivity();
		test = next(HeartRatePreTestActivity.class);
		assertEquals("--", ((TextView) test.findViewById(R.id.txtHeartRate)).getText().toString());
		assertEquals(View.GONE, test.findViewById(R.id.btnHeartRateOK).getVisibility());
		assertEquals(View.GONE, test.findViewById(R.id.btnRetest).getVisibility());
		measureHeartRate(test);
		test.btnHeartrateOK_onClick(test.findViewById(R.id.btnHeartRateOK));
		assertEquals("72", ((TextView) test.findViewById(R.id.txtHeartRate)).getText().toString());

		test.findViewById(R.id.btnNewSportsPlan).performClick();
		shadowOf(preTest).receiveResult(testIntent, 1, shadowOf(test).getResultIntent());
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(CreateSportsPlanActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(1, create.getIntExtra("planType", 0));
	}

	/** 憋气测试：开始计时、停下，按年龄评出"差"并建议制定计划 */
	@Test
	public void shortOfBreathStopwatchGradesTheHeldSeconds() throws Exception {
		SportsGuidePreTestActivity preTest = openPreTests();
		pickTest(preTest, 2);
		final ShortOfBreathTestActivity test = next(ShortOfBreathTestActivity.class);
		assertEquals("00:00.0", ((TextView) test.findViewById(R.id.txtShortOfBreathTimmer)).getText().toString());
		test.findViewById(R.id.btnStart).performClick();
		final TextView timer = (TextView) test.findViewById(R.id.txtShortOfBreathTimmer);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return timer.getText().toString().compareTo("00:01.2") >= 0;
			}
		}, 5000);
		test.findViewById(R.id.btnStop).performClick();
		assertEquals(View.VISIBLE, test.findViewById(R.id.btnStart).getVisibility());
		// 47 岁的下限约 28 秒，一秒多算"差"
		assertEquals("憋气时间短，心肺功能较弱，建议有氧运动。", ((TextView) test.findViewById(R.id.txtRemark)).getText().toString());
	}

	/** 小运动量测试：安静心率 → 原地踏步 3 分钟 → 按年龄休息 4 分钟 → 再测心率，没有升高评为"恢复快"，转到有氧计划 */
	@Test
	public void smallAmountExerciseGradesTheHeartRateAfterRest() throws Exception {
		// 设备一直连着，两次测量都读它的数据
		device = HealthDevice.install().heartRate(68).spo2(97).seconds(80);
		SportsGuidePreTestActivity preTest = openPreTests();
		pickTest(preTest, 3);
		Intent testIntent = shadowOf(app).peekNextStartedActivity();
		final SmallAmountExerciseActivity test = next(SmallAmountExerciseActivity.class);
		List<View> buttons = new ArrayList<View>();
		findViews(test.findViewById(R.id.vw_begin_test), android.widget.Button.class, buttons);
		buttons.get(0).performClick();
		// "先测安静心率" → 确定
		confirm();
		Intent checkIntent = shadowOf(app).peekNextStartedActivity();
		SportsHeartRateCheckActivity check = next(SportsHeartRateCheckActivity.class);
		measureHeartRate(check);
		check.btnHeartrateOK_onClick(check.findViewById(R.id.btnHeartRateOK));
		assertTrue(check.isFinishing());
		shadowOf(test).receiveResult(checkIntent, 1, shadowOf(check).getResultIntent());
		assertEquals("68", ((TextView) test.findViewById(R.id.txtOriHeartRate)).getText().toString());

		// "开始原地踏步" → 确定，倒计时从 3 分钟走
		confirm();
		final TextView timer = (TextView) test.findViewById(R.id.txtTimmer);
		waitForText(timer, "02:58");
		assertEquals(View.VISIBLE, test.findViewById(R.id.vw_sports_time_title).getVisibility());
		// 跳过余下的踏步时间：倒计时走到 0，提示按年龄休息（1980 年生，47 岁，4 分钟）
		test.timer.setRemainingSeconds(1);
		assertEquals("请休息4分钟。", waitForDialog(test));
		confirm();
		waitForText(timer, "04:00");
		assertEquals(View.VISIBLE, test.findViewById(R.id.vw_rest_time_title).getVisibility());
		assertEquals(View.GONE, test.findViewById(R.id.vw_sports_time_title).getVisibility());

		// 休息结束 → 再测心率
		test.timer.setRemainingSeconds(1);
		assertEquals("休息结束，请测量心率。", waitForDialog(test));
		confirm();
		checkIntent = shadowOf(app).peekNextStartedActivity();
		check = next(SportsHeartRateCheckActivity.class);
		measureHeartRate(check);
		check.btnHeartrateOK_onClick(check.findViewById(R.id.btnHeartRateOK));
		shadowOf(test).receiveResult(checkIntent, 1, shadowOf(check).getResultIntent());
		assertEquals("68", ((TextView) test.findViewById(R.id.txtRestoreHeartRate)).getText().toString());
		assertEquals(View.VISIBLE, test.findViewById(R.id.vw_small_test_result).getVisibility());
		assertEquals("心率恢复快，体能良好。", ((TextView) test.findViewById(R.id.txtRemark)).getText().toString());

		// "制定计划" → 有氧计划
		test.findViewById(R.id.btnNewSportsPlan).performClick();
		shadowOf(preTest).receiveResult(testIntent, 1, shadowOf(test).getResultIntent());
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(CreateSportsPlanActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(1, create.getIntExtra("planType", 0));
	}

	private static void waitForText(final TextView view, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		}, 5000);
	}

	/** 等提示框弹出，返回它的文字 */
	private static String waitForDialog(final SmallAmountExerciseActivity test) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return test.currentDialog != null && test.currentDialog.isShowing();
			}
		}, 5000);
		List<View> texts = new ArrayList<View>();
		findViews(test.currentDialog.getWindow().getDecorView(), TextView.class, texts);
		// 标题、文字、按钮：取按钮前的那段文字
		String message = null;
		for (View text : texts) {
			if (!(text instanceof android.widget.Button)) {
				message = ((TextView) text).getText().toString();
			}
		}
		return message;
	}

	/** 点提示框的"确定" */
	private static void confirm() {
		firstButton(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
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

	/** 新建计划：周一改成另一项运动，每日时长改为 20～40 分钟，回到新建计划页显示出来 */
	@Test
	public void newPlanTakesTheWeekArrangementAndDailyMinutes() throws Exception {
		pickMenu(openDashboard(), 0);
		final CreateSportsPlanActivity create = next(CreateSportsPlanActivity.class);
		final TextView arrange = (TextView) create.findViewById(R.id.txtSportsArrange);
		shadowOf(Looper.getMainLooper()).idle();

		create.btnSportsSetting_onClick(null);
		Intent arrangeIntent = shadowOf(app).peekNextStartedActivity();
		SportsArrangeActivity week = next(SportsArrangeActivity.class);
		android.view.ViewGroup monday = (android.view.ViewGroup) ((android.view.ViewGroup) week.findViewById(R.id.vw_week_sports_arrange)).getChildAt(0);
		List<View> buttons = new ArrayList<View>();
		findViews(monday, android.widget.Button.class, buttons);
		buttons.get(0).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		ListView simple = (ListView) dialog.findViewById(R.id.lstSimpleSports);
		shadowOf(simple).populateItems();
		String chosen = null;
		for (int i = 0; i < simple.getAdapter().getCount(); i++) {
			String name = ((cn.com.callador.pocket_health.mobi.sports.model.SportsSummary) simple.getAdapter().getItem(i)).getName();
			if (!name.equals(((TextView) monday.findViewById(R.id.txtSportsArrange)).getText().toString())) {
				shadowOf(simple).performItemClick(i);
				chosen = name;
				break;
			}
		}
		assertNotNull(chosen);
		dialog.findViewById(R.id.btnOK).performClick();
		assertEquals(chosen, ((TextView) monday.findViewById(R.id.txtSportsArrange)).getText().toString());
		week.btnOK_onClick(null);
		shadowOf(create).receiveResult(arrangeIntent, 1, shadowOf(week).getResultIntent());
		String ids = shadowOf(week).getResultIntent().getStringExtra("sportsIds");
		assertEquals(7, ids.split(",").length);
		assertEquals(ids, arrange.getTag().toString());
		assertTrue(arrange.getText().toString(), ("," + arrange.getText() + ",").contains("," + chosen + ","));

		create.btnMinutesSetting_onClick(null);
		Intent minutesIntent = shadowOf(app).peekNextStartedActivity();
		SportsDailyMinutesActivity minutes = next(SportsDailyMinutesActivity.class);
		((TextView) minutes.findViewById(R.id.txtSportsMinutes1)).setText("20");
		((TextView) minutes.findViewById(R.id.txtSportsMinutes2)).setText("25");
		((TextView) minutes.findViewById(R.id.txtSportsMinutes3)).setText("30");
		((TextView) minutes.findViewById(R.id.txtSportsMinutes4)).setText("40");
		minutes.btnOK_onClick(null);
		assertTrue(minutes.isFinishing());
		shadowOf(create).receiveResult(minutesIntent, 1, shadowOf(minutes).getResultIntent());
		TextView daily = (TextView) create.findViewById(R.id.txtSportsMinutes);
		assertEquals("20,25,30,40", daily.getTag().toString());
		assertTrue(daily.getText().toString(), daily.getText().toString().startsWith("20~40"));

		// 提醒铃声：从手机的闹钟铃声里选一首
		Robolectric.setupContentProvider(PhoneMediaStore.class, android.provider.MediaStore.AUTHORITY);
		create.btnSelectAlarmAudio_onClick(null);
		Intent audioIntent = shadowOf(app).peekNextStartedActivity();
		SelectAlarmAudioActivity audio = next(SelectAlarmAudioActivity.class);
		ListView tones = (ListView) audio.findViewById(R.id.lstAlarmAudio);
		shadowOf(tones).populateItems();
		assertEquals(2, tones.getAdapter().getCount());
		shadowOf(tones).performItemClick(1);
		assertEquals("Morning", ((TextView) audio.findViewById(R.id.txtSelectedAudio)).getText().toString());
		audio.btnOK_onClick(null);
		shadowOf(create).receiveResult(audioIntent, 1, shadowOf(audio).getResultIntent());
		assertEquals("Morning", ((TextView) create.findViewById(R.id.txtSportsAlarmAudio)).getText().toString());
	}

	/** 手机的媒体库：两首闹钟铃声、一首通知音 */
	public static class PhoneMediaStore extends android.content.ContentProvider {
		private static final String[][] AUDIO = { { "1", "/system/media/audio/alarms/Alarm_Beep.ogg", "Beep", "1" },
				{ "2", "/system/media/audio/alarms/Morning.ogg", "Morning", "1" },
				{ "3", "/system/media/audio/notifications/Ding.ogg", "Ding", "0" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			for (String[] row : AUDIO) {
				// 只答"is_alarm = ?"
				if (selection.startsWith("is_alarm") && row[3].equals(args[0])) {
					cursor.addRow(new Object[] { row[0], row[1], row[2] });
				}
			}
			return cursor;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
