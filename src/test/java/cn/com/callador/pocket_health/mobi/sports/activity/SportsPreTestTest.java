/*
 * Drives the sports guide's pre-exercise tests end to end under Robolectric. Each test reaches the
 * pre-test list or the plan dashboard through the base-class helpers, opens the activity that the
 * previous screen queued, clicks its controls, and relays its result back with receiveResult. It
 * then checks texts, visibilities and the next started Intent. Device-backed tests install a
 * HealthDevice in openDeviceTest, and tearDown finishes it after every test. The last test walks
 * the new-plan page through its week arrangement, daily minutes and alarm tone sub-pages, with
 * tones served by PhoneMediaStore registered as the media store provider.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.base_check.widget.HealthChartView;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 运动前测试：计划主页菜单 → 运动前测试 → 安静心率（设备）、憋气测试，结果转到制定计划。
 */
@Config(shadows = { ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class })
@RunWith(AppTestRunner.class)
public class SportsPreTestTest extends SportsTestBase {

	// Set only by openDeviceTest, so it stays null in tests that use no device.
	private HealthDevice device;

	@After
	public void tearDown() {
		// Runs after every test, including those that never installed a device and leave the field
		// null.
		DeviceCheckFixture.finish(device);
	}

	/** 设备一直连着（心率 heartRate），两次测量都读它的数据；打开运动前测试列表点第 index 项 */
	private SportsGuidePreTestActivity openDeviceTest(int heartRate, int index) throws Exception {
		// Installed before the dashboard opens, so every measurement in the test reads the same
		// heartRate; the resting test expects the 72 it passes here to appear unchanged on the
		// report.
		device = HealthDevice.install().heartRate(heartRate).spo2(97).seconds(80);
		SportsGuidePreTestActivity preTest = openPreTests();
		// pickTest only clicks; the test page's Intent stays in the application's started-activity
		// queue for the caller to peek at or open.
		pickTest(preTest, index);
		return preTest;
	}

	/** 测试页"制定计划"：结果交回测试列表，列表打开有氧计划的新建计划页 */
	private void newAerobicPlan(SportsGuidePreTestActivity preTest, Intent testIntent, Activity test) {
		test.findViewById(R.id.btnNewSportsPlan).performClick();
		// Relays the test page's result to the list with result code 1; the list answers by
		// starting the new-plan page, which the next line takes off the queue.
		shadowOf(preTest).receiveResult(testIntent, 1, shadowOf(test).getResultIntent());
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(CreateSportsPlanActivity.class.getName(), create.getComponent().getClassName());
		// Defaulting to 0 means a missing planType extra fails the check instead of passing by
		// accident.
		assertEquals(1, create.getIntExtra("planType", 0));
	}

	/**
	 * 打开心率测量页 cls。像在手机上一样，波形区的绘图面在页面显示时、设备数据到来之前建好
	 * (连接仍在时数据一到就画)。
	 */
	private static <T extends Activity> T openHeartRateCheck(Class<T> cls) {
		// Only create() runs at first, so the chart view exists but nothing is resumed yet. The
		// surface is shown before start/resume, so device data arriving after resume has somewhere
		// to draw. nextIntent both asserts the queued target and removes it from the queue.
		ActivityController<T> controller = Robolectric.buildActivity(cls, nextIntent(cls)).create();
		HealthChartView chart = (HealthChartView) controller.get().findViewById(R.id.chartView);
		DeviceCheckFixture.showSurface(chart.getWaveFormView());
		// Finishes the lifecycle in its normal order and makes the window visible.
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** 等设备测出心率后再测满 10 秒 */
	private static void measureHeartRate(Activity check) throws Exception {
		// The OK button becomes visible only once the device has produced a heart rate, so its
		// visibility serves as the "measured" signal.
		final View ok = check.findViewById(R.id.btnHeartRateOK);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ok.getVisibility() == View.VISIBLE;
			}
		}, 30000);
		// 10500 ms from the moment OK appeared gives the full 10 seconds plus half a second of
		// margin. The 12000 ms timeout leaves 1.5 s of slack before waitFor gives up.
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
		SportsGuidePreTestActivity preTest = openDeviceTest(72, 0);
		// Peek rather than get: the Intent stays queued for openHeartRateCheck to consume, and
		// this copy is kept to address receiveResult later.
		Intent testIntent = shadowOf(app).peekNextStartedActivity();
		HeartRatePreTestActivity test = openHeartRateCheck(HeartRatePreTestActivity.class);
		measureHeartRate(test);
		AppStart.press(test, R.id.btnHeartRateOK);
		assertEquals("72", ((TextView) test.findViewById(R.id.txtHeartRate)).getText().toString());
		// 72 落在 60～80："良好"一档
		assertEquals("\t安静心率良好。", ((TextView) test.findViewById(R.id.txtRerportRemark)).getText().toString());
		assertEquals(View.VISIBLE, test.findViewById(R.id.btnNewSportsPlan).getVisibility());

		// 重测：测量页关闭，测试列表重新打开一个测量页，心率未测、报告未出
		test.findViewById(R.id.btnRetest).performClick();
		// Retest closes the measuring page itself, before the list is told anything.
		assertTrue(test.isFinishing());
		// Result code 2 makes the list start the measuring page again for a result, with request
		// code 4.
		shadowOf(preTest).receiveResult(testIntent, 2, shadowOf(test).getResultIntent());
		assertEquals(4, shadowOf(preTest).peekNextStartedActivityForResult().requestCode);
		// The reopened page has its own Intent, and later results must be relayed against it.
		testIntent = shadowOf(app).peekNextStartedActivity();
		test = openHeartRateCheck(HeartRatePreTestActivity.class);
		// "--" and the hidden buttons show the new page starts from scratch instead of carrying
		// over the earlier 72.
		assertEquals("--", ((TextView) test.findViewById(R.id.txtHeartRate)).getText().toString());
		assertEquals(View.GONE, test.findViewById(R.id.btnHeartRateOK).getVisibility());
		assertEquals(View.GONE, test.findViewById(R.id.btnRetest).getVisibility());
		measureHeartRate(test);
		AppStart.press(test, R.id.btnHeartRateOK);
		assertEquals("72", ((TextView) test.findViewById(R.id.txtHeartRate)).getText().toString());

		newAerobicPlan(preTest, testIntent, test);
	}

	/** 憋气测试：开始计时、停下，按年龄评出"差"并建议制定计划 */
	@Test
	public void shortOfBreathStopwatchGradesTheHeldSeconds() throws Exception {
		// No device is installed here, so the device field stays null for tearDown.
		SportsGuidePreTestActivity preTest = openPreTests();
		pickTest(preTest, 2);
		final ShortOfBreathTestActivity test = next(ShortOfBreathTestActivity.class);
		// The stopwatch reads zero before Start is pressed.
		assertEquals("00:00.0", ((TextView) test.findViewById(R.id.txtShortOfBreathTimmer)).getText().toString());
		test.findViewById(R.id.btnStart).performClick();
		final TextView timer = (TextView) test.findViewById(R.id.txtShortOfBreathTimmer);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Plain string comparison works because the timer text is fixed-width and
				// zero-padded, so lexical order matches time order; for example, "00:01.3"
				// compares greater than "00:01.2".
				return timer.getText().toString().compareTo("00:01.2") >= 0;
			}
		}, 5000);
		test.findViewById(R.id.btnStop).performClick();
		// Start reappearing after Stop means another round can begin.
		assertEquals(View.VISIBLE, test.findViewById(R.id.btnStart).getVisibility());
		// 47 岁的下限约 28 秒，一秒多算"差"
		assertEquals("憋气时间短，心肺功能较弱，建议有氧运动。", ((TextView) test.findViewById(R.id.txtRemark)).getText().toString());
	}

	/** 小运动量测试：安静心率 → 原地踏步 3 分钟 → 按年龄休息 4 分钟 → 再测心率，没有升高评为"恢复快"，转到有氧计划 */
	@Test
	public void smallAmountExerciseGradesTheHeartRateAfterRest() throws Exception {
		// Heart rate 68 is read both before stepping and after rest, so the recovery reading shows
		// no rise.
		SportsGuidePreTestActivity preTest = openDeviceTest(68, 3);
		Intent testIntent = shadowOf(app).peekNextStartedActivity();
		final SmallAmountExerciseActivity test = next(SmallAmountExerciseActivity.class);
		List<View> buttons = new ArrayList<View>();
		// findViews stops at each Button and collects them in layout order, so index 0 is the
		// first button of the begin-test area.
		findViews(test.findViewById(R.id.vw_begin_test), android.widget.Button.class, buttons);
		buttons.get(0).performClick();
		// "先测安静心率" → 确定
		confirm();
		// The heart-rate page's Intent is kept queued for openHeartRateCheck and copied for
		// receiveResult.
		Intent checkIntent = shadowOf(app).peekNextStartedActivity();
		SportsHeartRateCheckActivity check = openHeartRateCheck(SportsHeartRateCheckActivity.class);
		measureHeartRate(check);
		AppStart.press(check, R.id.btnHeartRateOK);
		assertTrue(check.isFinishing());
		// The check page has already finished; its result is relayed with result code 1, which
		// fills in the resting rate.
		shadowOf(test).receiveResult(checkIntent, 1, shadowOf(check).getResultIntent());
		assertEquals("68", ((TextView) test.findViewById(R.id.txtOriHeartRate)).getText().toString());

		// "开始原地踏步" → 确定，倒计时从 3 分钟走
		confirm();
		final TextView timer = (TextView) test.findViewById(R.id.txtTimmer);
		// "02:58" is two seconds into the three-minute countdown, which proves the timer is
		// actually ticking.
		waitForText(timer, "02:58");
		assertEquals(View.VISIBLE, test.findViewById(R.id.vw_sports_time_title).getVisibility());
		// 跳过余下的踏步时间：倒计时走到 0，提示按年龄休息（1980 年生，47 岁，4 分钟）
		test.timer.setRemainingSeconds(1);
		assertEquals("请休息4分钟。", waitForDialog(test));
		confirm();
		// After the rest prompt is confirmed, the same timer view restarts at the rest length.
		waitForText(timer, "04:00");
		assertEquals(View.VISIBLE, test.findViewById(R.id.vw_rest_time_title).getVisibility());
		assertEquals(View.GONE, test.findViewById(R.id.vw_sports_time_title).getVisibility());

		// 休息结束 → 再测心率
		test.timer.setRemainingSeconds(1);
		assertEquals("休息结束，请测量心率。", waitForDialog(test));
		confirm();
		// The second check page is opened from a new Intent, and this copy addresses its result.
		checkIntent = shadowOf(app).peekNextStartedActivity();
		check = openHeartRateCheck(SportsHeartRateCheckActivity.class);
		measureHeartRate(check);
		AppStart.press(check, R.id.btnHeartRateOK);
		shadowOf(test).receiveResult(checkIntent, 1, shadowOf(check).getResultIntent());
		// The recovery rate equals the resting rate of 68, and the result area and remark appear.
		assertEquals("68", ((TextView) test.findViewById(R.id.txtRestoreHeartRate)).getText().toString());
		assertEquals(View.VISIBLE, test.findViewById(R.id.vw_small_test_result).getVisibility());
		assertEquals("心率恢复快，体能良好。", ((TextView) test.findViewById(R.id.txtRemark)).getText().toString());

		// "制定计划" → 有氧计划
		newAerobicPlan(preTest, testIntent, test);
	}

	// Polls until the text matches exactly, for up to 5 s, so the awaited value must be on screen
	// at some poll.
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
				// currentDialog is the activity's own field, read directly; the wait ends once it
				// exists and is showing.
				return test.currentDialog != null && test.currentDialog.isShowing();
			}
		}, 5000);
		List<View> texts = new ArrayList<View>();
		// Buttons are TextViews, so findViews collects them too, and it does not look inside a
		// matched view.
		findViews(test.currentDialog.getWindow().getDecorView(), TextView.class, texts);
		// 标题、文字、按钮：取按钮前的那段文字
		String message = null;
		// Keeps the last non-Button text. With a title, then a message, then buttons, the message
		// overwrites the title; with no plain text, the method returns null.
		for (View text : texts) {
			if (!(text instanceof android.widget.Button)) {
				message = ((TextView) text).getText().toString();
			}
		}
		return message;
	}

	/** 新建计划：周一改成另一项运动，每日时长改为 20～40 分钟，回到新建计划页显示出来 */
	@Test
	public void newPlanTakesTheWeekArrangementAndDailyMinutes() throws Exception {
		// Menu position 0 is the new-plan entry when no plan exists yet.
		pickMenu(openDashboard(), 0);
		final CreateSportsPlanActivity create = next(CreateSportsPlanActivity.class);
		final TextView arrange = (TextView) create.findViewById(R.id.txtSportsArrange);
		// Idling the main looper lets work posted while the page was created finish before its
		// rows are read.
		shadowOf(Looper.getMainLooper()).idle();

		AppStart.clickButton((View) arrange.getParent(), "设置");
		Intent arrangeIntent = shadowOf(app).peekNextStartedActivity();
		SportsArrangeActivity week = next(SportsArrangeActivity.class);
		// The first child of the week layout is Monday's row.
		android.view.ViewGroup monday = (android.view.ViewGroup) ((android.view.ViewGroup) week.findViewById(R.id.vw_week_sports_arrange)).getChildAt(0);
		List<View> buttons = new ArrayList<View>();
		findViews(monday, android.widget.Button.class, buttons);
		buttons.get(0).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		ListView simple = (ListView) dialog.findViewById(R.id.lstSimpleSports);
		shadowOf(simple).populateItems();
		String chosen = null;
		// Takes the first sport whose name differs from Monday's current one, so the change is
		// visible. If every name matches, chosen stays null, and assertNotNull then fails.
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
		AppStart.clickButton(week, "确定");
		// Relays the week page's result with result code 1, so the new-plan page fills in the
		// arrangement.
		shadowOf(create).receiveResult(arrangeIntent, 1, shadowOf(week).getResultIntent());
		String ids = shadowOf(week).getResultIntent().getStringExtra("sportsIds");
		// One id per weekday: seven comma-separated entries, which the new-plan page stores as the
		// row's tag.
		assertEquals(7, ids.split(",").length);
		assertEquals(ids, arrange.getTag().toString());
		// Wrapping both sides in commas matches whole names only, so a sport named Run would not
		// match inside Running.
		assertTrue(arrange.getText().toString(), ("," + arrange.getText() + ",").contains("," + chosen + ","));

		AppStart.clickButton((View) create.findViewById(R.id.txtSportsMinutes).getParent(), "设置");
		Intent minutesIntent = shadowOf(app).peekNextStartedActivity();
		SportsDailyMinutesActivity minutes = next(SportsDailyMinutesActivity.class);
		((TextView) minutes.findViewById(R.id.txtSportsMinutes1)).setText("20");
		((TextView) minutes.findViewById(R.id.txtSportsMinutes2)).setText("25");
		((TextView) minutes.findViewById(R.id.txtSportsMinutes3)).setText("30");
		((TextView) minutes.findViewById(R.id.txtSportsMinutes4)).setText("40");
		AppStart.clickButton(minutes, "确定");
		assertTrue(minutes.isFinishing());
		shadowOf(create).receiveResult(minutesIntent, 1, shadowOf(minutes).getResultIntent());
		TextView daily = (TextView) create.findViewById(R.id.txtSportsMinutes);
		// The tag keeps the four minutes in the order entered, while the text starts with the
		// smallest and largest, 20~40.
		assertEquals("20,25,30,40", daily.getTag().toString());
		assertTrue(daily.getText().toString(), daily.getText().toString().startsWith("20~40"));

		// 提醒铃声：从手机的闹钟铃声里选一首
		Robolectric.setupContentProvider(PhoneMediaStore.class, android.provider.MediaStore.AUTHORITY);
		AppStart.clickButton((View) create.findViewById(R.id.txtSportsAlarmAudio).getParent(), "选择");
		Intent audioIntent = shadowOf(app).peekNextStartedActivity();
		SelectAlarmAudioActivity audio = next(SelectAlarmAudioActivity.class);
		ListView tones = (ListView) audio.findViewById(R.id.lstAlarmAudio);
		shadowOf(tones).populateItems();
		// Only two of the three rows are flagged as alarms.
		assertEquals(2, tones.getAdapter().getCount());
		// Rows come back in array order, so position 1 is Morning.
		shadowOf(tones).performItemClick(1);
		assertEquals("Morning", ((TextView) audio.findViewById(R.id.txtSelectedAudio)).getText().toString());
		AppStart.clickButton(audio, "确定");
		shadowOf(create).receiveResult(audioIntent, 1, shadowOf(audio).getResultIntent());
		assertEquals("Morning", ((TextView) create.findViewById(R.id.txtSportsAlarmAudio)).getText().toString());
	}

	/** 手机的媒体库：两首闹钟铃声、一首通知音 */
	public static class PhoneMediaStore extends android.content.ContentProvider {
		/**
		 * Columns per row: id, path, title, alarm flag; query returns only the first three.
		 */
		private static final String[][] AUDIO = { { "1", "/system/media/audio/alarms/Alarm_Beep.ogg", "Beep", "1" },
				{ "2", "/system/media/audio/alarms/Morning.ogg", "Morning", "1" },
				{ "3", "/system/media/audio/notifications/Ding.ogg", "Ding", "0" } };

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// addRow needs as many values as the projection has columns, so the caller must ask
			// for exactly three columns in id, path, title order.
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
			// getType and the write methods do nothing; the tone page only reads.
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
