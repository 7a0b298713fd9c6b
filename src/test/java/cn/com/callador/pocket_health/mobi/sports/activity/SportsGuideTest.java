/*
 * Drives the sports guide screens under Robolectric, covering plan creation and editing, free
 * exercise with the pedometer service, the BMI pre-test, weight-loss and food plans, statistics
 * charts, alarm reminders and the calendar. Private helpers build shared starting points, such as
 * a default plan, a plan with walking on every day, a weight-loss plan or a running free walk.
 * These helpers use waitFor to poll until asynchronous loading shows on screen, and only then read
 * views. Tests check outcomes both in the views and through DatabaseHelper queries. Robolectric
 * does not deliver activity results by itself, so tests peek the starting intent and hand results
 * back with receiveResult. The members openDashboard, next, nextIntent, pickMenu, pickTest,
 * openPreTests, confirm, waitFor, todayAgo, app and userId are inherited from SportsTestBase.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi.sports.widget.ChartEntry;
import cn.com.callador.pocket_health.mobi.sports.widget.SportsCalendar;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.hardware.Sensor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.hardware.SensorManager;

import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.service.PedometerService;
import cn.com.callador.pocket_health.mobi.sports.service.SportsAlarmService;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * 运动指导：从帮助页进入，选用户，在计划主页创建默认计划并看到它。
 */
@RunWith(AppTestRunner.class)
public class SportsGuideTest extends SportsTestBase {

	/** 计划主页"默认计划"：建好后计划面板显示出来 */
	private static void createDefaultPlan(SportsGuideMainActivity main) throws Exception {
		// The button is found by its label text rather than by id.
		AppStart.clickButton(main, "创建计划");
		// Waiting for child 1 ensures the plan panel has replaced the no-plan panel before any
		// caller reads the plan name or the database.
		waitForPlanPanel(main, 1);
	}

	/** 默认计划建好，今天安排为步行；返回这个计划 */
	private TrainingPlan createPlanWalkingToday(SportsGuideMainActivity main, DatabaseHelper db) throws Exception {
		createDefaultPlan(main);
		// get(0) relies on the freshly created default plan being the user's only plan.
		TrainingPlan plan = db.listSportsPlansByUser(userId).get(0);
		// Every detail row of the plan, rest days included, gets sports id 1, which the free walk
		// test shows is walking. Today is therefore always a walking day, whatever the template
		// placed there.
		db.execSql("update sports_plan_detail set sports_id=1 where plan_id=?", new String[] { "" + plan.getId() });
		return plan;
	}

	/** 等计划主页显示第 child 个面板（1 = 计划，2 = 还没有计划） */
	private static void waitForPlanPanel(SportsGuideMainActivity main, final int child) throws Exception {
		final FrameLayout planFrame = (FrameLayout) main.findViewById(R.id.vw_sports_guide_plan_frame);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the visibility of the requested child, so an index past the frame's
				// children would make getChildAt return null and the poll throw.
				return planFrame.getChildAt(child).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** 计划主页"日历" → 日历页载入完 */
	private static SportsCalendarActivity openCalendar(SportsGuideMainActivity main) throws Exception {
		// btnSportsDailyMore is the dashboard control that opens the calendar.
		AppStart.press(main, R.id.btnSportsDailyMore);
		final SportsCalendarActivity calendar = next(SportsCalendarActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// calendars stays null until the calendar pages are built, so its being non-null
				// marks the end of loading.
				return calendar.calendars != null;
			}
		});
		return calendar;
	}

	/** 日历当前一页按 700×700 排好、画出（格子在画时算出） */
	private static SportsCalendar drawCurrentPage(SportsCalendarActivity calendar) {
		SportsCalendar page = calendar.calendars[calendar.scrollPages.getCurrentPage()];
		// Cells are computed during drawing, so measure, layout and draw must run in this order
		// before getCell or touch handling is used.
		page.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, 700, 700);
		// With no window attached, the page is drawn into an offscreen 700 by 700 bitmap just to
		// trigger that computation.
		page.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(700, 700, android.graphics.Bitmap.Config.ARGB_8888)));
		return page;
	}

	@Test
	public void defaultPlanIsCreatedAndShownOnTheDashboard() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		final FrameLayout planFrame = (FrameLayout) main.findViewById(R.id.vw_sports_guide_plan_frame);
		// 还没有计划
		assertEquals(View.VISIBLE, planFrame.getChildAt(2).getVisibility());

		createDefaultPlan(main);

		DatabaseHelper db = new DatabaseHelper(app);
		List<TrainingPlan> plans = db.listSportsPlansByUser(userId);
		db.close();
		assertEquals(1, plans.size());
		// The default plan has type 1, while plans created from the weight-loss flow have type 2,
		// as the BMI tests check.
		assertEquals(1, plans.get(0).getPlanType());
		assertEquals("有氧心肺计划(入门步行)", plans.get(0).getPlanName());
		assertEquals(plans.get(0).getPlanName(), ((TextView) main.findViewById(R.id.txtPlanName)).getText().toString());
		// The percent text ends with the plan length, which is 60 days for the default plan and
		// matches the period of 60 read in the edit test.
		assertTrue(((TextView) main.findViewById(R.id.txtPlanDaysPercent)).getText().toString().endsWith("/60天"));
	}

	/** 计划主页"自由运动" → 选运动方式 free → 步行；计划数据载入后运动自动开始 */
	private static HaveSportsActivity startFreeWalk() throws Exception {
		SportsGuideMainActivity main = openDashboard();
		// 第 4 个标签是"自由运动"
		((android.view.ViewGroup) main.findViewById(R.id.vw_tab_page)).getChildAt(3).performClick();
		SelectSportsActivity select = next(SelectSportsActivity.class);
		((ExtSpinner) select.findViewById(R.id.selSportsMode)).selectValue("free");
		ListView list = (ListView) select.findViewById(R.id.lstSports);
		// populateItems makes the ListView build its rows so that performItemClick can act on a
		// position.
		shadowOf(list).populateItems();
		// 步行、跑步之后是内置的组合运动（xml/custom_sports）
		Object mixed = list.getAdapter().getItem(2);
		assertTrue(mixed instanceof SportsItem);
		assertEquals("快走慢跑交替", ((SportsItem) mixed).getName());
		// Position 0 is walking, and the session it starts is later saved with sports id 1.
		shadowOf(list).performItemClick(0);
		final HaveSportsActivity sports = next(HaveSportsActivity.class);
		// Only the first two characters are compared because the title carries more text after the
		// sport's name.
		assertEquals("步行", ((TextView) sports.findViewById(R.id.txtSportsPanelTitle)).getText().toString().substring(0, 2));

		// 计划数据载入后自动开始：启动计步服务，1.5 秒后发 PedometerStart
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The stop button becomes visible only once the session has started automatically.
				return sports.findViewById(R.id.btnStepStopTimmer).getVisibility() == View.VISIBLE;
			}
		});
		return sports;
	}

	/** 本机保存的运动记录 */
	private List<ProgressRecord> savedRecords() {
		DatabaseHelper db = new DatabaseHelper(app);
		// The range runs from the epoch to one minute ahead, so any record saved during the test
		// falls inside it.
		List<ProgressRecord> records = db.listSportsRecords(db.findUserById(userId), new Date(0), new Date(System.currentTimeMillis() + 60000));
		db.close();
		return records;
	}

	/** 运动中按返回键或主页键先问一声：取消、否则照常运动，确定才结束并保存记录 */
	@Test
	public void leavingASessionAsksFirstAndOnlyConfirmingStopsIt() throws Exception {
		final HaveSportsActivity sports = startFreeWalk();
		final View stop = sports.findViewById(R.id.btnStepStopTimmer);
		// onKeyDown is called directly, and the activity answers with a confirmation dialog held
		// in currentDialog.
		sports.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppStart.clickButton(sports.currentDialog, sports.getString(R.string.btn_cancel));
		// The Home key raises the same question, and answering no must also keep the session
		// running.
		sports.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		AppStart.clickButton(sports.currentDialog, sports.getString(R.string.btn_no));
		// Idling the main looper lets the dialog dismissal run before its state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sports.currentDialog.isShowing());
		assertEquals(View.VISIBLE, stop.getVisibility());
		// After both refusals, the stop button is still visible and nothing has been saved.
		assertEquals(0, savedRecords().size());

		sports.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Confirming ends the session, and saving then happens asynchronously.
		AppStart.clickButton(sports.currentDialog, sports.getString(R.string.btn_ok));
		// 保存后显示这次运动的结果，记录随后上传
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are needed: the record is written, and the result dialog, now
				// held in currentDialog, is showing.
				return savedRecords().size() == 1 && sports.currentDialog.isShowing();
			}
		});
		// The stop button is hidden once the session has ended.
		assertEquals(View.GONE, stop.getVisibility());
	}

	/** 自由运动：步行 → 改步长 → 计步服务数步 → 结束后保存运动记录 */
	@Test
	public void freeWalkCountsStepsAndSavesTheRecord() throws Exception {
		final HaveSportsActivity sports = startFreeWalk();
		// 计步设置：步行步长改为 0.75 米
		AppStart.press(sports, R.id.vw_pedometer_setting);
		// The settings dialog is captured from currentDialog before its fields are edited.
		android.app.Dialog setting = sports.currentDialog;
		((TextView) setting.findViewById(R.id.txtStepDistence1)).setText("0.75");
		((TextView) setting.findViewById(R.id.txtStepDistence2)).setText("0.9");
		setting.findViewById(R.id.btnOK).performClick();
		final DatabaseHelper settings = new DatabaseHelper(app);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the setting at index 1 exists, and the assertions then read index 0
				// with 0.75 and index 1 with 0.9.
				return settings.loadPedometerSetting(userId, 1) != null;
			}
		});
		assertEquals(0.75f, settings.loadPedometerSetting(userId, 0).getStepMeter(), 0.001f);
		assertEquals(0.9f, settings.loadPedometerSetting(userId, 1).getStepMeter(), 0.001f);
		settings.close();

		// 启动时主菜单也开了别的服务，找计步服务
		Intent serviceIntent;
		// Started services are queued, so this drains them until the pedometer service appears and
		// fails if the queue runs out first.
		do {
			serviceIntent = shadowOf(app).getNextStartedService();
			assertNotNull("没有启动计步服务", serviceIntent);
		} while (!PedometerService.class.getName().equals(serviceIntent.getComponent().getClassName()));
		// The service is built from the same intent the activity sent and receives a start command
		// with start id 1.
		ServiceController<PedometerService> pedometer = Robolectric.buildService(PedometerService.class, serviceIntent).create().startCommand(0, 1);
		// Sleeping 1.8 seconds covers the 1.5 second delay before PedometerStart is sent, and
		// idling the looper then delivers that message.
		Thread.sleep(1800);
		shadowOf(Looper.getMainLooper()).idle();

		// 4 秒走路，50 Hz 加速度，0.8 秒一个起伏
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// A shadow accelerometer is registered, and the events below go to whatever listeners the
		// sensor manager holds.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		long start = System.currentTimeMillis();
		// t is the real elapsed time in milliseconds, not a counter, and the 20 ms sleep gives
		// about 50 samples a second over 4 seconds.
		for (long t = 0; t < 4000; t = System.currentTimeMillis() - start) {
			// z swings from 4.8 to 14.8 around 9.8 with an 800 ms period, giving about five swings
			// in 4 seconds, while the test only demands three steps.
			float z = (float) (9.8 + 5 * Math.sin(2 * Math.PI * t / 800.0));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, z }).build());
			Thread.sleep(20);
		}
		// The extra wait and idle let pending step updates reach the activity before stepCount is
		// read.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		final int steps = sports.stepCount;
		assertTrue("应数到几步，实际 " + steps, steps >= 3);
		// The on-screen count must equal the activity's own stepCount field.
		assertEquals("" + steps, ((TextView) sports.findViewById(R.id.txtStepCount)).getText().toString());

		// Stopping saves the record asynchronously, hence the poll below.
		sports.findViewById(R.id.btnStepStopTimmer).performClick();
		final DatabaseHelper db = new DatabaseHelper(app);
		final UserInfo user = db.findUserById(userId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db.listSportsRecords(user, new Date(0), new Date(System.currentTimeMillis() + 60000)).size() == 1;
			}
		});
		ProgressRecord record = db.listSportsRecords(user, new Date(0), new Date(System.currentTimeMillis() + 60000)).get(0);
		db.close();
		// The service is destroyed only after the record has been read.
		pedometer.destroy();
		assertEquals(steps, record.getStepCount());
		// 步长 0.75 米，库里按整米存
		assertEquals(steps * 75 / 100, (int) record.getDistance());
		assertTrue(record.getCalories() > 0);
		// Sports id 1 is the walking item picked at position 0.
		assertEquals(1, record.getSportsId());
	}

	/** 修改计划：计划菜单"修改计划"载入现有计划，改名、改周期后保存，同一计划被更新并显示在主页 */
	@Test
	public void existingPlanIsEditedAndTheChangeShown() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		createDefaultPlan(main);
		DatabaseHelper db = new DatabaseHelper(app);
		long planId = db.listSportsPlansByUser(userId).get(0).getId();

		// Menu item 0 opens the plan editor.
		pickMenu(main, 0);
		// Peeking leaves the intent queued for next(), and the intent is kept so the result can
		// later be delivered to the dashboard.
		Intent editIntent = shadowOf(app).peekNextStartedActivity();
		final CreateSportsPlanActivity edit = next(CreateSportsPlanActivity.class);
		final TextView name = (TextView) edit.findViewById(R.id.txtPlanName);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The name field fills only once the existing plan has been loaded.
				return name.getText().length() > 0;
			}
		});
		assertEquals("有氧心肺计划(入门步行)", name.getText().toString());
		// The period spinner's values are day counts held as strings.
		assertEquals("60", ((ExtSpinner) edit.findViewById(R.id.selPlanPeriod)).getSelectedValue());
		name.setText("晚饭后步行");
		((ExtSpinner) edit.findViewById(R.id.selPlanPeriod)).selectValue("30");
		// 提醒时间：按它的"设置"再按确定(23:30 后建的计划，默认时间算作 0:00，即未设置)
		AppStart.press(((android.view.ViewGroup) edit.findViewById(R.id.txtSportsTime).getParent()).getChildAt(2));
		// The positive button of the latest dialog, the time picker opened just above, gives the
		// plan an explicit reminder time before saving.
		AppStart.press(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		// Saving shows a confirmation dialog, and confirming it finishes the editor.
		AppStart.clickButton(edit, "保存");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.currentDialog != null && edit.currentDialog.isShowing();
			}
		});
		confirm(edit.currentDialog);
		assertTrue(edit.isFinishing());

		List<TrainingPlan> plans = db.listSportsPlansByUser(userId);
		db.close();
		assertEquals(1, plans.size());
		// The same id proves the existing plan was updated rather than a second plan created.
		assertEquals(planId, plans.get(0).getId());
		assertEquals("晚饭后步行", plans.get(0).getPlanName());
		assertEquals(30, plans.get(0).getDays());
		// The editor's result is handed to the dashboard with the intent that started it, which
		// triggers the dashboard's reload.
		shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "晚饭后步行".equals(((TextView) main.findViewById(R.id.txtPlanName)).getText().toString());
			}
		});
		// The length shown at the end of the percent text now follows the new 30-day period.
		assertTrue(((TextView) main.findViewById(R.id.txtPlanDaysPercent)).getText().toString().endsWith("/30天"));
	}

	/** 运动前测试：体重指数 */
	@Test
	public void bmiPreTestShowsIndexAndNormalRange() throws Exception {
		// 计划菜单 → 运动前测试（没有计划时菜单是：新建计划、运动前测试）
		SportsGuidePreTestActivity preTest = openPreTests();
		// Test 1 on the pre-test page opens the BMI test.
		pickTest(preTest, 1);
		// The intent is peeked so it can be paired with the BMI page's result below.
		Intent bmiIntent = shadowOf(app).peekNextStartedActivity();
		BMITestActivity bmi = next(BMITestActivity.class);
		((TextView) bmi.findViewById(R.id.txtUserHeight)).setText("170");
		((TextView) bmi.findViewById(R.id.txtUserWeight)).setText("65");
		// The result shows 22 because 65 / 1.7² = 22.49, which truncates to 22.
		AppStart.clickButton(bmi, "计算");

		// 65 / 1.7² = 22.49，取整 22，属于"标准"
		assertEquals("22", ((TextView) bmi.findViewById(R.id.txtBMIValue)).getText().toString());
		assertEquals("标准", ((TextView) bmi.findViewById(R.id.txtBMIResult)).getText().toString());
		// The bottom panel with the plan button appears only after a calculation.
		assertEquals(View.VISIBLE, bmi.findViewById(R.id.vw_bmi_test_bottom).getVisibility());

		// "制定计划"把身高体重带到减重计划页
		AppStart.press(bmi, R.id.btnNewSportsPlan);
		// The BMI page's result, with code 1, is passed by hand to the pre-test page, which then
		// starts the weight-loss plan screen.
		shadowOf(preTest).receiveResult(bmiIntent, 1, shadowOf(bmi).getResultIntent());
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(CreateBMIPlanActivity.class.getName(), create.getComponent().getClassName());
		// Plan type 2 is the weight-loss type, and the entered height and weight travel as float
		// extras.
		assertEquals(2, create.getIntExtra("planType", 0));
		assertEquals(65f, create.getFloatExtra("weight", 0), 0.01f);
		assertEquals(170f, create.getFloatExtra("height", 0), 0.01f);
	}
	/** 减重计划：计划主页的"减重"标签 → 快速制定（身高体重目标）→ 计划显示每日饮食与运动热量 */
	private SportsGuideMainActivity createBmiPlan() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		((android.view.ViewGroup) main.findViewById(R.id.vw_tab_page)).getChildAt(1).performClick();
		// After the weight-loss tab is chosen, the frame shows its no-plan child, since no plan of
		// that kind exists yet.
		waitForPlanPanel(main, 2);
		AppStart.clickButton(main, "创建计划");
		// The intent is peeked so the quick-create page's result can be returned to the dashboard.
		Intent fastIntent = shadowOf(app).peekNextStartedActivity();
		CreateBMIPlanFastActivity fast = next(CreateBMIPlanFastActivity.class);
		// Idling runs pending main-thread work on the new page before its fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) fast.findViewById(R.id.txtUserHeight)).setText("170");
		((TextView) fast.findViewById(R.id.txtCurrentWeight)).setText("80");
		((TextView) fast.findViewById(R.id.txtGoalWeight)).setText("78");
		AppStart.clickButton(fast, "创建计划");
		// Creating the plan finishes the page synchronously, so isFinishing is already true.
		assertTrue(fast.isFinishing());
		// The dashboard reloads only after receiving the page's result.
		shadowOf(main).receiveResult(fastIntent, Activity.RESULT_OK, shadowOf(fast).getResultIntent());
		waitForPlanPanel(main, 1);
		return main;
	}

	@Test
	public void bmiPlanIsCreatedFromHeightAndGoalWeight() throws Exception {
		SportsGuideMainActivity main = createBmiPlan();
		DatabaseHelper db = new DatabaseHelper(app);
		TrainingPlan plan = db.listSportsPlansByUser(userId).get(0);
		db.close();
		assertEquals(2, plan.getPlanType());
		assertEquals(80f, plan.getCurrentWeight(), 0.01f);
		assertEquals(78f, plan.getGoalWeight(), 0.01f);
		// The daily calorie targets are derived from the height and weights, and only their being
		// positive is fixed here.
		assertTrue(plan.getDailyEatCalories() > 0);
		assertTrue(plan.getDailySportsCalories() > 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.vw_bmi_plan_detail_panel).getVisibility());
		assertTrue(((TextView) main.findViewById(R.id.txtTodayEatCalories)).getText().toString().endsWith("千卡"));
	}

	/** 食物热量：按减重计划的每日饮食热量自动配一份食谱，存成食谱后删除 */
	@Test
	public void foodPlanIsGeneratedForTheCalorieTarget() throws Exception {
		SportsGuideMainActivity main = createBmiPlan();
		DatabaseHelper db = new DatabaseHelper(app);
		// The target is read from the saved plan before the food page opens.
		float target = db.listSportsPlansByUser(userId).get(0).getDailyEatCalories();
		db.close();
		AppStart.clickButton(main, "食物热量");
		final FoodCalorieActivity food = next(FoodCalorieActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The welcome dialog is created asynchronously, so the test waits until it is
				// showing.
				return food.foodPlanDialog != null && food.foodPlanDialog.isShowing();
			}
		});
		// 欢迎对话框：缺省"自动生成食谱"
		food.foodPlanDialog.findViewById(R.id.btnOK).performClick();
		ListView selected = (ListView) food.findViewById(R.id.lstSelectedFood);
		assertTrue(selected.getAdapter().getCount() > 0);
		// The total is parsed as a float from the view text.
		float total = Float.parseFloat(((TextView) food.findViewById(R.id.txtTotalCalories)).getText().toString());
		// The tolerance is 5 percent of the target, so a target of 1600 accepts totals from 1520
		// to 1680.
		assertEquals(target, total, target * 0.05f);

		// 存成食谱"午餐"，再从菜单删掉
		confirm(food.currentDialog);
		AppStart.clickButton(food, "保存食谱");
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtFoodPlanName)).setText("午餐");
		AppStart.clickButton(ShadowDialog.getLatestDialog(), "保存");
		// The plan id comes from the food page's own intent extra, with 0 as the default.
		final long planId = food.getIntent().getLongExtra("sports_plan_id", 0);
		final DatabaseHelper db2 = new DatabaseHelper(app);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db2.listFoodPlans(planId, userId).size() == 1;
			}
		});
		// Food plans come back as maps keyed by column name.
		assertEquals("午餐", db2.listFoodPlans(planId, userId).get(0).get("planName"));
		// Deletion is done through the options menu item, and the poll below waits for the rows to
		// go.
		shadowOf(food).clickMenuItem(R.id.menu_delete_food_plan);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db2.listFoodPlans(planId, userId).isEmpty();
			}
		});
		db2.close();
	}
	/** 统计：计划统计页带出当前计划，运动曲线按设置里选的数据（步数）画 */
	@Test
	public void statisticsShowThePlanAndChartTheChosenData() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		createDefaultPlan(main);
		// 今天的一次步行，按运动页保存的样子存
		DatabaseHelper db = new DatabaseHelper(app);
		ProgressRecord walk = new ProgressRecord();
		walk.setUserId(userId);
		// The walk runs from todayAgo(20) to now, so it is stored as today's record.
		walk.setBeginTime(todayAgo(20));
		walk.setEndTime(new Date());
		walk.setStepCount(1800);
		walk.setDistance(1080);
		walk.setCalories(60);
		walk.setSportsId(1);
		db.saveSportsRecord(walk);
		db.close();

		SportsGuideChartStep1 stat = openStatistics(main);
		// 计划被载入，统计摘要显示
		assertNotNull(stat.plan);
		// The summary panel shows once the current plan has been loaded into stat.plan.
		assertEquals(View.VISIBLE, stat.findViewById(R.id.vw_sports_guide_stat1_summary).getVisibility());

		// The chart is opened expecting one day of data, for today's walk.
		SportsGuideLineChartActivity chart = openLineChart(stat, 1);
		assertEquals(1, chart.chartSeriesA.size());

		AppStart.clickButton(chart, "设置");
		android.app.Dialog dlg = ShadowDialog.getLatestDialog();
		// 数据项的值是类型号，显示的是名称
		ExtSpinner data = (ExtSpinner) dlg.findViewById(R.id.selChartData);
		// Spinner values are type codes held as strings, and 5 is shown as the step count.
		data.selectValue("5");
		assertEquals("步数", data.getSelectedEntry());
		dlg.findViewById(R.id.btnOK).performClick();
		// The chart's data type follows the value chosen in the settings dialog.
		assertEquals(5, chart.lineChart.getDataType());
	}
	/** 统计页：载入后计划下拉框才填好 */
	private static SportsGuideChartStep1 openStatistics(SportsGuideMainActivity main) throws Exception {
		AppStart.clickButton(main, "统计");
		final SportsGuideChartStep1 stat = next(SportsGuideChartStep1.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// An empty selected value means the plan list has not loaded yet.
				return !((ExtSpinner) stat.findViewById(R.id.selSportsPlan)).getSelectedValue().isEmpty();
			}
		});
		return stat;
	}

	/** 查看曲线：数据交给曲线（days 天）后才能设置 */
	private static SportsGuideLineChartActivity openLineChart(SportsGuideChartStep1 stat, final int days) throws Exception {
		AppStart.clickButton(stat, "查看曲线");
		final SportsGuideLineChartActivity chart = next(SportsGuideLineChartActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The chart's day count matches days only after the activity has passed its data
				// on.
				return chart.lineChart.getDayCount() == days;
			}
		});
		return chart;
	}

	/** 统计曲线：减重计划只登记了体重、没有运动，热量曲线报"运动记录不足5天" */
	@Test
	public void calorieChartOfWeightOnlyDaysSaysTooFewSportsRecords() throws Exception {
		final SportsGuideMainActivity main = createBmiPlan();
		DatabaseHelper db = new DatabaseHelper(app);
		long planId = db.listSportsPlansByUser(userId).get(0).getId();
		// 计划 6 天前开始，这 5 天每天早上登记了体重
		db.execSql("update sports_plan set begin_date=? where _id=?", new Object[] { DatabaseHelper.dateToSeconds(new Date(System.currentTimeMillis() - 6 * 86400000L)), planId });
		// The loop saves weights of 80, 79.8, 79.6, 79.4 and 79.2 for today and the four days
		// before.
		for (int i = 0; i < 5; i++) {
			UserSyncInfo weight = new cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo();
			weight.setUserId(userId);
			weight.setHeight(170);
			weight.setWeight(80 - i * 0.2f);
			weight.setCheckDate(new Date(System.currentTimeMillis() - i * 86400000L));
			db.saveUserHeightWeight(weight);
		}
		db.close();

		SportsGuideChartStep1 stat = openStatistics(main);
		// The five weigh-in days give a chart with five days.
		SportsGuideLineChartActivity chart = openLineChart(stat, 5);
		// The chart opens with data type 1, and with no sports records the report panel shows the
		// no-records message.
		assertEquals(1, chart.lineChart.getDataType());
		assertEquals(View.VISIBLE, chart.findViewById(R.id.vw_sports_report_bottom).getVisibility());
		assertEquals(chart.getString(R.string.msg_sports_chart_no_records), ((TextView) chart.findViewById(R.id.txtSportsReport)).getText().toString());
	}
	/** 提醒：计划开了提醒，提醒服务为今天的运动定好闹钟；闹钟到点弹出提醒页，点开始运动经启动页进入今天的运动 */
	@Test
	public void planAlarmIsSetAndOpensTheReminder() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		DatabaseHelper db = new DatabaseHelper(app);
		// 今天安排步行（计划模板里也有休息日，休息日不提醒）
		final TrainingPlan plan = createPlanWalkingToday(main, db);
		// The default plan has its alarm switched on.
		assertEquals(1, plan.getUseAlarm());
		db.close();

		Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Robolectric's media player needs registered info for the default alarm tone, given here
		// as 1000 ms long, or preparing it fails.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarmTone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Creating the service makes it schedule alarms.
		ServiceController<SportsAlarmService> service = Robolectric.buildService(SportsAlarmService.class).create();
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Other alarms can be scheduled as well, so the loop below picks the plan's alarm
				// by its planId extra.
				return alarms.getScheduledAlarms().size() >= 2;
			}
		});
		PendingIntent planAlarm = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("planId", 0) == plan.getId()) {
				planAlarm = alarm.operation;
				// 提醒时间是计划的提醒时刻（分钟数）
				Date at = new Date(alarm.getTriggerAtMs());
				// The alarm time is stored as minutes since midnight, so a trigger at 19:30 must
				// equal 19 × 60 + 30 = 1170.
				assertEquals(plan.getAlarmTime(), at.getHours() * 60 + at.getMinutes());
			}
		}
		assertNotNull("计划的闹钟没有定", planAlarm);

		// Sending the pending intent stands in for the alarm going off.
		planAlarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		final SportsAlarmActivity reminder = next(SportsAlarmActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The user name appears once the reminder page has loaded its data.
				return ((TextView) reminder.findViewById(R.id.txtSportsUser)).getText().length() > 0;
			}
		});
		assertEquals("张三", ((TextView) reminder.findViewById(R.id.txtSportsUser)).getText().toString());
		assertTrue(((TextView) reminder.findViewById(R.id.txtAlarmInfo)).getText().toString().startsWith("步行("));

		// "开始运动"经启动页回到计划主页，主页直接开始今天的运动
		AppStart.clickButton(reminder, "开始运动");
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals("cn.com.callador.pocket_health.mobi.system.activity.SplashActivity", splash.getComponent().getClassName());
		assertTrue(splash.getBooleanExtra("sports_plan", false));
		assertEquals(plan.getId(), splash.getLongExtra("planId", 0));
		// The splash activity is built by reflection from the intent's class name, and setup runs
		// it through resume before AppStart.next follows it to the dashboard.
		Activity start = Robolectric.buildActivity(Class.forName(splash.getComponent().getClassName()).asSubclass(Activity.class), splash).setup().get();
		final SportsGuideMainActivity dashboard = (SportsGuideMainActivity) AppStart.next(start);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking keeps the intent queued so it can be read after the wait.
				Intent started = shadowOf(dashboard).peekNextStartedActivity();
				return started != null && HaveSportsActivity.class.getName().equals(started.getComponent().getClassName());
			}
		});
		Intent exercise = shadowOf(dashboard).getNextStartedActivity();
		// The exercise starts in plan mode for the same plan.
		assertEquals("plan", exercise.getStringExtra("sportsMode"));
		assertEquals(plan.getId(), exercise.getLongExtra("planId", 0));
		// The service is destroyed so its alarms do not reach later tests.
		service.destroy();
	}
	/** 提醒：云端数据模式下闹钟到点而服务器答不上，服务不停在那里等，30 秒后再试；那时回到本机数据，就弹出提醒页 */
	@Test
	public void planAlarmTheServerCannotAnswerIsTriedAgainLater() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		DatabaseHelper db = new DatabaseHelper(app);
		final TrainingPlan plan = createPlanWalkingToday(main, db);
		// The first detail's id goes into the message alongside the plan id.
		long detailId = db.listSportsPlanDetails(null, plan.getId()).get(0).getId();
		db.close();
		ServiceController<SportsAlarmService> controller = Robolectric.buildService(SportsAlarmService.class).create();
		final SportsAlarmService service = controller.get();
		// 云端数据模式（数据备份的注册新用户页开着时即是），服务器上没有运动计划的接口
		CheckDataHolder.getInstance().setAge(1);
		// 闹钟消息，同 AlarmReceiver 所发；放在另一线程上处理，服务若一直等下去，测试照样结束
		final Message alarm = Message.obtain();
		alarm.what = 1;
		alarm.getData().putLong("planId", plan.getId());
		alarm.getData().putLong("detailId", detailId);
		// handleMessage runs on a daemon thread, so a hang cannot keep the JVM alive.
		Thread fired = new Thread(() -> service.handleMessage(alarm));
		fired.setDaemon(true);
		fired.start();
		// After up to 10 seconds of waiting, a thread still alive means the handler got stuck
		// retrying.
		fired.join(10000);
		assertFalse("闹钟处理停在重试里", fired.isAlive());
		// Nothing may be started while the server cannot answer.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Setting the value back to 0 returns to local data before the retry runs.
		CheckDataHolder.getInstance().setAge(0);
		// Advancing the main looper by 30 seconds runs the scheduled retry, which now reads local
		// data.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// The reminder page must be started for the same plan.
		assertEquals(plan.getId(), nextIntent(SportsAlarmActivity.class).getLongExtra("planId", 0));
		controller.destroy();
	}
	/** 日历：今天的计划格子显示安排的运动和今天已完成的有氧时间 */
	@Test
	public void calendarShowsTodaysTaskAndWhatWasDone() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		DatabaseHelper db = new DatabaseHelper(app);
		TrainingPlan plan = createPlanWalkingToday(main, db);
		// 今天做了 40 分钟有氧步行
		ProgressRecord walk = new ProgressRecord();
		walk.setUserId(userId);
		walk.setBeginTime(todayAgo(40));
		walk.setEndTime(new Date());
		// The oxygen sports time is in seconds, so 40 × 60 = 2400.
		walk.setOxygenSportsTime(40 * 60);
		walk.setSportsId(1);
		db.saveSportsRecord(walk);
		db.close();

		SportsCalendarActivity calendar = openCalendar(main);
		// 计划 60 天，至少跨两个月
		assertTrue(calendar.calendars.length >= 2);
		SportsCalendar page = drawCurrentPage(calendar);
		ChartEntry today = null;
		// A month page has 42 cells, six weeks of seven days.
		for (int i = 0; i < 42; i++) {
			ChartEntry cell = page.getCell(i);
			if (cell != null && cell.getRecord() != null
					&& DateTimeUtil.diffDateKeys(cell.getDate(), new Date()) == 0) {
				today = cell;
			}
		}
		assertNotNull("今天不在计划里", today);
		assertTrue(today.getLabel(), today.getLabel().startsWith("进度1/60天：步行 "));
		// Forty minutes done on a walking day counts as 100 percent of that day's task.
		assertTrue(today.getLabel(), today.getLabel().endsWith("（100%）"));
		// 1 = 完成
		assertEquals(1, today.getValue());
	}
	/** 日历：宽度不是 7 的整数倍时，点最右一列最后一格，显示的是这一格的日子 */
	@Test
	public void calendarTapInTheRightmostColumnShowsThatDay() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		createDefaultPlan(main);
		SportsCalendarActivity calendar = openCalendar(main);
		SportsCalendar page = calendar.calendars[calendar.scrollPages.getCurrentPage()];
		// 704 / 7 is about 100.6 pixels per column, so x 702 lies in the last pixels of the row
		// and y 703 in the last row; the tap must select cell 41, the last of the 42.
		page.measure(View.MeasureSpec.makeMeasureSpec(704, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(704, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, 704, 704);
		page.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(704, 704, android.graphics.Bitmap.Config.ARGB_8888)));
		// A down and an up event at the same point make a tap.
		page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 702, 703, 0));
		page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 702, 703, 0));
		assertEquals(41, page.getSelectedCell());
		// The expected text prefixes a two-digit year to the app's short date format resource.
		String date = new java.text.SimpleDateFormat("yy" + calendar.getString(R.string.report_list_date_short_format2)).format(page.getCell(41).getDate());
		assertEquals(date, ((TextView) calendar.findViewById(R.id.txtSelectedDate)).getText().toString());
	}
	/** 计划主页：关提醒、登记体重、删除计划 */
	@Test
	public void dashboardSwitchesAlarmSavesWeightAndDeletesThePlan() throws Exception {
		final SportsGuideMainActivity main = createBmiPlan();
		final DatabaseHelper db = new DatabaseHelper(app);
		final long planId = db.listSportsPlansByUser(userId).get(0).getId();

		// 默认计划开着提醒，点一下关掉
		AppStart.clickButton(main, "提醒");
		// Toggling is handled on the main looper, and idling it writes the alarm flag of 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.findSportsPlanById(planId).getUseAlarm());
		// The dialog shown after the toggle is confirmed to close it.
		confirm(main.currentDialog);

		// 菜单（减重计划）：修改计划、删除计划、登记体重、运动前测试
		android.app.Dialog weigh = openWeighIn(main);
		// 身高体重取自建计划时记下的
		assertEquals("170", ((TextView) weigh.findViewById(R.id.txtUserHeight)).getText().toString());
		((TextView) weigh.findViewById(R.id.txtUserWeight)).setText("79");
		weigh.findViewById(R.id.btnOK).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Comparing with 79f is exact because 79 is representable as a float.
				return db.loadLatestUserHeightWeight(userId).getWeight() == 79f;
			}
		});

		// Menu item 1 deletes the plan, and the first confirm answers the delete question.
		pickMenu(main, 1);
		confirm(main.currentDialog);
		// "计划已删除" → 确定后重新载入
		confirm(main.currentDialog);
		// After the reload, the no-plan panel is shown again.
		waitForPlanPanel(main, 2);
		assertEquals(0, db.listSportsPlansByUser(userId).size());
		db.close();
	}
	/** 菜单第三项“登记体重”，等体重对话框出来 */
	private static android.app.Dialog openWeighIn(final SportsGuideMainActivity main) throws Exception {
		// Menu item 2 opens the weigh-in dialog.
		pickMenu(main, 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The weight field check makes sure currentDialog is the weigh-in dialog and not
				// an earlier one.
				return main.currentDialog != null && main.currentDialog.isShowing()
						&& main.currentDialog.findViewById(R.id.txtUserWeight) != null;
			}
		});
		return main.currentDialog;
	}

	/** 登记体重：体重只填一个小数点，提示输入有误，对话框留着 */
	@Test
	public void weighInWithALoneDecimalPointAsksAgain() throws Exception {
		final SportsGuideMainActivity main = createBmiPlan();
		// 菜单（减重计划）：修改计划、删除计划、登记体重、运动前测试
		android.app.Dialog weigh = openWeighIn(main);
		((TextView) weigh.findViewById(R.id.txtUserWeight)).setText(".");
		// The toast count is recorded first, so the wait below returns the toast raised by this
		// press.
		int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
		AppStart.press(weigh.findViewById(R.id.btnOK));
		assertEquals("体重输入有误", AppStart.waitForToast(toasts));
		// The dialog stays open so the weight can be entered again.
		assertTrue(weigh.isShowing());
	}
	/** 选运动：先清空分钟数再改按热量运动，照样开始，目标热量带到运动页 */
	@Test
	public void calorieGoalSportsStartsWithTheMinutesLeftEmpty() throws Exception {
		SportsGuideMainActivity main = openDashboard();
		// 第 4 个标签是"自由运动"
		((android.view.ViewGroup) main.findViewById(R.id.vw_tab_page)).getChildAt(3).performClick();
		SelectSportsActivity select = next(SelectSportsActivity.class);
		((TextView) select.findViewById(R.id.txtSportsMinutes)).setText("");
		((ExtSpinner) select.findViewById(R.id.selSportsMode)).selectValue("calorie");
		// Idling lets the mode switch update the page before the calorie goal is entered.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) select.findViewById(R.id.txtSportsCalorieGoal)).setText("150");
		ListView list = (ListView) select.findViewById(R.id.lstSports);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Intent sports = nextIntent(HaveSportsActivity.class);
		assertEquals("calorie", sports.getStringExtra("sportsMode"));
		// The goal reaches the sports page as an int extra, even though the minutes field was left
		// empty.
		assertEquals(150, sports.getIntExtra("sportsCalorie", 0));
	}
	/** 日历：把今天的运动往后推 2 天（后面的安排一起顺延） */
	@Test
	public void calendarMovesTodaysTaskRightByTheEnteredDays() throws Exception {
		final SportsGuideMainActivity main = openDashboard();
		createDefaultPlan(main);
		final DatabaseHelper db = new DatabaseHelper(app);
		final long planId = db.listSportsPlansByUser(userId).get(0).getId();
		// The number of detail rows is recorded before the move, to check it stays the same.
		int days = db.listSportsPlanDetails(null, planId).size();

		SportsCalendarActivity calendar = openCalendar(main);
		SportsCalendar page = drawCurrentPage(calendar);
		for (int i = 0; i < 42; i++) {
			// Today's cell is found by date and selected, since the move acts on the selected
			// cell.
			if (DateTimeUtil.diffDateKeys(page.getCell(i).getDate(), new Date()) == 0) {
				page.setSelectedCell(i);
			}
		}
		// The arrow button opens the dialog for moving the task.
		AppStart.clickButton(calendar, "→");
		android.app.Dialog dlg = calendar.currentDialog;
		((TextView) dlg.findViewById(R.id.txtAlterDays)).setText("2");
		((ExtSpinner) dlg.findViewById(R.id.selAlterType)).selectValue("1");
		// Alter type 1 with 2 days pushes today's task and the later ones forward.
		dlg.findViewById(R.id.btnOK).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Once moved, today has no detail left.
				return db.listSportsPlanDetails(new Date(), planId).isEmpty();
			}
		});
		Date later = new Date(System.currentTimeMillis() + 2 * 86400000L);
		List<cn.com.callador.pocket_health.mobi.sports.model.SessionRecord> moved = db.listSportsPlanDetails(later, planId);
		assertEquals(1, moved.size());
		// The detail found two days later has day index 0, the one that was on today.
		assertEquals(0, moved.get(0).getDayIndex());
		// 只顺延，天数不变
		assertEquals(days, db.listSportsPlanDetails(null, planId).size());
		db.close();
	}
}
