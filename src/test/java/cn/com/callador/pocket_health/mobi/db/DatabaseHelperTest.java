/*
 * Robolectric tests of DatabaseHelper against the app database. Each test opens one helper in
 * setUp and closes it in tearDown. Together they check: user round trips and updates, user-type
 * filtering, app_conf defaults and the single-row update, date-to-seconds conversion, per-user
 * deletion, the daily merge of height and weight, temp records, sports plan summary and detail
 * rows, and sports record distance. countRows checks row counts with its own SQL, so those checks
 * do not rely on the helper's list methods.
 */
package cn.com.callador.pocket_health.mobi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.system.model.HealthRecord;
import cn.com.callador.pocket_health.mobi.temp.model.TempRecord;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库(pocket_health_db)：通过 DatabaseHelper 保存和读取用户、应用设置及用户数据
 */
@RunWith(AppTestRunner.class)
public class DatabaseHelperTest {

	private Context context;
	private DatabaseHelper helper;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		helper = new DatabaseHelper(context);
	}

	@After
	public void tearDown() {
		helper.close();
	}

	/**
	 * Every field is given a non-default value so the round trip in savedUserReadsBackEqual checks
	 * each one. Only the login name and nickname vary between calls.
	 */
	private static UserInfo newUser(String loginName, String nickName) {
		UserInfo user = new UserInfo();
		user.setLoginName(loginName);
		user.setNickName(nickName);
		user.setLoginPassword("e14fcd72fc01736928c70c08a0328de5");
		user.setYearOfBirth(1980);
		user.setSex(1);
		user.setTempCorrect(0.3f);
		user.setRemoteUserId(12345L);
		user.setUserType(5);
		user.setPasswordQuestion("我的出生地？");
		user.setPasswordAnswer("-12,34,56");
		user.setOwnerUserId("7");
		user.setOwnerPhoneNum("13800138000");
		return user;
	}

	/**
	 * The table and column names are joined into the SQL text, and the id is bound as a string
	 * argument. The cursor is closed here, but the database is left open because the helper owns
	 * it.
	 */
	private int countRows(String table, String column, long id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from " + table + " where " + column + "=?", new String[] { "" + id });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void savedUserReadsBackEqual() {
		UserInfo user = newUser("13800138000", "张三");
		// saveUserInfo both returns the new id and writes it into the object, as the next two
		// assertions show.
		long id = helper.saveUserInfo(user);

		assertTrue(id > 0);
		assertEquals(id, user.getId());
		UserInfo read = helper.findUserById((int) id);
		assertNotNull(read);
		assertEquals(user.getId(), read.getId());
		assertEquals("13800138000", read.getLoginName());
		assertEquals("张三", read.getNickName());
		assertEquals(user.getLoginPassword(), read.getLoginPassword());
		assertEquals(1980, read.getYearOfBirth());
		assertEquals(1, read.getSex());
		assertEquals(0.3f, read.getTempCorrect(), 0.0001f);
		assertEquals(12345L, read.getRemoteUserId());
		assertEquals(5, read.getUserType());
		assertEquals("我的出生地？", read.getPasswordQuestion());
		assertEquals("-12,34,56", read.getPasswordAnswer());
		assertEquals("7", read.getOwnerUserId());
		assertEquals("13800138000", read.getOwnerPhoneNum());
		// 新用户的注册日期取保存时的当前时间
		assertNotNull(read.getRegisteredDate());
		// The registration date is filled in at save time, so it must fall within 5 seconds of
		// now.
		assertTrue(Math.abs(read.getRegisteredDate().getTime() - System.currentTimeMillis()) < 5000);
		// 按远端ID也能找到同一用户
		assertEquals(user.getId(), helper.findUserByRemoteId(12345L).getId());
	}

	@Test
	public void secondSaveOfSameUserUpdatesInsteadOfAddingARow() {
		UserInfo user = newUser("13800138000", "张三");
		long id = helper.saveUserInfo(user);

		user.setNickName("李四");
		user.setYearOfBirth(1990);
		// The same object, now carrying its id, is saved again, so the row is updated and the same
		// id comes back.
		long again = helper.saveUserInfo(user);

		assertEquals(id, again);
		// An empty type array returns every user.
		List<UserInfo> users = helper.listUsers(new int[0]);
		assertEquals(1, users.size());
		assertEquals("李四", users.get(0).getNickName());
		assertEquals(1990, users.get(0).getYearOfBirth());
	}

	@Test
	public void listUsersFiltersByUserType() {
		helper.saveUserInfo(newUser("13800138000", "户主"));
		UserInfo member = newUser("13800138001", "家人");
		member.setUserType(1);
		helper.saveUserInfo(member);

		// Worked case with two users of type 5 and type 1: {5} returns one user, {1} returns the
		// other, and {1, 5} returns both. {0} also returns both, so 0 acts as match-all.
		assertEquals(1, helper.listUsers(new int[] { 5 }).size());
		assertEquals("家人", helper.listUsers(new int[] { 1 }).get(0).getNickName());
		assertEquals(2, helper.listUsers(new int[] { 1, 5 }).size());
		assertEquals(2, helper.listUsers(new int[] { 0 }).size());
	}

	@Test
	public void appConfSavedInFreshDatabaseReadsBackEqual() {
		HealthRecord conf = new HealthRecord();
		conf.setShowCheckHelp(0);
		conf.setTempKValue(1.05f);
		conf.setBtAddress("00:11:22:33:44:55");
		conf.setDeviceSid("QR1012310113");
		conf.setTempBodyCorrect(0.4f);
		conf.setTempEmvCorrect(-0.2f);
		conf.setTempCorrected(1);
		conf.setShowTempCorrectAlert(1);
		conf.setUsedSeconds(3600L);
		conf.setOnlineUserId(9876543210L);
		conf.setLockDevice(1);
		conf.setRememberUserSelection(1);
		conf.setNetConnectionPrompt(12);
		conf.setPlaySportsSound(0);
		conf.setPlayHelpAudio(0);
		conf.setReceiveOnlineMessage(0);

		// On a fresh database the first save inserts the row and returns a positive id.
		long id = helper.saveAppConf(conf);
		assertTrue(id > 0);

		HealthRecord read = helper.loadAppConf(context);
		assertEquals(id, read.getId());
		assertEquals(0, read.getShowCheckHelp());
		assertEquals(1.05f, read.getTempKValue(), 0.0001f);
		assertEquals("00:11:22:33:44:55", read.getBtAddress());
		assertEquals("QR1012310113", read.getDeviceSid());
		assertEquals(0.4f, read.getTempBodyCorrect(), 0.0001f);
		assertEquals(-0.2f, read.getTempEmvCorrect(), 0.0001f);
		assertEquals(1, read.getTempCorrected());
		assertEquals(1, read.getShowTempCorrectAlert());
		assertEquals(3600L, read.getUsedSeconds());
		assertEquals(9876543210L, read.getOnlineUserId());
		assertEquals(1, read.getLockDevice());
		assertEquals(1, read.getRememberUserSelection());
		assertEquals(12, read.getNetConnectionPrompt());
		assertEquals(0, read.getPlaySportsSound());
		assertEquals(0, read.getPlayHelpAudio());
		assertEquals(0, read.getReceiveOnlineMessage());
	}

	@Test
	public void appConfDefaultsUntilSavedAndSecondSaveUpdatesTheSameRow() {
		// 尚无设置行时使用代码中的默认值
		HealthRecord defaults = helper.loadAppConf(context);
		// An id of 0 means the defaults came from code because no row exists yet. The help-audio
		// default is parsed from a string resource, not fixed in code.
		assertEquals(0, defaults.getId());
		assertEquals(1, defaults.getShowCheckHelp());
		assertEquals(1, defaults.getPlaySportsSound());
		assertEquals(1, defaults.getReceiveOnlineMessage());
		assertEquals(0, defaults.getLockDevice());
		assertEquals("", defaults.getBtAddress());
		assertEquals(Integer.parseInt(context.getString(
				cn.com.callador.pocket_health.mobi_v2_2.R.string.play_help_audio_default)), defaults.getPlayHelpAudio());

		long id = helper.saveAppConf(defaults);
		defaults.setUsedSeconds(120L);
		defaults.setBtAddress("AA:BB:CC:DD:EE:FF");
		// Saving again after changing fields returns the same id, and the count below confirms
		// app_conf still has exactly one row.
		assertEquals(id, helper.saveAppConf(defaults));

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from app_conf", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		HealthRecord read = helper.loadAppConf(context);
		assertEquals(120L, read.getUsedSeconds());
		assertEquals("AA:BB:CC:DD:EE:FF", read.getBtAddress());
	}

	@Test
	public void dateSecondsCountFrom2012LocalMidnight() {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes milliseconds and every other field, so the calendar's values match the
		// expected seconds exactly.
		cal.clear();
		cal.set(2012, Calendar.JANUARY, 1, 0, 0, 0);
		assertEquals(0L, DatabaseHelper.dateToSeconds(cal.getTime()));
		cal.set(2012, Calendar.JANUARY, 2, 0, 0, 0);
		assertEquals(86400L, DatabaseHelper.dateToSeconds(cal.getTime()));
		cal.set(2011, Calendar.DECEMBER, 31, 23, 59, 0);
		assertEquals(-60L, DatabaseHelper.dateToSeconds(cal.getTime()));

		assertEquals(cal.getTime(), DatabaseHelper.secondsToDate(-60L));
		// 毫秒被舍去，往返后只差不足一秒
		Date now = new Date();
		Date back = DatabaseHelper.secondsToDate(DatabaseHelper.dateToSeconds(now));
		// Dividing by 1000 keeps whole seconds on both sides, because the conversion drops
		// milliseconds.
		assertEquals(now.getTime() / 1000, back.getTime() / 1000);
	}

	@Test
	public void deleteUserDataRemovesOnlyThatUsersRows() {
		UserInfo a = newUser("13800138000", "张三");
		UserInfo b = newUser("13800138001", "李四");
		helper.saveUserInfo(a);
		helper.saveUserInfo(b);
		for (UserInfo u : new UserInfo[] { a, b }) {
			Record r = new Record();
			r.setUserId(u.getId());
			r.setSbp(120);
			r.setDbp(80);
			r.setPtt(210);
			r.setCheckDate(new Date());
			helper.saveBpRecord(r);
			UserSyncInfo hw = new UserSyncInfo();
			hw.setUserId(u.getId());
			hw.setHeight(170);
			hw.setWeight(65);
			helper.saveUserHeightWeight(hw);
		}

		helper.deleteUserData(a.getId());

		assertNull(helper.findUserById(a.getId()));
		assertEquals(0, countRows("bp_record", "user_id", a.getId()));
		assertEquals(0, countRows("user_height_weight", "user_id", a.getId()));
		assertNotNull(helper.findUserById(b.getId()));
		assertEquals(1, countRows("bp_record", "user_id", b.getId()));
		assertEquals(1, countRows("user_height_weight", "user_id", b.getId()));
	}

	@Test
	public void userHeightWeightKeepsOneRowPerDayAndKeepsUnsetValues() {
		UserSyncInfo first = new UserSyncInfo();
		first.setUserId(3);
		first.setHeight(170);
		first.setWeight(65);
		first.setCheckDate(new Date());
		helper.saveUserHeightWeight(first);

		// 同一天再次保存：只给体重时沿用已有身高
		UserSyncInfo second = new UserSyncInfo();
		second.setUserId(3);
		second.setWeight(64);
		second.setCheckDate(new Date());
		helper.saveUserHeightWeight(second);

		assertEquals(1, countRows("user_height_weight", "user_id", 3));
		UserSyncInfo latest = helper.loadLatestUserHeightWeight(3);
		assertEquals(170f, latest.getHeight(), 0.001f);
		assertEquals(64f, latest.getWeight(), 0.001f);
	}

	@Test
	public void tempRecordKeepsItsUser() {
		TempRecord record = new TempRecord();
		record.setObjectName("水温");
		record.setTempTypeId(2);
		record.setTemperature(36.5f);
		record.setTestDate(new Date());
		record.setParentTypeId(1);
		record.setUserId(4);

		helper.saveTempRecord(record);

		assertEquals(1, countRows("temp_record", "user_id", 4));
	}

	/**
	 * Returns the date that is days away from today, at hour:minute, with seconds and milliseconds
	 * zeroed. For example, -1, 10, 0 is yesterday at 10:00.
	 */
	private static Date daysFromToday(int days, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	@Test
	public void sportsPlanSummaryCountsPastDaysByTheirSportsRecords() {
		TrainingPlan plan = new TrainingPlan();
		plan.setUserId(6);
		plan.setPlanType(3);
		plan.setBeginDate(daysFromToday(-2, 0, 0));
		plan.setEndDate(daysFromToday(2, 23, 59));
		plan.setCreatedDate(new Date());
		plan.setDays(5);
		plan.setSportsSetting("1");
		plan.setMinutesSetting("30");
		plan.setPlanName("有氧运动计划");
		helper.saveSportsPlan(plan);

		// 昨天做了40分钟有氧运动
		ProgressRecord record = new ProgressRecord();
		record.setUserId(6);
		record.setBeginTime(daysFromToday(-1, 10, 0));
		record.setEndTime(daysFromToday(-1, 10, 40));
		// 2400 seconds is the 40 minutes between begin and end. The plan's minutes setting is 30.
		record.setOxygenSportsTime(2400);
		record.setHeartRate(120);
		record.setCalories(200);
		record.setSportsId(1);
		helper.saveSportsRecord(record);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("localUserId", 6);
		params.put("planType", 3);
		params.put("limitUp", 100);
		params.put("limitDown", 150);
		Map summary = helper.loadSportsPlanSummary(params);

		assertNotNull(summary.get("plan"));
		// Yesterday is the only day with a sports record, so at most one day can count as enough.
		assertEquals(1, summary.get("enoughDays"));
		assertEquals(2, summary.get("noSportsDays")); // 前天和今天
		assertEquals(2, summary.get("notArriveDays"));
		assertEquals(3, summary.get("dayIndex"));
	}

	/**
	 * The plan starts today at 00:00 and ends days-1 days later at 23:59, so it covers days
	 * calendar days.
	 */
	private TrainingPlan savePlan(int userId, int days) {
		TrainingPlan plan = new TrainingPlan();
		plan.setUserId(userId);
		plan.setPlanType(3);
		plan.setBeginDate(daysFromToday(0, 0, 0));
		plan.setEndDate(daysFromToday(days - 1, 23, 59));
		plan.setCreatedDate(new Date());
		plan.setDays(days);
		plan.setSportsSetting("1");
		plan.setMinutesSetting("30");
		plan.setPlanName("有氧运动计划");
		helper.saveSportsPlan(plan);
		return plan;
	}

	@Test
	public void shorteningAPlanKeepsTheDaysOfALaterPlan() {
		TrainingPlan first = savePlan(6, 5);
		TrainingPlan later = savePlan(7, 5);

		// 第一个计划改为3天
		first.setDays(3);
		first.setEndDate(daysFromToday(2, 23, 59));
		helper.saveSportsPlan(first);

		assertEquals(3, countRows("sports_plan_detail", "plan_id", first.getId()));
		assertEquals(5, countRows("sports_plan_detail", "plan_id", later.getId()));
	}

	@Test
	public void sportsRecordKeepsItsDistance() {
		ProgressRecord record = new ProgressRecord();
		record.setUserId(8);
		record.setBeginTime(daysFromToday(-1, 10, 0));
		record.setEndTime(daysFromToday(-1, 10, 30));
		record.setStepCount(2000);
		record.setDistance(1234.5f);
		helper.saveSportsRecord(record);

		UserInfo user = new UserInfo();
		user.setId(8);
		// Only the id is set on the user, and null is passed for both other arguments. The single
		// record saved for user 8 must still come back with its distance intact.
		List<ProgressRecord> records = helper.listSportsRecords(user, null, null);
		assertEquals(1, records.size());
		assertEquals(1234.5f, records.get(0).getDistance(), 0.001f);
	}
}
