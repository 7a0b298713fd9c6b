/*
 * Stores the app's local records in one SQLite database. It creates the tables on first use and
 * migrates older copies by replaying version-tagged ALTER and UPDATE scripts. Most public methods
 * open a handle, run one read or write against a single table, map rows to or from the model
 * objects and close the handle again; save methods mostly insert when the object's id is 0 and
 * update by _id otherwise. Most stored dates pass through dateToSeconds and secondsToDate, which
 * count seconds from a fixed local start instant, so range queries must use the same scale. Sports
 * plans are where the methods cooperate most: saving or shifting a plan calls
 * regeneratePlanDetails to rebuild its per-day rows, and loadSportsPlanSummary matches those rows
 * against recorded sessions to count completed days.
 */
package cn.com.callador.pocket_health.mobi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.callador.pocket_health.mobi.astigmatism.model.AstigmatismRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.DateRange;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;
import cn.com.callador.pocket_health.mobi.clouds_report.model.KeywordHolder;
import cn.com.callador.pocket_health.mobi.clouds_report.model.ReportRecord;
import cn.com.callador.pocket_health.mobi.color_vision.model.ColorVisionRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceRecord;
import cn.com.callador.pocket_health.mobi.online_message.model.OnlineMessage;
import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionTiming;
import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.system.model.DeviceInfo;
import cn.com.callador.pocket_health.mobi.system.model.HealthRecord;
import cn.com.callador.pocket_health.mobi.system.model.OtaFlag;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi.temp.model.TempEntry;
import cn.com.callador.pocket_health.mobi.temp.model.TempRecord;
import cn.com.callador.pocket_health.mobi.temp.model.TempStats;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库操作帮助类，负责创建和升级数据库表，并提供各表的读写方法
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * 当前数据库版本
	 */
	private static final int database_version = 117;
	
	/**
	 * 版本升级后需要执行的脚本
	 */
	private static final String[][] upgrade_scripts = new String[][] {
		{ "52" , "alter table apk_install_log add column apk_version_code integer" },
		{ "52" , "alter table apk_install_log add column used_time long" },
		{ "56" , "alter table health_check_record add column wave_form_data text" },
		{ "57" , "alter table user_info add column login_name varchar(30)" },
		{ "58" , "alter table user_info add column remote_user_id long" },
		{ "59" , "alter table user_info add column user_type integer" },
		{ "59" , "update user_info set user_type=1" },
		{ "60" , "alter table heart_beat_log add column user_id integer" },
		{ "60" , "alter table honest_check_record add column user_id integer" },
		{ "61" , "alter table heart_beat_log add column remote_id long" },
		{ "61" , "alter table honest_check_record add column remote_id long" },
		{ "62" , "alter table temp_type_config add column user_id long" },
		{ "62" , "alter table temp_record add column user_id long" },
		{ "63" , "alter table app_conf add column remeber_user_selection integer" },
		{ "64" , "alter table user_info add column password_question varchar(200)" },
		{ "64" , "alter table user_info add column password_answer varchar(200)" },
		{ "65" , "alter table app_conf add column net_connection_prompt integer" },
		{ "68" , "alter table ota_flag_table add column file_size integer" },
		{ "68" , "alter table ota_flag_table add column valid_num integer" },
		{ "78" , "alter table user_height_weight add column morning_heart_rate integer" },
		{ "79" , "alter table sports_record2 add column oxygen_sports_time integer" },
		{ "79" , "alter table sports_record2 add column sports_id integer" },
		{ "81" , "alter table sports_plan add column alarm_audio varchar(100)" },
		{ "82" , "alter table sports_plan add column sports_setting varchar(100)" },
		{ "82" , "alter table sports_plan add column minutes_setting varchar(100)" },
		{ "86" , "alter table sports_plan add column plan_name varchar(100)" },
		{ "89" , "alter table bp_record add column level integer" },
		{ "93" , "alter table bp_init add column correct_type integer" },
		{ "93" , "alter table bp_init add column group_flag varchar(50)" },
		{ "93" , "alter table bp_init add column correct_times integer" },
		{ "94" , "alter table bp_init add column low_a numeric" },
		{ "94" , "alter table bp_init add column low_b numeric" },
		{ "94" , "alter table bp_init add column high_a numeric" },
		{ "94" , "alter table bp_init add column high_b numeric" },
		{ "97" , "alter table bp_record add column sbp_level numeric" },
		{ "97" , "alter table bp_record add column dbp_level numeric" },
		{ "98" , "alter table health_check_record add column ecg_record_id integer" },
		{ "98" , "alter table health_check_record add column bp_record_id integer" },
		{ "98" , "alter table health_check_record add column ecg_rule_id integer" },
		{ "98" , "alter table health_check_record add column bp_rule_id integer" },
		{ "98" , "update health_check_record set bp_record_id=0,ecg_record_id=0,bp_rule_id=0,ecg_rule_id=0" },
		{ "99" , "alter table app_conf add column play_sports_sound integer" },
		{ "99" , "update app_conf set play_sports_sound=1 where play_sports_sound is null" },
		{ "105", "alter table help_conf add column user_id integer" },
		{ "105", "update help_conf set user_id=0 where user_id is null" }, 
		{ "105", "alter table bp_record add column heart_rate integer" },
		{ "105", "alter table user_info add column owner_user_id varchar(20)" },
		{ "106", "alter table user_info add column registed_date long" },
		{ "107", "alter table user_height_weight add column glu numeric" }, //用户血糖
		{ "107", "alter table user_height_weight add column blood_type varchar(10)" }, //用户血型
		{ "109", "alter table apk_install_log add column server_url varchar(200)" },
		{ "110", "alter table user_info add column owner_phone_num varchar(20)" },
		{ "112", "alter table app_conf add column play_help_audio integer" },
		{ "112", "update app_conf set play_help_audio=1" },
		{ "114", "alter table app_conf add column receive_online_message integer" },
		{ "114", "update app_conf set receive_online_message=1" },
		{ "116", "alter table app_conf add column device_sid varchar(50)" },
		{ "117", "alter table debug_user_upload add column version_name varchar(20)" }, //增加版本名称
	};
	
	/**
	 * 构造函数
	 * @param context
	 */
	public DatabaseHelper(Context context) {
		//"pocket_health_db" 为当前数据库名
		super(context, "pocket_health_db", null, database_version);
	}
	
	/**
	 * 把Java Date对象转换为数据库中保存的秒数（自2012-1-1 00:00:00起）
	 * @param date 日期参数
	 * @return 数据库中存储的数据值
	 */
	public static long dateToSeconds(Date date) {
		// The start instant is parsed in the default time zone on every call, so stored seconds
		// count from local midnight at that instant. The lenient parser accepts the single-digit
		// month and day. Example: a Date exactly one day and 30 seconds after that instant gives
		// 86430.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long sqlite_start_tick = 0;
		try {
			Date sqliteStartDate = sdf.parse("2012-1-1 00:00:00");
			sqlite_start_tick = sqliteStartDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// If the fixed string ever failed to parse, 0 would be returned, which secondsToDate
			// reads back as the start instant itself.
			return 0;
		}
		// Integer division drops the millisecond part and truncates toward zero, so times before
		// the start instant give negative values. date must be non-null, because getTime is called
		// on it; callers such as saveEcgRecord therefore need both their dates set.
		return (date.getTime() - sqlite_start_tick) / 1000;
	}
	
	/**
	 * 把数据库中保存的秒数（自2012-1-1 00:00:00起）转换为Java Date对象
	 * @param seconds 秒数
	 * @return 日期
	 */
	public static Date secondsToDate(long seconds) {
		// Reverses dateToSeconds using the same locally parsed start instant, so a value written
		// and read in the same time zone returns the same whole-second time. Example: 86400 gives
		// midnight one day after the start.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long sqlite_start_tick = 0;
		try {
			Date sqliteStartDate = sdf.parse("2012-1-1 00:00:00");
			sqlite_start_tick = sqliteStartDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// Unlike dateToSeconds, a parse failure here yields null, and callers pass the result
			// straight into their setters.
			return null;
		}
		
		// Because seconds is a long, 1000 * seconds is computed in long arithmetic, so large
		// second counts do not overflow an int.
		Date created = new Date(sqlite_start_tick + 1000 * seconds);
        return created;
	}
	
	/**
	 * 数据库升级方法
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//根据数据库版本信息，依次执行版本升级脚本
		for (int i = 0; i < upgrade_scripts.length; i++) {
			// Scripts run in array order for every tag above the stored version, so the array must
			// stay sorted by version and an UPDATE must follow the ALTER it depends on. Example:
			// upgrading from 105 skips every entry up to and including 105 and runs 106 through
			// 117. newVersion is not consulted. To add a column, append a script with a new tag,
			// raise database_version to that tag and add the column to onCreate.
			if (oldVersion < Integer.parseInt(upgrade_scripts[i][0])) {
				try {
					// Each statement is tried on its own and a failure is only printed. An ALTER
					// for a column that already exists, or for a table that is not there yet,
					// therefore does not stop the later scripts or the onCreate call that follows.
					db.execSQL(upgrade_scripts[i][1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		//执行完升级脚本后，创建当前版本中尚不存在的表
		onCreate(db);
	}
	
	/**
	 * 删除用户及其所有相关记录
	 * @param userId
	 */
	public void deleteUserData(int userId) 
	{
		// Removes the user row and that user's rows in the tables listed below, one auto-committed
		// statement at a time, so a failure midway leaves the earlier deletions in place. userId
		// is an int, so concatenating it puts only digits into the SQL. Other tables that carry
		// user_id, such as bp_setting, temp_record, help_conf, debug_user_upload and the eye and
		// intelligence test tables, are not touched here.
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from user_info where _id=" + userId);
		db.execSQL("delete from health_check_record where user_id=" + userId);
		db.execSQL("delete from heart_beat_log where user_id=" + userId);
		db.execSQL("delete from honest_check_record where user_id=" + userId);
		db.execSQL("delete from pregnancy_temp where user_id=" + userId);
		db.execSQL("delete from pregnancy_record where user_id=" + userId);
		// Plan details are deleted before sports_plan because this subquery finds them through the
		// user's plan ids, which the next statement removes.
		db.execSQL("delete from sports_plan_detail where plan_id in (select _id from sports_plan where user_id=" + userId + ")");
		db.execSQL("delete from sports_plan where user_id=" + userId);
		db.execSQL("delete from sports_record where user_id=" + userId);
		db.execSQL("delete from sports_record2 where user_id=" + userId);
		db.execSQL("delete from food_plan where user_id=" + userId);
		db.execSQL("delete from user_height_weight where user_id=" + userId);
		db.execSQL("delete from pedometer_setting where user_id=" + userId);
		db.execSQL("delete from bp_init where user_id=" + userId);
		db.execSQL("delete from bp_record where user_id=" + userId);
		db.execSQL("delete from ecg_record where user_id=" + userId);
		db.close();
	}
	 
	/**
	* 数据库创建方法
	*/
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every CREATE uses "if not exists" because onUpgrade also calls this method after its
		// scripts. Existing tables keep their columns, which the scripts must supply, and only
		// missing tables are created with the full current layout. Each column list here must
		// therefore match what the upgrade scripts produce for older installs.
		String sql = "";
		/**
		 * 创建用户信息表
		 */
		sql = "create table if not exists user_info(_id integer primary key autoincrement,";
		sql += "login_name varchar(30),";
		sql += "nick_name varchar(30),";
		sql += "year_of_birth integer,";
		sql += "login_password varchar(50),";
		sql += "sex integer,";
		sql += "temp_correct numeric,";
		// SQLite's type-name rules give "long" NUMERIC affinity, so whole numbers are still stored
		// as integers. readUserInfo reads this column as a string and treats null or empty as 0.
		sql += "remote_user_id long,";
		sql += "owner_user_id varchar(20),";
		sql += "user_type integer,";
		sql += "password_question varchar(200),";
		sql += "password_answer varchar(250),";
		sql += "registed_date long,";
		sql += "owner_phone_num varchar(20)";
		sql += ")";
		db.execSQL(sql);
		
        /**
         * 创建体征采集日志表
         */
        sql = "create table if not exists health_check_record(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        // check_date holds seconds from dateToSeconds. listHealthCheckRecords compares it against
        // day bounds converted the same way.
        sql += "check_date integer,";
        sql += "oxygen integer,";
        sql += "heart_rate integer,";
        sql += "body_temperature real,";
        // The four record and rule id columns hold the values passed in by saveHealthCheck. For
        // rows older than version 98, the upgrade sets all four to 0, which listHealthCheckRecords
        // needs because it parses every numeric column without a null fallback.
        sql += "ecg_record_id integer,";
        sql += "bp_record_id integer,";
        sql += "health_level integer,";
        sql += "oxygen_rule_id integer,";
        sql += "heart_rate_rule_id integer,";
        sql += "temperature_rule_id integer,";
        sql += "bp_rule_id integer,";
        sql += "ecg_rule_id integer,";
        sql += "wave_form_data text";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建体征采集具体参数表
         */
        sql = "create table if not exists health_check_params(_id integer primary key autoincrement,";
        sql += "record_id integer,";
        sql += "emv_temperature real,";
        sql += "sruf_temperature real,";
        sql += "r_value real,";
        sql += "v_value real,";
        sql += "a_value real,";
        sql += "b_value real,";
        sql += "c_value real";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建调试APP上报信息表
         */
        sql = "create table if not exists debug_user_upload(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "upload_status integer,";
        // saveDebugUpload inserts only when the user has no row, so each user has one row;
        // hasDebugUploadVersion compares version_name against the running version.
        sql += "version_name varchar(20)"; //版本名称
        sql += ")";
        db.execSQL(sql);

        /**
         * 创建运动记录表
         */
        sql = "create table if not exists sports_record(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "check_date integer,";
        sql += "heart_rate integer,";
        sql += "age integer,";
        sql += "result1 integer,";
        sql += "result2 integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建应用APP参数表
         */
        sql = "create table if not exists app_conf(_id integer primary key autoincrement,";
        // app_conf is used as a single-row table: loadAppConf reads only the first row by _id, and
        // saveAppConf updates that row once its id is known.
        sql += "show_check_help integer,";
        sql += "temp_k_value numeric,";
        sql += "bt_address varchar(50),";
        sql += "device_sid varchar(50),";
        sql += "temp_body_correct numeric,";
        sql += "temp_emv_correct numeric,";
        sql += "is_temp_corrected integer,";
        sql += "show_temp_correct_alert integer,";
        sql += "used_seconds long,";
        // This column has no declared type, so SQLite gives it BLOB affinity and keeps values as
        // written; loadAppConf reads it with getLong.
        sql += "online_user_id,";
        sql += "lock_device integer,";
       	sql += "remeber_user_selection integer,"; //是否记住上次选中用户信息
       	sql += "net_connection_prompt integer,"; //是否显示联网失败提示信息
       	sql += "play_sports_sound integer,";
       	sql += "play_help_audio integer,";
       	sql += "receive_online_message integer"; //是否接收在线消息
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建帮助页面配置表
         */
        sql = "create table if not exists help_conf(_id integer primary key autoincrement,";
        // Rows are keyed by class_name and user_id together. saveHelpConf looks up that pair
        // before writing, and user_id 0 holds the shared setting read by loadHelpConfByName.
        sql += "hide_help integer,";
        sql += "class_name varchar(200),";
        sql += "user_id integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建等级评估配置表
         */
        sql = "create table if not exists check_grage_conf(_id integer primary key autoincrement,";
        sql += "grade_type integer,";
        sql += "grade_level integer,";
        sql += "grade_range integer,";
        sql += "grade_score integer,";
        sql += "grade_remark varchar(100)";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建搏动评估表
         */
        sql = "create table if not exists heart_beat_log(_id integer primary key autoincrement,";
        sql += "heart_beat_level integer,";
        sql += "heart_beat_score integer,";
        sql += "heart_beat_remark varchar(100),";
        sql += "heart_beat_reason varchar(100),";
        sql += "check_date long,";
        sql += "user_id integer,";
        sql += "remote_id long";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建诚信度评估表
         */
        sql = "create table if not exists honest_check_record(_id integer primary key autoincrement,";
        sql += "honest_level integer,";
        sql += "honest_score integer,";
        sql += "honest_remark varchar(100),";
        sql += "honest_reason varchar(100),";
        sql += "check_date integer,";
        sql += "user_id integer,";
        sql += "remote_id long";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建温度类别表
         */
        sql = "create table if not exists temp_type_config(_id integer primary key autoincrement,";
        // listTempTypeConfigs filters on parent_type_id. temp_record rows carry the same parent id
        // plus a temp_type_id, which listTempRecords treats as unset when it is 0 or null.
        sql += "parent_type_id integer,";
        sql += "type_name varchar(100),";
        sql += "user_id int";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建温度记录表
         */
        sql = "create table if not exists temp_record(_id integer primary key autoincrement,";
        sql += "object_name varchar(100),";
        // test_date is in dateToSeconds seconds; listTempRecordsByDate and countTempRecords use
        // inclusive ranges on it.
        sql += "test_date integer,";
        sql += "temperature numeric,";
        sql += "temp_type_id integer,";
        sql += "parent_type_id integer,";
        sql += "user_id int";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建折线图设置表
         */
        sql = "create table if not exists line_chart_setting(_id integer primary key autoincrement,";
        sql += "chart_type integer,";
        sql += "chart_sub_type integer,";
        sql += "min_value numeric,";
        sql += "max_value numeric,";
        sql += "degree numeric,";
        sql += "x_unit integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建孕期体温记录表
         */
        sql = "create table if not exists pregnancy_temp(_id integer primary key autoincrement,";
        sql += "check_type integer,";
        sql += "record_id integer,"; //对应于pregnancy_record表中的_id字段
        sql += "user_id integer,";
        sql += "temperature numeric,";
        sql += "check_date integer,";
        sql += "is_first_day integer,";
        sql += "remark varchar(100)";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建孕期记录表
         */
        sql = "create table if not exists pregnancy_record(_id integer primary key autoincrement,";
        sql += "check_type integer,";
        sql += "user_id integer,";
        sql += "begin_date integer,";
        sql += "end_date integer,";
        sql += "status integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建散光测试记录表
         */
        sql = "create table if not exists astigmatism_record(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "test_date long,";
        sql += "left_eye_is_ok integer,";
        sql += "right_eye_is_ok integer,";
        sql += "health_level integer,";
        sql += "remark varchar(100)";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建色盲测试记录表
         */
        sql = "create table if not exists color_vision_record(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "test_date long,";
        sql += "result integer,";
        sql += "health_level integer,";
        sql += "remark varchar(100)";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建智力测试记录表
         */
        sql = "create table if not exists intelligence_record(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "test_date long,";
        sql += "score integer,";
        sql += "answers varchar(150)";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 通知提示表
         */
        sql = "create table if not exists notice(_id integer primary key autoincrement,";
        sql += "sender varchar(30),";
        sql += "content varchar(500),";
        sql += "received_date long,";
        sql += "is_read integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建疾病关键词检索表
         */
        sql = "create table if not exists disease_keyword_history(_id integer primary key autoincrement,";
        sql += "keyword varchar(200),";
        sql += "search_date long";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建android应用安装日志表
         */
        sql = "create table if not exists apk_install_log(_id integer primary key autoincrement,";
        sql += "log_id long,";
        sql += "bt_addr varchar(200),";
        sql += "apk_version_code int,"; //记录应用版本号
        sql += "used_time long,"; //记录应用使用时长
        sql += "server_url varchar(200)";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建设备心跳信息表
         */
        sql = "create table if not exists device_heart_beat_info(_id integer primary key autoincrement,";
        // Neither column has a declared type, so values keep the storage class they were written
        // with; loadHeartBeatInfo reads both with getInt.
        sql += "hardware_version,";
        sql += "hardware_soft_version)";
        db.execSQL(sql);

        /**
         * 创建视力测试记录表
         */
        sql = "create table if not exists vision_record(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "test_date long,";
        sql += "left_eye_score2 numeric,";
        sql += "left_eye_score5 numeric,";
        sql += "right_eye_score2 numeric,";
        sql += "right_eye_score5 numeric,";
        sql += "health_level integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 用于标记是否存在在线更新程序
         */
        sql = "create table if not exists ota_flag_table(_id integer primary key autoincrement,";
        // saveOtaFlag deletes every row before inserting, so this table holds at most one row.
        // download_url holds the text produced by AsciiReverser.reverseAsciiChars, not the URL as
        // passed in.
        sql += "ota_flag integer,";
        sql += "download_url varchar(250),";
        sql += "file_size integer,";
        sql += "valid_num integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 用户身高、体重表
         */
        sql = "create table if not exists user_height_weight(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "height numeric,"; //身高
        sql += "weight numeric,"; //体重
        // saveUserHeightWeight sets check_date to 07:30:00 of the day, so each user has one row
        // per day and later saves for that day update it in place.
        sql += "check_date long,";
        sql += "morning_heart_rate numeric,"; //晨起脉率
        sql += "glu numeric,"; //血糖
        sql += "blood_type varchar(10)"; //血型
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 运动计划表
         */
        sql = "create table if not exists sports_plan(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        // begin_date and end_date bound the plan in dateToSeconds seconds. regeneratePlanDetails
        // rewrites end_date to 23:59:59 of the last detail day, and the active-plan queries test
        // begin_date<=now<=end_date.
        sql += "begin_date long,";
        sql += "end_date long,";
        sql += "created_date long,";
        sql += "daily_eat_calories numeric,";
        sql += "daily_sports_calories numeric,";
        sql += "plan_type integer,";
        sql += "activity_level integer,";
        sql += "current_weight numeric,";
        sql += "goal_weight numeric,";
        sql += "days integer,";
        sql += "original_heart_rate integer,";
        sql += "use_alarm integer,";
        sql += "alarm_time integer,";
        sql += "alarm_audio varchar(100),";
        sql += "status numeric,";
        sql += "sports_setting varchar(100),"; //运动计划中的运动项目
        sql += "minutes_setting varchar(100),"; //运动计划中的运动分钟数
        sql += "plan_name varchar(100)"; //运动计划名称
        sql += ")";
        db.execSQL(sql);

        /**
         * 运动记录表
         */
        sql = "create table if not exists sports_record2(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "begin_time long,";
        sql += "end_time long,";
        sql += "oxygen_sports_time integer,";
        // The spellings calcories and distence are used in every query and ContentValues key in
        // this class that touches these columns, so a rename has to change all of them together.
        sql += "calcories numeric,";
        sql += "sports_type integer,";
        sql += "step_count integer,";
        sql += "distence numeric,";
        sql += "heart_rate integer,";
        sql += "sports_id integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 食品计划表
         */
        sql = "create table if not exists food_plan(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        // sports_plan_id is 0 or below for food plans not yet tied to a plan. saveSportsPlan
        // relinks such rows to a newly inserted plan, and deleteFoodPlansByUser removes them.
        sql += "sports_plan_id long,";
        sql += "plan_name varchar(100),";
        sql += "foods_map text)";
        db.execSQL(sql);
        
        /*
         * 创建计步器设置表
         */
        sql = "create table if not exists pedometer_setting(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "step_type integer,";
        sql += "step_meter numeric)";
        db.execSQL(sql);
        
        /*
         * 创建混合运动表
         */
        sql = "create table if not exists mixed_sports(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "name varchar(100),";
        sql += "sports varchar(200),";
        sql += "minutes varchar(200),";
        // syncMixedSports treats any non-zero system_id as a stored preset and skips presets
        // already present. listMixedSports returns those rows for every user, plus rows carrying
        // the caller's user_id.
        sql += "system_id integer)";
        db.execSQL(sql);
        
        /*
         * 创建运动计划详情表
         */
        sql = "create table if not exists sports_plan_detail(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        // regeneratePlanDetails writes one row per plan day, with day_index running from 0 to
        // days-1 and execute_date holding that day's date in seconds.
        sql += "plan_id integer,";
        sql += "day_index integer,";
        sql += "execute_date long,";
        sql += "sports_id integer,";
        sql += "minutes integer,";
        sql += "status integer)";
        db.execSQL(sql);
        
        /**
         * 创建"血压校准表"
         */
        sql = "create table if not exists bp_init(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "dbp numeric,";
        sql += "sbp numeric,";
        sql += "first_ptt integer,";
        sql += "dbp_param numeric,";
        sql += "sbp_param numeric,";
        sql += "correct_date long,";
        sql += "correct_type integer,"; //校准类型
        sql += "group_flag varchar(50),"; //分组标识
        sql += "correct_times integer,";
        sql += "low_a numeric,";
        sql += "low_b numeric,";
        sql += "high_a numeric,";
        sql += "high_b numeric,";
        // When saveBpInit stores a calibration with correct_type 3, status is copied to every row
        // that has the same group_flag.
        sql += "status integer)";
        db.execSQL(sql);
        
        /**
         * 创建"血压记录表"
         */
        sql = "create table if not exists bp_record(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "dbp numeric,";
        sql += "sbp numeric,";
        sql += "ptt numeric,";
        sql += "check_date long,";
        sql += "level integer,"; //血压等级
        sql += "sbp_level integer,"; //收缩压等级 
        sql += "dbp_level integer,"; //舒张压等级
        sql += "ecg_points text,"; //ECG波形字符串
        sql += "pulse_points text,"; //脉搏波形字符串
        sql += "heart_rate integer,"; //心率
        // updateBpRecordLevels selects rows with status 0, rewrites sbp, dbp and the three level
        // columns from ptt, and sets status to 1.
        sql += "status integer)";
        db.execSQL(sql);
        
        /**
         * 创建血压设置表
         */
        sql = "create table if not exists bp_setting(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "medical_history integer,";
        sql += "take_medicine_time integer";
        sql += ")";
        db.execSQL(sql);
        
        /**
         * 创建ECG心电数据表
         */
        sql = "create table if not exists ecg_record(_id integer primary key autoincrement,";
        sql += "user_id integer,";
        sql += "heart_rate integer,";
        sql += "leak_count integer,";
        sql += "stop_count integer,";
        sql += "irregular_count integer,";
        sql += "fast_count integer,";
        sql += "slow_count integer,";
        sql += "begin_date long,";
        sql += "end_date long,";
        sql += "points_data text)";
        db.execSQL(sql);
        
        /**
         * 创建在线信息数据表
         */
        sql = "create table if not exists online_message(_id integer primary key autoincrement,";
        // Unlike the other tables, the date columns here receive the model's values as given; no
        // dateToSeconds conversion is applied in this class.
        sql += "send_date long,";
        sql += "receiver_exp varchar(50),";
        sql += "message_type varchar(50),";
        sql += "content varchar(500),";
        sql += "expired_date long,";
        sql += "receive_date long,";
        sql += "read_date long,";
        sql += "remote_user_id long,"; //接收消息用户的远端ID
        sql += "remote_message_id long,"; //消息记录在远端服务器的ID
        sql += "status integer)";
        db.execSQL(sql);
	}

	/**
	 * check_date is always the moment of saving, not a time carried by the measurement. There is
	 * no update path, so each call adds a row. The return value is the new _id, or -1 when
	 * SQLiteDatabase.insert fails.
	 */
	public long saveHealthCheck(Measurement healthCheck) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("user_id", healthCheck.getUserId());
		content.put("check_date", dateToSeconds(new Date()));
		content.put("oxygen", healthCheck.getOxygen());
		content.put("heart_rate", healthCheck.getHeartRate());
		content.put("body_temperature", healthCheck.getBodyTemperature());
		content.put("health_level", healthCheck.getHealthLevel());
		content.put("oxygen_rule_id", healthCheck.getOxygenRuleId());
		content.put("heart_rate_rule_id", healthCheck.getHeartRateRuleId());
		content.put("temperature_rule_id", healthCheck.getTemperatureRuleId());
		content.put("wave_form_data", healthCheck.getWaveFormData());
		content.put("bp_record_id", healthCheck.getBpRecordId());
		content.put("bp_rule_id", healthCheck.getBpRuleId());
		content.put("ecg_record_id", healthCheck.getEcgRecordId());
		content.put("ecg_rule_id", healthCheck.getEcgRuleId());
		
		long result = db.insert("health_check_record", null, content);
		db.close();
		return result;
	}
	
	public long saveBpRecord(Record record) {
		// Inserts when the id is 0 and writes the new _id back into the record; otherwise updates
		// that row. getReadableDatabase normally returns the same writable handle as
		// getWritableDatabase, and the writes in this method and many later ones depend on that.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("user_id", record.getUserId());
		content.put("dbp", record.getDbp());
		content.put("sbp", record.getSbp());
		content.put("ptt", record.getPtt());
		content.put("status", record.getStatus());
		content.put("level", record.getLevel()); //血压等级
		content.put("sbp_level", record.getSbpLevel()); //收缩压等级
		content.put("dbp_level", record.getDbpLevel()); //舒张压等级
		// getCheckDate must be non-null, because dateToSeconds calls getTime on it.
		content.put("check_date", dateToSeconds(record.getCheckDate()));
		content.put("ecg_points", record.getEcgPoints()); //保存ECG波形数据
		content.put("pulse_points", record.getPulsePoints()); //保存脉搏波形数据
		content.put("heart_rate", record.getHeartRate()); //保存心率
		
		if (record.getId() == 0) {
			long result = db.insert("bp_record", null, content);
			// The long row id is narrowed to int, so a failed insert leaves -1 in the record.
			record.setId((int) result);
		} else {
			db.update("bp_record", content, "_id=?", new String[] { 
					Long.toString(record.getId())
			});
		}

		db.close();
        
        return record.getId();
	}
	
	public long saveBpSetting(TimeSpan item) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Each user has one settings row. A row found for this user overrides whatever id the item
		// carried, so repeated saves update that row instead of adding new ones.
		Cursor cursor = db.rawQuery("select _id from bp_setting where user_id=?", new String[] { "" + item.getUserId() });
		if (cursor.moveToNext()) {
			int itemID = cursor.getInt(cursor.getColumnIndex("_id"));
			item.setId(itemID);
		}
		cursor.close();
		
		ContentValues content = new ContentValues();
		content.put("user_id", item.getUserId());
		content.put("medical_history", item.getMedicalHistory());
		content.put("take_medicine_time", item.getTakeMedicineTime());
		if (item.getId() == 0) {
			long result = db.insert("bp_setting", null, content);
			item.setId((int) result);
		} else {
			db.update("bp_setting", content, "_id=?", new String[] { 
					Long.toString(item.getId())
			});
		}

		db.close();
        
        return item.getId();
	}
	
	public long saveEcgRecord(EcgRecord record) {
		// Both dates must be set, because each goes through dateToSeconds. loadEcgStatistics sums
		// end_date-begin_date as the test seconds.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("user_id", record.getUserId());
		content.put("heart_rate", record.getHeartRate());
		content.put("leak_count", record.getLeakCount());
		content.put("stop_count", record.getStopCount());
		content.put("irregular_count", record.getIrregularCount());
		content.put("fast_count", record.getFastCount());
		content.put("slow_count", record.getSlowCount());
		content.put("begin_date", dateToSeconds(record.getStartDate()));
		content.put("end_date", dateToSeconds(record.getEndDate()));
		content.put("points_data", record.getWaveData()); //保存ECG波形数据
		if (record.getId() == 0) {
			long result = db.insert("ecg_record", null, content);
			record.setId((int) result);
		} else {
			db.update("ecg_record", content, "_id=?", new String[] { 
					Long.toString(record.getId()) 
			});
		}

		db.close();
        
        return record.getId();
	}
	
	public long saveOnlineMessage(OnlineMessage onlineMessage) {
		// Inserts or updates by id, as saveBpRecord does. Nothing here rejects a second row for
		// the same remote user and remote message id; hasOnlineMessage is the lookup for that
		// pair.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("send_date", onlineMessage.getSendDate());
		content.put("receiver_exp", onlineMessage.getReceiverExp());
		content.put("message_type", onlineMessage.getMessageType());
		content.put("content", onlineMessage.getContent());
		content.put("expired_date", onlineMessage.getExpiredDate());
		content.put("receive_date", onlineMessage.getReceiveDate());
		content.put("read_date", onlineMessage.getReceiveDate());
		content.put("remote_user_id", onlineMessage.getRemoteUserId());
		content.put("remote_message_id", onlineMessage.getRemoteMessageId());
		content.put("status", onlineMessage.getStatus());
		
		if (onlineMessage.getId() == 0) {
			int id = (int) db.insert("online_message", null, content);
			onlineMessage.setId(id);
		} else {
			db.update("online_message", content, "_id=?", new String[] { 
					Long.toString(onlineMessage.getId()) 
			});
		}
		
		db.close();
        
        return onlineMessage.getId();
	}
	
	public long saveAppConf(HealthRecord conf) {
		// The test here is id > 0, so any non-positive id inserts a new row and stores its id
		// back. The result is the row's id in both branches, or -1 from a failed insert.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("show_check_help", conf.getShowCheckHelp());
		content.put("temp_k_value", conf.getTempKValue());
		content.put("bt_address", conf.getBtAddress());
		content.put("device_sid", conf.getDeviceSid());
		content.put("temp_body_correct", conf.getTempBodyCorrect());
		content.put("temp_emv_correct", conf.getTempEmvCorrect());
		content.put("is_temp_corrected", conf.getTempCorrected());
		content.put("show_temp_correct_alert", conf.getShowTempCorrectAlert());
		content.put("used_seconds", conf.getUsedSeconds());
		content.put("online_user_id", conf.getOnlineUserId());
		content.put("lock_device", conf.getLockDevice());
		content.put("remeber_user_selection", conf.getRememberUserSelection());
		content.put("net_connection_prompt", conf.getNetConnectionPrompt());
		content.put("play_sports_sound", conf.getPlaySportsSound());
		content.put("play_help_audio", conf.getPlayHelpAudio());
		content.put("receive_online_message", conf.getReceiveOnlineMessage());
		
		long result = 0;
		if (conf.getId() > 0) {
			db.update("app_conf", content, "_id=?", new String[] {
					Integer.toString(conf.getId()),
			});
			
			result = conf.getId();
		}
		else {
			result = db.insert("app_conf", null, content);
			conf.setId((int)result);
		}
		
		db.close();
		
		return result;
	}
	
	public long saveUserInfo(UserInfo userInfo) {
		// On update, registed_date is written only when the object carries one, so a null date
		// leaves the stored value unchanged.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("login_name", userInfo.getLoginName());
		content.put("owner_user_id", userInfo.getOwnerUserId());
		content.put("nick_name", userInfo.getNickName());
		content.put("login_password", userInfo.getLoginPassword());
		content.put("year_of_birth", userInfo.getYearOfBirth());
		content.put("sex", userInfo.getSex());
		content.put("temp_correct", userInfo.getTempCorrect());
		content.put("remote_user_id", userInfo.getRemoteUserId());
		content.put("user_type", userInfo.getUserType());
		content.put("password_question", userInfo.getPasswordQuestion());
		content.put("password_answer", userInfo.getPasswordAnswer());
		if (userInfo.getRegisteredDate() != null)
			content.put("registed_date", dateToSeconds(userInfo.getRegisteredDate()));
		content.put("owner_phone_num", userInfo.getOwnerPhoneNum());
		
		long result = 0;
		if (userInfo.getId() > 0) {
			db.update("user_info", content, "_id=?", new String[] {
					Integer.toString(userInfo.getId()),
			});
			
			result = userInfo.getId();
		}
		else {
			// A new user always gets the current time as registration date, replacing any date
			// already set on the object.
			content.put("registed_date", dateToSeconds(new Date()));
			result = db.insert("user_info", null, content);
			userInfo.setId((int)result);
		}
		
		db.close();
		
		return result;
		
	}
	
	public HealthRecord loadAppConf(Context context) {
		// These defaults fill the object before the query. With no app_conf row, the caller gets
		// these values and id 0, so the next saveAppConf inserts the first row. Once a row exists,
		// every field, including the ones defaulted here, is replaced by the stored column values.
		HealthRecord info = new HealthRecord();
		info.setShowCheckHelp(1); //显示帮助
		info.setShowTempCorrectAlert(0);
		info.setLockDevice(0);
		info.setBtAddress("");
		info.setPlaySportsSound(1); //运动时播放音效
		// The help-audio default comes from a string resource and must parse as an int, or
		// parseInt throws.
		info.setPlayHelpAudio(Integer.parseInt(context.getResources().getString(R.string.play_help_audio_default)));
		info.setReceiveOnlineMessage(1);
		
		SQLiteDatabase db = this.getReadableDatabase();
		// Rows are ordered by _id and only the first is read, so the oldest row is the one in use.
		Cursor cursor = db.query("app_conf", null, null, null, null, null, "_id");
		if (cursor.moveToNext()) {
			info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			info.setShowCheckHelp(cursor.getInt(cursor.getColumnIndex("show_check_help")));
			info.setTempKValue(cursor.getFloat(cursor.getColumnIndex("temp_k_value")));
			info.setBtAddress(cursor.getString(cursor.getColumnIndex("bt_address")));
			info.setDeviceSid(cursor.getString(cursor.getColumnIndex("device_sid")));
			info.setTempBodyCorrect(cursor.getFloat(cursor.getColumnIndex("temp_body_correct")));
			info.setTempEmvCorrect(cursor.getFloat(cursor.getColumnIndex("temp_emv_correct")));
			info.setTempCorrected(cursor.getInt(cursor.getColumnIndex("is_temp_corrected")));
			info.setShowTempCorrectAlert(cursor.getInt(cursor.getColumnIndex("show_temp_correct_alert")));
			info.setUsedSeconds(cursor.getLong(cursor.getColumnIndex("used_seconds")));
			info.setOnlineUserId(cursor.getLong(cursor.getColumnIndex("online_user_id")));
			info.setLockDevice(cursor.getInt(cursor.getColumnIndex("lock_device")));
			info.setRememberUserSelection(cursor.getInt(cursor.getColumnIndex("remeber_user_selection")));
			info.setNetConnectionPrompt(cursor.getInt(cursor.getColumnIndex("net_connection_prompt")));
			info.setPlaySportsSound(cursor.getInt(cursor.getColumnIndex("play_sports_sound")));
			info.setPlayHelpAudio(cursor.getInt(cursor.getColumnIndex("play_help_audio")));
			info.setReceiveOnlineMessage(cursor.getInt(cursor.getColumnIndex("receive_online_message")));
		}
		cursor.close();
		db.close();
		
		return info;
	}
	
	public HelpConf loadHelpConf(String className, int userId) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// The lookup uses the same class_name and user_id pair that saveHelpConf uses; only the
		// first row by _id is read.
		Cursor cursor = db.query("help_conf", null, "class_name=? and user_id=?", new String[] {
				className, "" + userId
		}, null, null, "_id");
		// With no match, the result is an empty HelpConf with id 0 rather than null. userId 0
		// selects the shared setting.
		HelpConf result = new HelpConf();
		if (cursor.moveToNext()) {
			result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			result.setClassName(cursor.getString(cursor.getColumnIndex("class_name")));
			result.setHideHelp(cursor.getInt(cursor.getColumnIndex("hide_help")));
		}
		cursor.close();
		db.close();
		
		return result;
	}
	
	public UserInfo findUserById(int localUserId) {
		// Matches the local autoincrement _id and returns null when no row has it;
		// findUserByRemoteId below matches remote_user_id instead.
		UserInfo userInfo = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("user_info", null, "_id=?", new String[] { "" + localUserId }, 
				null, null, " _id");
		if (cursor.moveToFirst()) {
			userInfo = new UserInfo();
			readUserInfo(cursor, userInfo);
		}
		cursor.close();
		db.close();

		return userInfo;
	}
	
	public UserInfo findUserByRemoteId(long remoteUserId) {
		UserInfo userInfo = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// If several local rows share one remote id, the row with the smallest _id is returned.
		Cursor cursor = db.query("user_info", null, "remote_user_id=?", new String[] { "" + remoteUserId }, 
				null, null, " _id");
		if (cursor.moveToFirst()) {
			userInfo = new UserInfo();
			readUserInfo(cursor, userInfo);
		}
		cursor.close();
		db.close();

		return userInfo;
	}
	
	public List<Map> listDiseaseKeywordHistory() {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Only the 20 most recent searches are returned, newest first. saveDiseaseKeyword
		// refreshes search_date when a keyword is repeated, so a repeat moves to the top instead
		// of appearing twice.
		Cursor cursor = db.rawQuery("select * from disease_keyword_history order by search_date desc limit 20", null);
		
		List<Map> results = new ArrayList<Map>();
		while (cursor.moveToNext()) {
			Map item = new HashMap();
			item.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
			item.put("keyword", cursor.getString(cursor.getColumnIndex("keyword")));
			// search_date is converted back to a Date. Callers read the map keys id, keyword and
			// search_date.
			item.put("search_date", secondsToDate(cursor.getLong(cursor.getColumnIndex("search_date"))));
			
			results.add(item);
		}
		cursor.close();
		db.close();
		
		return results;
	}
	
	public List<Map> listTempRecords(int parentTypeId, int tempTypeId) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Both ids are ints concatenated into the SQL, so only digits and a minus sign can appear.
		// tempTypeId 0 also matches rows whose temp_type_id is null; any other value must match
		// exactly. The newest 100 rows by _id are returned.
		String sql = "select * from temp_record where parent_type_id=" + parentTypeId;
		if (tempTypeId == 0)
			sql += " and (temp_type_id=0 or temp_type_id is null)";
		else
			sql += " and temp_type_id=" + tempTypeId;
		sql += " order by _id desc ";
		sql += " limit 100";
		Cursor cursor = db.rawQuery(sql, new String[] {
				
			});
		
		List<Map> results = new ArrayList<Map>();
		while (cursor.moveToNext()) {
			Map item = new HashMap();
			item.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
			item.put("temp_type_id", cursor.getInt(cursor.getColumnIndex("temp_type_id")));
			item.put("parent_type_id", cursor.getInt(cursor.getColumnIndex("parent_type_id")));
			item.put("object_name", cursor.getString(cursor.getColumnIndex("object_name")));
			item.put("temperature", cursor.getFloat(cursor.getColumnIndex("temperature")));
			item.put("test_date", secondsToDate(cursor.getLong(cursor.getColumnIndex("test_date"))));
			
			results.add(item);
		}
		cursor.close();
		db.close();
		
		return results;
	}
	
	public List<TempRecord> listTempRecordsByDate(int parentTypeId, int tempTypeId,
            Date beginDate, Date endDate) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// temp_type_id is compared with =, so rows with a null type are not returned even for
		// tempTypeId 0, unlike in listTempRecords. Both range ends are inclusive, and rows come
		// back in _id order.
		Cursor cursor = db.query("temp_record", null, "parent_type_id=? and temp_type_id=? and test_date>=? and test_date<=?", 
					new String[] {
						"" + parentTypeId, "" + tempTypeId, "" + dateToSeconds(beginDate), "" + dateToSeconds(endDate)
				}, null, null, " _id");
		
		List<TempRecord> results = new ArrayList<TempRecord>();
		while (cursor.moveToNext()) {
			TempRecord result = new TempRecord();
			result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			// The type id is copied from the argument. The parent type and user id are not set on
			// the returned records.
			result.setTempTypeId(tempTypeId);
			result.setTemperature(cursor.getFloat(cursor.getColumnIndex("temperature")));
			result.setTestDate(secondsToDate(cursor.getLong(cursor.getColumnIndex("test_date"))));
			result.setObjectName(cursor.getString(cursor.getColumnIndex("object_name")));
			
			results.add(result);
		}
		cursor.close();
		db.close();
		
		return results;
	}
	
	public List<UserSyncInfo> listUserHeightWeights(int userId, long planId) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The join reads the plan row only for its begin_date and end_date, so a planId with no
		// row gives an empty list. Both window ends are inclusive, and results are sorted by
		// check_date.
		List<UserSyncInfo> results = new ArrayList<UserSyncInfo>();
		//只取运动计划期间内的记录
		Cursor cursor = db.rawQuery("select up.* from user_height_weight up,sports_plan sp where " +
				"up.user_id=? and sp._id=? and up.check_date>=sp.begin_date and up.check_date<=sp.end_date " +
				"order by up.check_date", 
			new String[] {
			"" + userId, "" + planId
		});
		
		while (cursor.moveToNext()) {
			UserSyncInfo item = new UserSyncInfo();
			readUserHeightWeight(cursor, item);
			
			results.add(item);
		}
		cursor.close();
		db.close();
		
		return results;
	}
	
	/**
	 * 加载指定校准类型的最新一条血压校准记录
	 * @param userId
	 * @param correctTypes 以逗号分隔的校准类型
	 * @return
	 */
	public List<cn.com.callador.pocket_health.mobi.bp.model.Measurement> listBpInits(int userId, String correctTypes) {
		SQLiteDatabase db = this.getReadableDatabase();
		// One placeholder is built per comma-separated type, so the types are bound as arguments
		// rather than written into the SQL. Example: "1, 3" gives "in (?,?)" with the arguments
		// userId, "1" and "3" after trimming.
		String[] types = correctTypes.split(",");
		StringBuilder placeholders = new StringBuilder();
		List<String> args = new ArrayList<String>();
		args.add("" + userId);
		for (int i = 0; i < types.length; i++) {
			placeholders.append(i == 0 ? "?" : ",?");
			args.add(types[i].trim());
		}
		// Ordering by _id desc makes the first row the newest calibration among the requested
		// types.
		Cursor cursor = db.rawQuery("select * from bp_init where user_id=? and correct_type in (" + placeholders
				+ ") order by _id desc", args.toArray(new String[0]));
		List<cn.com.callador.pocket_health.mobi.bp.model.Measurement> results = new ArrayList<cn.com.callador.pocket_health.mobi.bp.model.Measurement>();
		while (cursor.moveToNext()) {
			cn.com.callador.pocket_health.mobi.bp.model.Measurement result = new cn.com.callador.pocket_health.mobi.bp.model.Measurement();
			result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			result.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
			result.setDbp(cursor.getFloat(cursor.getColumnIndex("dbp")));
			result.setSbp(cursor.getFloat(cursor.getColumnIndex("sbp")));
			result.setFirstPtt(cursor.getFloat(cursor.getColumnIndex("first_ptt")));
			result.setDbpParam(cursor.getFloat(cursor.getColumnIndex("dbp_param")));
			result.setSbpParam(cursor.getFloat(cursor.getColumnIndex("sbp_param")));
			result.setCorrectDate(secondsToDate(cursor.getLong(cursor.getColumnIndex("correct_date"))));
			result.setCorrectType(cursor.getInt(cursor.getColumnIndex("correct_type")));
			result.setCorrectTimes(cursor.getInt(cursor.getColumnIndex("correct_times")));
			result.setGroupFlag(cursor.getString(cursor.getColumnIndex("group_flag")));
			result.setSbpParam(cursor.getFloat(cursor.getColumnIndex("sbp_param")));
			result.setLowA(cursor.getFloat(cursor.getColumnIndex("low_a")));
			result.setLowB(cursor.getFloat(cursor.getColumnIndex("low_b")));
			result.setHighA(cursor.getFloat(cursor.getColumnIndex("high_a")));
			result.setHighB(cursor.getFloat(cursor.getColumnIndex("high_b")));
			result.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			// Because of the break below, the list holds at most one element, and it is empty when
			// the user has no calibration of those types.
			results.add(result);
			
			break; //只取最新一条
		}
		cursor.close();
		db.close();
		
        return results;
	}
	
	public List<Measurement> listHealthCheckRecords(int userId, String beginDate, String endDate, String testParam) {
		// beginDate and endDate are day strings in yyyy-MM-dd form. They are widened to 00:00:00
		// of the first day and 23:59:59 of the last, both inclusive, so passing the same string
		// twice returns that whole day.
		List<Measurement> items = new ArrayList<Measurement>();
		SQLiteDatabase db = this.getReadableDatabase();
		
		long b_date_long = 0;
		long e_date_long;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			b_date_long = dateToSeconds(sdf.parse(beginDate + " 00:00:00"));
			e_date_long = dateToSeconds(sdf.parse(endDate + " 23:59:59"));
		} catch (ParseException e) {
			e.printStackTrace();
			// If either string fails to parse, the end bound becomes 0 (the start instant), so the
			// query normally finds nothing. The begin bound is 0 or its parsed value, depending on
			// which parse failed.
			e_date_long = 0;
		}

		String sql = "user_id=? and check_date>=? and check_date<=? ";
        // testParam "oxygen" and "heartRate" both require oxygen>0, and "body_temperature"
        // requires body_temperature>0. Null or any other value adds no filter.
        if (testParam != null) {
        	if (testParam.equals("oxygen") || testParam.equals("heartRate")) {
				sql += " and oxygen>0";
			} else if (testParam.equals("body_temperature")) {
				sql += " and body_temperature>0 ";
			}
        }
		Cursor cursor = db.query("health_check_record", null, sql, new String[] {
					"" + userId, "" + b_date_long, "" + e_date_long
				}, null, null, " check_date");
		
		while (cursor.moveToNext()) {
			Measurement item = new Measurement();
			
			// Every numeric column is read as a string and parsed, so a NULL in any of them
			// throws. saveHealthCheck sets all of them, and the version 98 upgrade fills the four
			// newer id columns with 0 for older rows.
			item.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))));
			item.setUserId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("user_id"))));
			item.setOxygen(Integer.parseInt(cursor.getString(cursor.getColumnIndex("oxygen"))));
			item.setHeartRate(Integer.parseInt(cursor.getString(cursor.getColumnIndex("heart_rate"))));
			item.setBodyTemperature(Float.parseFloat(cursor.getString(cursor.getColumnIndex("body_temperature"))));
			item.setHealthLevel(Integer.parseInt(cursor.getString(cursor.getColumnIndex("health_level"))));
			item.setCheckDate(secondsToDate(Long.parseLong(cursor.getString(cursor.getColumnIndex("check_date")))));
			item.setOxygenRuleId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("oxygen_rule_id"))));
			item.setHeartRateRuleId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("heart_rate_rule_id"))));
			item.setTemperatureRuleId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("temperature_rule_id"))));
			item.setWaveFormData(cursor.getString(cursor.getColumnIndex("wave_form_data")));
			item.setBpRecordId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("bp_record_id"))));
			item.setBpRuleId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("bp_rule_id"))));
			item.setEcgRecordId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("ecg_record_id"))));
			item.setEcgRuleId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("ecg_rule_id"))));
			items.add(item);
		}
		cursor.close();
		db.close();
		
        return items;
	}
	
	public List<Record> listBpRecords(int userId, Date beginDate, Date endDate) {
		// Both bounds are inclusive, and rows are sorted by check_date, oldest first.
		// loadBpRecordsByGroup calls this method once per range.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from bp_record where user_id=? and check_date>=? and check_date<=? order by check_date",
				new String[] { "" + userId, "" + dateToSeconds(beginDate), "" + dateToSeconds(endDate) });
		
		List<Record> result = new ArrayList<Record>();
		while (cursor.moveToNext()) {
			Record item = new Record();
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
			item.setDbp(cursor.getFloat(cursor.getColumnIndex("dbp")));
			item.setSbp(cursor.getFloat(cursor.getColumnIndex("sbp")));
			item.setPtt(cursor.getFloat(cursor.getColumnIndex("ptt")));
			item.setCheckDate(secondsToDate(cursor.getLong(cursor.getColumnIndex("check_date"))));
			item.setPulsePoints(cursor.getString(cursor.getColumnIndex("pulse_points")));
			item.setEcgPoints(cursor.getString(cursor.getColumnIndex("ecg_points")));
			item.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
			item.setSbpLevel(cursor.getInt(cursor.getColumnIndex("sbp_level")));
			item.setDbpLevel(cursor.getInt(cursor.getColumnIndex("dbp_level")));
			item.setHeartRate(cursor.getInt(cursor.getColumnIndex("heart_rate")));
			item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			result.add(item);
		}
		cursor.close();
		db.close();
		
		return result;
	}
	
	public List<Map> listFoodPlans(long sportsPlanId, int userId) {
		// Returns maps keyed planName and foodsMap; the foods_map text is passed through as
		// stored.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from food_plan where sports_plan_id=? and user_id=?", 
			new String[] {
			"" + sportsPlanId, "" + userId
		});
		
		List<Map> results = new ArrayList<Map>();
		while (cursor.moveToNext()) {
			Map item = new HashMap();
			item.put("planName", cursor.getString(cursor.getColumnIndex("plan_name")));
			item.put("foodsMap", cursor.getString(cursor.getColumnIndex("foods_map")));
			
			results.add(item);
		}
		cursor.close();
		
		db.close();
		
		return results;
	}
	
	public List<ProgressRecord> listSportsRecords(UserInfo userInfo, Date beginDate, Date endDate) {
		// The date filter applies only when both dates are given. A session is included only if it
		// starts on or after beginDate and ends on or before endDate, so a session that crosses
		// either bound is left out.
		String sql = "select * from sports_record2 where user_id=" + userInfo.getId();
		if (beginDate != null && endDate != null)
			sql += " and begin_time>=" + dateToSeconds(beginDate) + " and end_time<=" + dateToSeconds(endDate);
		sql += " order by begin_time";
		
		List<ProgressRecord> results = new ArrayList<ProgressRecord>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] {
				
			});
		while (cursor.moveToNext()) {
			ProgressRecord item = new ProgressRecord();
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
			item.setBeginTime(secondsToDate(cursor.getLong(cursor.getColumnIndex("begin_time"))));
			item.setEndTime(secondsToDate(cursor.getLong(cursor.getColumnIndex("end_time"))));
			item.setCalories(cursor.getFloat(cursor.getColumnIndex("calcories")));
			item.setStepCount(cursor.getInt(cursor.getColumnIndex("step_count")));
			item.setDistance(cursor.getFloat(cursor.getColumnIndex("distence")));
			item.setHeartRate(cursor.getInt(cursor.getColumnIndex("heart_rate")));
			// The duration comes from the stored times, each already cut to whole seconds.
			// Example: begin 100 and end 1900 seconds on the stored scale give 1800.
			item.setDurationSeconds((item.getEndTime().getTime() - item.getBeginTime().getTime()) / 1000); //运动秒数
			item.setSportsId(cursor.getInt(cursor.getColumnIndex("sports_id")));
			item.setOxygenSportsTime(cursor.getLong(cursor.getColumnIndex("oxygen_sports_time")));
			
			results.add(item);
		}
		cursor.close();
		db.close();
		
		return results;
	}
	
	public List<SessionRecord> listSportsPlanDetails(Date executeDate, long planId) {
		// executeDate is set to 00:00:00 in place, so the caller's Date object changes. The filter
		// is an exact match and finds a row only if its execute_date was stored at that midnight.
		// planId 0 means no plan filter; with a null date as well, every detail row is returned.
		SQLiteDatabase db = this.getReadableDatabase();
		
		List<String> params = new ArrayList<String>();
		String sql = "select * from sports_plan_detail ";
		if (executeDate != null) {
			sql += " where ";
			
			executeDate.setHours(0);
			executeDate.setMinutes(0);
			executeDate.setSeconds(0);
			sql += " execute_date=?";
			params.add("" + dateToSeconds(executeDate));
		}
		if (planId != 0) {
			// Parameters are appended in the same order as their placeholders, date first, so the
			// bound values line up.
			sql += (params.size() == 0 ? "where" : "and") + " plan_id=?";
			params.add("" + planId);
		}
		Cursor cursor = db.rawQuery(sql, params.toArray(new String[0]));
		
		List<SessionRecord> results = new ArrayList<SessionRecord>();
		while (cursor.moveToNext()) {
			SessionRecord item = new SessionRecord();
			readSportsPlanDetail(cursor, item);
			
			results.add(item);
		}
		cursor.close();
		
		db.close();
		
		return results;
	}
	
	public List<UserInfo> listUsers(int[] userTypes) {
		// Builds an OR of conditions. A positive type adds user_type=N, and zero or a negative
		// type adds 1=1, which matches every user. Example: {1, 2} gives "where (user_type=1) or
		// (user_type=2)", and {0} lists all users. An empty array adds no where clause.
		List<UserInfo> results = new ArrayList<UserInfo>();
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select * from user_info ";
		if (userTypes.length > 0) {
			sql += "where ";
			for (int i = 0; i < userTypes.length; i++) {
				if (userTypes[i] > 0)
					sql += (i == 0 ? "" : " or ") + "(user_type=" + userTypes[i] + ")";
				else
					sql += (i == 0 ? "" : " or ") + "1=1";
			}
		}
		// Users with the same owner number stay together and then follow in creation order. Rows
		// with a null number come first, because SQLite sorts NULL lowest.
		sql += " order by owner_phone_num,_id ";
		Cursor cursor = db.rawQuery(sql, new String[] {
				
			});
		while (cursor.moveToNext()) {
			UserInfo userInfo = new UserInfo();
			readUserInfo(cursor, userInfo);
			
			results.add(userInfo);
		}
		cursor.close();
		db.close();
		
		return results;
	}
	
	public Map loadBpRecordsByGroup(int userId, List<DateRange> ranges) {
		// Each range makes its own listBpRecords call, with its own open and close of the handle.
		// A range whose label repeats an earlier one overwrites that entry in the map.
		Map result = new HashMap();
		
		for (DateRange range : ranges) {
			List<Record> items = listBpRecords(userId, range.getStartDate(), range.getEndDate());
			result.put(range.getLabel(), items);
		}
		
		return result;
	}
	
	public void saveDebugUpload(int userId, int status, String appVersionName) {
		// Keeps one row per user: an existing row gets the new status and version name, and
		// otherwise one row is inserted.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from debug_user_upload where user_id=?", new String[] {
				"" + userId
		});
		
		if (!cursor.moveToNext()) {
			db.execSQL("insert into debug_user_upload(user_id,upload_status,version_name) values(?,?,?)", new Object[] {
				userId, status, appVersionName
			});
		} else {
			int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
			db.execSQL("update debug_user_upload set upload_status=?,version_name=? where _id=?", new Object[] {
				status, appVersionName, recordId
			});
		}
		cursor.close();
		
		db.close();
	}
	
	/**
	 * 保存在线更新标记，下载地址经过编码后保存
	 */
	public void saveOtaFlag(int otaFlag, String downloadUrl, int fileSize, int validNum) {
		// The delete and the insert run as separate statements, so the table holds at most the row
		// inserted last. The URL is stored after AsciiReverser.reverseAsciiChars, and loadOtaFlag
		// applies the same call when reading it back.
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("delete from ota_flag_table");
		db.execSQL("insert into ota_flag_table(ota_flag,download_url,file_size,valid_num) values(?,?,?,?)", new Object[] {
			otaFlag, AsciiReverser.reverseAsciiChars(downloadUrl), fileSize, validNum
		});
		db.close();
	}
	
	/**
	 * 保存运动计划中的食品方案
	 * @param sportsPlanId
	 * @param userId
	 * @param planName
	 * @param foodsMap
	 */
	public void saveFoodPlan(long sportsPlanId, int userId, String planName, String foodsMap) {
		// A food plan is identified by sports plan id, user id and plan name together. When a
		// matching row exists, only its foods_map is replaced.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from food_plan where sports_plan_id=? and user_id=? and plan_name=?", 
			new String[] {
			"" + sportsPlanId, "" + userId, planName
		});
		
		int foodPlanId = 0;
		if (cursor.moveToNext()) {
			foodPlanId = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		
		if (foodPlanId == 0)
			db.execSQL("insert into food_plan(sports_plan_id,user_id,plan_name,foods_map) values(?,?,?,?)", new Object[] {
				sportsPlanId, userId, planName, foodsMap
			});
		else
			db.execSQL("update food_plan set foods_map=? where _id=?", new Object[] {
				foodsMap, foodPlanId
			});
		
		db.close();
	}
	
	public void deleteFoodPlan(long planId, String planName) {
		// No user filter is applied, so matching rows of every user are deleted.
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("delete from food_plan where sports_plan_id=? and plan_name=?", new Object[] {
			planId, planName
		});
		db.close();
	}
	
	public void shiftSportsPlan(long planId, Date beginDate, int shiftDays, int executedDays) {
		// Moves the plan by shiftDays whole days: detail rows dated on or after beginDate, and the
		// plan's end_date, gain shiftDays * 86400 seconds. Example: shiftDays 2 adds 172800, and a
		// negative value moves them earlier. The long literals keep the product in long
		// arithmetic.
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("update sports_plan_detail set execute_date=execute_date+? where plan_id=? and execute_date>=?", new Object[] {
				shiftDays * 24L * 60L * 60L, planId, dateToSeconds(beginDate)
			});
		db.execSQL("update sports_plan set end_date=end_date+? where _id=?", new Object[] {
			shiftDays * 24L * 60L * 60L, planId
		});
		
		Cursor cursor = db.rawQuery("select * from sports_plan where _id=?", new String[] {
			"" + planId
		});
		// The plan is read after the end_date shift but before any begin_date change, so item
		// carries the new end and the old begin.
		TrainingPlan item = new TrainingPlan();
		if (cursor.moveToNext()) {
			readSportsPlan(item, cursor);
		}
		cursor.close();

		// begin_date moves too only when diffDateKeys returns 0 for the plan's stored begin date
		// and beginDate. Otherwise the plan start stays where it was.
		if (DateTimeUtil.diffDateKeys(item.getBeginDate(), beginDate) == 0) {
			db.execSQL("update sports_plan set begin_date=begin_date+? where _id=?", new Object[] {
					shiftDays * 24L * 60L * 60L, planId
			});
		}
		
		// Only executedDays equal to 2 rebuilds the details from the plan as read above. Any other
		// value keeps the shifted rows as they are.
		if (executedDays == 2) {
			regeneratePlanDetails(db, item);
		}
		
		db.close();
	}
	
	public void saveAstigmatismRecord(AstigmatismRecord record) {
		// Inserts when the id is 0 and otherwise updates. The new _id is not written back, so
		// saving the same object again inserts another row.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("user_id", record.getUserId());
		content.put("test_date", dateToSeconds(record.getTestDate()));
		content.put("left_eye_is_ok", record.getLeftEyeOk());
		content.put("right_eye_is_ok", record.getRightEyeOk());
		content.put("health_level", record.getHealthLevel());
		content.put("remark", record.getRemark());
		
		if (record.getId() == 0) {
			db.insert("astigmatism_record", null, content);
		} else {
			db.update("astigmatism_record", content, "_id=?", new String[] {
					Integer.toString(record.getId())
			});
		}

		db.close();
	}
	
	public void saveBpInit(cn.com.callador.pocket_health.mobi.bp.model.Measurement correct) {
		// Inserts or updates the calibration, storing the new id into the object on insert so that
		// a later save of the same object updates it.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("user_id", correct.getUserId());
		content.put("dbp", correct.getDbp());
		content.put("sbp", correct.getSbp());
		content.put("first_ptt", correct.getFirstPtt());
		content.put("dbp_param", correct.getDbpParam());
		content.put("sbp_param", correct.getSbpParam());
		content.put("correct_date", dateToSeconds(correct.getCorrectDate()));
		content.put("correct_type", correct.getCorrectType());
		content.put("correct_times", correct.getCorrectTimes());
		content.put("group_flag", correct.getGroupFlag());
		content.put("low_a", correct.getLowA());
		content.put("low_b", correct.getLowB());
		content.put("high_a", correct.getHighA());
		content.put("high_b", correct.getHighB());
		content.put("status", correct.getStatus());
		
		if (correct.getId() == 0) {
			correct.setId((int) db.insert("bp_init", null, content));
		} else {
			db.update("bp_init", content, "_id=?", new String[] {
					"" + correct.getId(),
			});
		}
		
		// For correct_type 3, every row with this group_flag, this one included, takes this row's
		// status. A null group_flag matches no rows, because = never holds against NULL in SQL.
		if (correct.getCorrectType() == 3) {
			//同组的校准记录同步状态
			db.execSQL("update bp_init set status=? where group_flag=?", new Object[] {
				correct.getStatus(), correct.getGroupFlag()
			});
		}

		db.close();
	}
	
	/**
	 * 根据校准参数重新计算未校准的血压记录
	 * @param calibration
	 * @param rangeConfig
	 */
	public void updateBpRecordLevels(cn.com.callador.pocket_health.mobi.bp.model.Measurement calibration, BpRangeConfig rangeConfig) {
		// Recalculates every bp_record row of the calibration's user whose status is 0. sbp and
		// dbp come from the stored ptt through BpRecordUtil, and each value is looked up in
		// rangeConfig, with 1 for the systolic value and 2 for the diastolic value.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from bp_record where user_id=? and status=?", new String[] {"" + calibration.getUserId(), "0"});
		while (cursor.moveToNext()) {
			int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
			float ptt = cursor.getFloat(cursor.getColumnIndex("ptt"));

			float correctSbp = BpRecordUtil.calcSbp(calibration, ptt);
			float correctDbp = BpRecordUtil.calcDbp(calibration, ptt);
			Reading sbpRange = rangeConfig.findRangeByValue(correctSbp, 1);
			Reading dbpRange = rangeConfig.findRangeByValue(correctDbp, 2);
			// The overall level is the higher of the two, except that 0 on either side forces 0.
			// Example: levels 2 and 1 give 2, while levels 3 and 0 give 0.
			int maxLevel = Math.max(sbpRange.getConfidence(), dbpRange.getConfidence());
			if (sbpRange.getConfidence() == 0 || dbpRange.getConfidence() == 0)
				maxLevel = 0;

			// Setting status to 1 in the same update stops later calls from recalculating this row
			// again.
			db.execSQL("update bp_record set sbp=?,dbp=?,sbp_level=?,dbp_level=?,level=?,status=? where _id=?", new Object[] {
				correctSbp, correctDbp, sbpRange.getConfidence(), dbpRange.getConfidence(), maxLevel, 1, recordId
			});
			
			//同步更新当前报告中的血压记录
			if (CheckDataHolder.getInstance().getReport() != null 
					&& CheckDataHolder.getInstance().getReport().getBpRecord() != null
					&& CheckDataHolder.getInstance().getReport().getBpRecord().getId() == recordId) {
				// The in-memory report changes only when its blood pressure record has this id, so
				// a report already on screen shows the new values without reading the database
				// again.
				CheckDataHolder.getInstance().getReport().getBpRecord().setSbp(correctSbp);
				CheckDataHolder.getInstance().getReport().getBpRecord().setDbp(correctDbp);
				CheckDataHolder.getInstance().getReport().getBpRecord().setSbpLevel(sbpRange.getConfidence());
				CheckDataHolder.getInstance().getReport().getBpRecord().setDbpLevel(dbpRange.getConfidence());
				CheckDataHolder.getInstance().getReport().getBpRecord().setLevel(maxLevel);
			}
		}
		cursor.close();
		db.close();
	}
	
	public void saveApkInstallLog(ReportRecord report) {
		// server_url is not taken from the report; it is CheckDataHolder's subtitle passed through
		// AsciiReverser.reverseAsciiChars. The new _id is not written back, so saving the same
		// object with id 0 again adds another row.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("log_id", report.getLogId());
		content.put("bt_addr", report.getBtAddr());
		content.put("apk_version_code", report.getApkVersionCode());
		content.put("used_time", report.getUsedTime());
		content.put("server_url", AsciiReverser.reverseAsciiChars(CheckDataHolder.getInstance().getSubtitle()));
		
		if (report.getId() == 0) {
			db.insert("apk_install_log", null, content);
		} else {
			db.update("apk_install_log", content, "_id=?", new String[] {
					Integer.toString(report.getId())
			});
		}

		db.close();
	}
	
	public void saveDiseaseKeyword(KeywordHolder keyword) {
		// Looks up the first row with the same keyword. If one exists, only its search_date is set
		// to now; otherwise a row is inserted, so each keyword is stored once.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select _id from disease_keyword_history where keyword=?", new String[] {
			keyword.getKeyword()
		});
		int recordId = 0;
		while (cursor.moveToNext()) {
			recordId = cursor.getInt(cursor.getColumnIndex("_id"));
			break;
		}
		cursor.close();
		
		ContentValues content = new ContentValues();
		content.put("keyword", keyword.getKeyword());
		content.put("search_date", dateToSeconds(new Date()));
		
		if (recordId == 0) {
			db.insert("disease_keyword_history", null, content);
		} else {
			db.update("disease_keyword_history", content, "_id=?", new String[] {
					Integer.toString(recordId)
			});
		}

		db.close();
	}
	
	public void saveColorVisionRecord(ColorVisionRecord record) {
		// Inserts when the id is 0 and otherwise updates; as in saveAstigmatismRecord, the new _id
		// is not copied back.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("user_id", record.getUserId());
		content.put("test_date", dateToSeconds(record.getTestDate()));
		content.put("result", record.getResult());
		content.put("health_level", record.getHealthLevel());
		content.put("remark", record.getRemark());
		
		if (record.getId() == 0) {
			db.insert("color_vision_record", null, content);
		} else {
			db.update("color_vision_record", content, "_id=?", new String[] {
					Integer.toString(record.getId())
			});
		}

		db.close();
	}
	
	public void saveIntelligenceRecord(IntelligenceRecord record) {
		// Same insert-or-update rule as the other test records, and the new _id is not copied
		// back.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("user_id", record.getUserId());
		content.put("test_date", dateToSeconds(record.getTestDate()));
		content.put("score", record.getScore());
		content.put("answers", record.getAnswers());
		
		if (record.getId() == 0) {
			db.insert("intelligence_record", null, content);
		} else {
			db.update("intelligence_record", content, "_id=?", new String[] {
					Integer.toString(record.getId())
			});
		}

		db.close();
	}
	
	/**
	 * 保存计步器设置
	 * @param item
	 */
	public void savePedometerSetting(SessionTiming item) {
		// The existing row is found by user id and step type through loadPedometerSetting, which
		// leaves its handle open; the getReadableDatabase call below gets that same handle.
		SessionTiming oldItem = loadPedometerSetting(item.getUserId(), item.getStepType());
		
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues content = new ContentValues();
		content.put("user_id", item.getUserId());
		content.put("step_type", item.getStepType());
		content.put("step_meter", item.getStepMeter());
		
		// An existing row is updated by its own id, whatever id the item carries. Only an insert
		// writes an id back to the item.
		if (oldItem == null || oldItem.getId() == 0) { //添加
			long result = db.insert("pedometer_setting", null, content);
			item.setId((int) result);
		} else { //更新
			db.update("pedometer_setting", content, "_id=?", new String[] { 
					Long.toString(oldItem.getId()) 
			});
		}
		
		db.close();
	}
	
	public void saveSportsPlan(TrainingPlan item) {
		// Both the insert and update paths rebuild the day rows through regeneratePlanDetails on
		// this same handle before it is closed.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("user_id", item.getUserId());
		content.put("activity_level", item.getActivityLevel());
		content.put("begin_date", dateToSeconds(item.getBeginDate()));
		content.put("created_date", dateToSeconds(item.getCreatedDate()));
		content.put("current_weight", item.getCurrentWeight());
		content.put("daily_eat_calories", item.getDailyEatCalories());
		content.put("daily_sports_calories", item.getDailySportsCalories());
		content.put("days", item.getDays());
		content.put("end_date", dateToSeconds(item.getEndDate()));
		content.put("goal_weight", item.getGoalWeight());
		content.put("plan_type", item.getPlanType());
		content.put("use_alarm", item.getUseAlarm());
		content.put("alarm_time", item.getAlarmTime());
		content.put("alarm_audio", item.getAlarmAudio());
		content.put("sports_setting", item.getSportsSetting());
		content.put("minutes_setting", item.getMinutesSetting());
		content.put("plan_name", item.getPlanName());
		content.put("status", item.getStatus());
		
		if (item.getId() == 0) {
			// The new id is needed first because regeneratePlanDetails stamps it on every detail
			// row, and because this user's food plans with sports_plan_id 0 or less are then
			// relinked to it.
			long result = db.insert("sports_plan", null, content);
			item.setId((int) result);
			
			//重置运动计划详情
			regeneratePlanDetails(db, item);
			
			//把未关联计划的食品方案关联到当前生成的计划ID
			db.execSQL("update food_plan set sports_plan_id=? where sports_plan_id<=? and user_id=?", new Object[] {
				result, 0, item.getUserId()
			});
		} else {
			db.update("sports_plan", content, "_id=?", new String[] { 
					Long.toString(item.getId()) 
			});
			
			//重置运动计划详情
			regeneratePlanDetails(db, item);
		}
		
		db.close();
	}
	
	public void saveSportsRecord(ProgressRecord item) {
		// Inserts when the id is 0, storing the new id back, and otherwise updates. Begin and end
		// times must be non-null, because both go through dateToSeconds.
		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues content = new ContentValues();
		content.put("user_id", item.getUserId());
		content.put("sports_type", item.getSportsType());
		content.put("begin_time", dateToSeconds(item.getBeginTime()));
		content.put("end_time", dateToSeconds(item.getEndTime()));
		content.put("calcories", item.getCalories());
		content.put("step_count", item.getStepCount());
		content.put("distence", item.getDistance());
		content.put("heart_rate", item.getHeartRate());
		content.put("sports_id", item.getSportsId());
		content.put("oxygen_sports_time", item.getOxygenSportsTime());
		
		if (item.getId() == 0) {
			long result = db.insert("sports_record2", null, content);
			item.setId((int) result);
		} else {
			db.update("sports_record2", content, "_id=?", new String[] { 
					Long.toString(item.getId()) 
			});
		}

		db.close();
	}
	
	public void saveDeviceInfo(DeviceInfo item) {
		// Inserts when the id is 0 and otherwise updates. loadHeartBeatInfo returns the first row,
		// so after repeated inserts the earliest row is the one read back.
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("hardware_version", item.getHardwareVersion());
		content.put("hardware_soft_version", item.getHardwareSoftVersion());
		
		if (item.getId() == 0) {
			db.insert("device_heart_beat_info", null, content);
		} else {
			db.update("device_heart_beat_info", content, "_id=?", new String[] {
					Integer.toString(item.getId())
			});
		}

		db.close();
	}
	
	public void saveHelpConf(HelpConf conf) {
		// The row found for this class name and user id, if any, supplies the id, so each pair
		// keeps a single row. The handle is left open at the end, and the next getReadableDatabase
		// call returns it.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query("help_conf", null, "class_name=? and user_id=?", new String[] {
			conf.getClassName(), "" + conf.getUserId()
		}, null, null, " _id");
		
		if (cursor.moveToNext()) {
			conf.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		
		ContentValues content = new ContentValues();
		content.put("class_name", conf.getClassName());
		content.put("hide_help", conf.getHideHelp());
		content.put("user_id", conf.getUserId());
		
		if (conf.getId() == 0) {
			db.insert("help_conf", null, content);
		} else {
			db.update("help_conf", content, "_id=?", new String[] {
					Integer.toString(conf.getId())
			});
		}
	}
	
	public void saveLineChartSetting(TempStats item) {
		// Inserts when the id is 0 and otherwise updates. loadLineChartSetting returns the last
		// matching row, so after an insert the newest row is the one read.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("chart_type", item.getChartType());
		content.put("chart_sub_type", item.getChartSubType());
		content.put("min_value", item.getMinValue());
		content.put("max_value", item.getMaxValue());
		content.put("degree", item.getDegree());
		content.put("x_unit", item.getXUnit());
		
		if (item.getId() == 0) {
			db.insert("line_chart_setting", null, content);
		} else {
			db.update("line_chart_setting", content, "_id=?", new String[] {
					Integer.toString(item.getId()),
			});
		}

		db.close();
	}
	
	public void saveTempRecord(TempRecord item) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("object_name", item.getObjectName());
		// The test date must be non-null for dateToSeconds. countTempRecords and
		// listTempRecordsByDate compare their ranges against this seconds value.
		content.put("test_date", dateToSeconds(item.getTestDate()));
		content.put("temperature", item.getTemperature());
		content.put("temp_type_id", item.getTempTypeId());
		content.put("parent_type_id", item.getParentTypeId());
		content.put("user_id", item.getUserId());
		
		// Always inserts a new row.
		db.insert("temp_record", null, content);
		db.close();
	}
	
	public void saveTempTypeConfig(TempEntry item) {
		// Inserts when the id is 0 and otherwise updates; the new id is not written back to the
		// item.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("parent_type_id", item.getParentTypeId());
		content.put("type_name", item.getTypeName());
		content.put("user_id", item.getUserId());
		
		if (item.getId() == 0) {
			db.insert("temp_type_config", null, content);
		} else {
			db.update("temp_type_config", content, "_id=?", new String[] {
					Integer.toString(item.getId()),
			});
		}

		db.close();
	}
	
	public void saveUserHeightWeight(UserSyncInfo item) {
		// The date is set to 07:30:00 of its day, so every save for one user and day gets the same
		// check_date. A Date passed in is changed in place, and a null date becomes today.
		Date checkDate = item.getCheckDate();
		float height = item.getHeight();
		float weight = item.getWeight();
		int heartRate = item.getMorningHeartRate();
		long userId = item.getUserId();
		if (checkDate == null)
			checkDate = new Date();
		checkDate.setHours(7);
		checkDate.setMinutes(30);
		checkDate.setSeconds(0);
		long checkDateTick = dateToSeconds(checkDate);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from user_height_weight where user_id=? and check_date=?", new String[] {
			""+userId,""+checkDateTick
		});
		if (cursor.moveToNext()) {
			//未提供的值沿用已有记录
			if (height <= 0)
				height = cursor.getFloat(cursor.getColumnIndex("height"));
			// Example: a save with height 0 and weight 65 keeps the stored height and writes 65.
			if (weight <= 0)
				weight = cursor.getFloat(cursor.getColumnIndex("weight"));
			if (heartRate <= 0)
				heartRate = cursor.getInt(cursor.getColumnIndex("morning_heart_rate"));
			// glu and blood_type are read back and written unchanged, so this method never alters
			// them on an existing row. A new row starts with glu 0 and a null blood type.
			float glu = cursor.getFloat(cursor.getColumnIndex("glu"));
			String bloodType = cursor.getString(cursor.getColumnIndex("blood_type"));
			// The update matches on user and check_date rather than on _id, so every row with that
			// pair is changed.
			db.execSQL("update user_height_weight set height=?,weight=?,morning_heart_rate=?,glu=?,blood_type=? where user_id=? and check_date=?", new Object[] {
				height, weight, heartRate, glu, bloodType, userId, checkDateTick
			});
		} else {
			db.execSQL("insert into user_height_weight(user_id,height,weight,check_date,morning_heart_rate,glu,blood_type) " +
					"values(?,?,?,?,?,?,?)", new Object[] {
				userId, height, weight, checkDateTick, heartRate, 0f, null
			});
		}
		cursor.close();
		db.close();
	}
	
	public void execRawSql(String sql) {
		// Runs the statement as given on a writable handle and closes the handle. Any SQL error
		// reaches the caller.
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
	
	public void execSql(String sql, Object[] params) {
		// Same as execRawSql, except that params are bound to the ? placeholders; the delete
		// helpers below use it.
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql, params);
		db.close();
	}
	
	/**
	 * 同步系统预设的混合运动项，已存在的项不再重复插入
	 * @param items
	 */
	public void syncMixedSports(List<SportsItem> items) {
		// Removes from the caller's list every item whose system id already appears on a stored
		// preset row, then inserts the rest with user_id 0. The list passed in is modified.
		// Example: with stored system ids 1 and 2 and items 1, 2 and 3, only item 3 is inserted.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from mixed_sports where system_id<>?", new String[] { "0" });
		while (cursor.moveToNext()) {
			for (int i = 0; i < items.size(); i++) {
				// Only the first matching item is removed for each stored row, so two items
				// sharing a new system id are both inserted.
				if (items.get(i).getSystemId() == cursor.getInt(cursor.getColumnIndex("system_id"))) {
					// The loop breaks right after the removal, so the element that shifts into
					// position i is never skipped by a continuing index.
					items.remove(i);
					
					break;
				}
			}
		}
		cursor.close();
		
		for (SportsItem item : items) {
			db.execSQL("insert into mixed_sports(name,sports,minutes,system_id,user_id) values(?,?,?,?,?)", new Object[] {
				item.getName(), item.getSports(), item.getMinutes(), item.getSystemId(), 0
			});
		}
		
		db.close();
	}
	
	public void saveSportsPlanFromMap(Map dataMap) {
		// Every key read with toString must be present, and numeric keys must hold numeric
		// strings. Only alarmAudio may be missing, in which case it becomes an empty string. Dates
		// are expected as seconds on the dateToSeconds scale.
		TrainingPlan item = new TrainingPlan();
		item.setUserId(Long.parseLong(dataMap.get("localUserId").toString()));
		item.setActivityLevel(Integer.parseInt(dataMap.get("activityLevel").toString()));
		item.setBeginDate(secondsToDate(Long.parseLong(dataMap.get("beginDate").toString())));
		item.setCreatedDate(secondsToDate(Long.parseLong(dataMap.get("createdDate").toString())));
		item.setCurrentWeight(Float.parseFloat(dataMap.get("currentWeight").toString()));
		item.setDailyEatCalories(Float.parseFloat(dataMap.get("dailyEatCalories").toString()));
		item.setDailySportsCalories(Float.parseFloat(dataMap.get("dailySportsCalories").toString()));
		item.setDays(Integer.parseInt(dataMap.get("days").toString()));
		item.setEndDate(secondsToDate(Long.parseLong(dataMap.get("endDate").toString())));
		item.setGoalWeight(Float.parseFloat(dataMap.get("goalWeight").toString()));
		item.setPlanType(Integer.parseInt(dataMap.get("planType").toString()));
		item.setUseAlarm(Integer.parseInt(dataMap.get("useAlarm").toString()));
		item.setAlarmTime(Integer.parseInt(dataMap.get("alarmTime").toString()));
		item.setAlarmAudio(dataMap.get("alarmAudio") == null ? "" : dataMap.get("alarmAudio").toString());
		item.setSportsSetting(dataMap.get("sportsSetting").toString());
		item.setMinutesSetting(dataMap.get("minutesSetting").toString());
		item.setPlanName(dataMap.get("planName").toString());
		item.setStatus(Integer.parseInt(dataMap.get("status").toString()));
		
		long beginDate = dateToSeconds(new Date());
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sports_plan where plan_type=? and user_id=? and begin_date<=? and end_date>=?", 
			new String[] {
				"" + item.getPlanType(), "" + item.getUserId(), "" + beginDate, "" + beginDate
			});
		cursor.moveToNext();
		cursor.close();
		db.close();
			
		//更新运动计划表
		saveSportsPlan(item);
	}
	
	public boolean hasOnlineMessage(long remoteUserId, long remoteMessageId) {
		// True when a row already exists for this pair of remote user id and remote message id.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select _id from online_message where remote_user_id=? and remote_message_id=?", new String[] {
			"" + remoteUserId, "" + remoteMessageId
		});
		boolean isFind = cursor.moveToNext();
		cursor.close();
		db.close();
		
		return isFind;
	}
	
	public int countTempRecords(int parentTypeId, int tempTypeId,
            Date beginDate, Date endDate) {
		
		// Uses the same filter as listTempRecordsByDate, so for equal arguments the count equals
		// the size of that list.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query("temp_record", new String[]{ "count(*) as c" }, "parent_type_id=? and temp_type_id=? and test_date>=? and test_date<=?", 
					new String[] {
						"" + parentTypeId, "" + tempTypeId, "" + dateToSeconds(beginDate), "" + dateToSeconds(endDate)
				}, null, null, null);
		
		// count(*) always yields one row, so the loop reads it once and stops.
		int result = 0;
		while (cursor.moveToNext()) {
			result = cursor.getInt(0);
			break;
		}

		cursor.close();
		db.close();
		
		return result;
	}
	
	public ReportRecord loadApkInstallLog() {
		// Reads only the first row and returns null when the table is empty. server_url is
		// returned as stored, without the reverseAsciiChars call that saveApkInstallLog applied.
		ReportRecord item = null;
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from apk_install_log", null);
		while (cursor.moveToNext()) {
			item = new ReportRecord();
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setLogId(cursor.getLong(cursor.getColumnIndex("log_id")));
			item.setBtAddr(cursor.getString(cursor.getColumnIndex("bt_addr")));
			item.setApkVersionCode(cursor.getInt(cursor.getColumnIndex("apk_version_code")));
			item.setUsedTime(cursor.getLong(cursor.getColumnIndex("used_time")));
			item.setServerUrl(cursor.getString(cursor.getColumnIndex("server_url")));
			break;
		}
		cursor.close();
		db.close();
		
		return item;
	}
	
	/**
	 * 加载计步器设置
	 * @param userId
	 * @param stepType
	 * @return
	 */
	public SessionTiming loadPedometerSetting(long userId, int stepType) {
		// Returns the first row for the user and step type, or null when there is none. The handle
		// is not closed here, so it stays open for the next caller.
		Cursor cursor = this.getReadableDatabase().rawQuery("select * from pedometer_setting where user_id=? and step_type=?", new String[] { 
			"" + userId, "" + stepType });
		SessionTiming result = null;
		while (cursor.moveToNext()) {
			result = new SessionTiming();
			result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			result.setUserId(userId);
			result.setStepType(stepType);
			result.setStepMeter(cursor.getFloat(cursor.getColumnIndex("step_meter")));
			
			break;
		}
		cursor.close();
		
		return result;
	}
	
	public HelpConf loadHelpConfByName(String className) {
		return this.loadHelpConf(className, 0); //查询通用配置
	}
	
	public TempStats loadLineChartSetting(int chartType, int chartSubType) {
		// The loop has no break, so each row overwrites result and the last matching row in _id
		// order, the newest, is returned; the result is null when nothing matches.
		TempStats result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("line_chart_setting", null, "chart_type=? and chart_sub_type=?", new String[] {
					"" + chartType, "" + chartSubType,
				}, null, null, " _id");
		while (cursor.moveToNext()) {
			result = new TempStats();
			result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			result.setChartType(chartType);
			result.setChartSubType(chartSubType);
			result.setMinValue(cursor.getFloat(cursor.getColumnIndex("min_value")));
			result.setMaxValue(cursor.getFloat(cursor.getColumnIndex("max_value")));
			result.setDegree(cursor.getFloat(cursor.getColumnIndex("degree")));
			result.setXUnit(cursor.getInt(cursor.getColumnIndex("x_unit")));
		}
		cursor.close();
		db.close();
		
        return result;
	}
	
	/**
	 * 统计指定时间段内的心电检测结果
	 * @param userId
	 * @param beginDate
	 * @param endDate
	 * @return 以列名为键的统计值
	 */
	public Map loadEcgStatistics(int userId, Date beginDate, Date endDate) {
		// Aggregates without GROUP BY always return exactly one row. The map keys are the aliases
		// test_count, test_secs, leak_count, stop_count, irregular_count, fast_count and
		// slow_count, each read as a long. test_secs is the sum of end_date-begin_date in seconds,
		// and the range applies to begin_date with both ends inclusive.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) as test_count,sum(end_date-begin_date) as test_secs,sum(leak_count) as leak_count," +
				"sum(stop_count) as stop_count,sum(irregular_count) as irregular_count,sum(fast_count) as fast_count," +
				"sum(slow_count) as slow_count from ecg_record where user_id=? and begin_date>=? and begin_date<=? order by _id",
				new String[] { "" + userId, "" + dateToSeconds(beginDate), "" + dateToSeconds(endDate) });
		Map result = new HashMap();
		if (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				result.put(cursor.getColumnName(i), cursor.getLong(i));
			}
		}
		cursor.close();
		db.close();
		
		return result;
	}
	
	/**
	 * 加载当前运动计划及其完成情况
	 * @param parameters
	 * @return
	 */
	public Map loadSportsPlanSummary(Map parameters) {
		// localUserId, planType, limitUp and limitDown must all be present and numeric. beginDate
		// and endDate below bound today from 00:00:00 to 23:59:59 local time.
		SQLiteDatabase db = this.getReadableDatabase();
		long userId = Long.parseLong(parameters.get("localUserId").toString());
		int planType = Integer.parseInt(parameters.get("planType").toString());
		int limitUp = Integer.parseInt(parameters.get("limitUp").toString());
		int limitDown = Integer.parseInt(parameters.get("limitDown").toString());
		
		Date endDate = new Date();
		endDate.setHours(23);
		endDate.setMinutes(59);
		endDate.setSeconds(59);
		
		Date beginDate = new Date();
		beginDate.setHours(0);
		beginDate.setMinutes(0);
		beginDate.setSeconds(0);
		
		Map dataMap = new HashMap();
		// The plan must contain the current moment, and only the first matching row is used; with
		// no such plan, only today's totals are returned.
		Cursor cursor = db.rawQuery("select * from sports_plan where plan_type=? and user_id=? and begin_date<=? and end_date>=?", 
			new String[] {
				"" + planType, "" + userId, "" + dateToSeconds(new Date()), "" + dateToSeconds(new Date())
			});
		
		if (cursor.moveToNext()) {
			TrainingPlan item = new TrainingPlan();
			readSportsPlan(item, cursor);
			
			Map planMap = new HashMap();
			planMap.put("id", item.getId());
			planMap.put("userId", item.getUserId());
			planMap.put("activityLevel", item.getActivityLevel());
			planMap.put("beginDate", dateToSeconds(item.getBeginDate()));
			planMap.put("createdDate", dateToSeconds(item.getCreatedDate()));
			planMap.put("currentWeight", item.getCurrentWeight());
			planMap.put("dailyEatCalories", item.getDailyEatCalories());
			planMap.put("dailySportsCalories", item.getDailySportsCalories());
			planMap.put("days", item.getDays());
			planMap.put("endDate", dateToSeconds(item.getEndDate()));
			planMap.put("goalWeight", item.getGoalWeight());
			planMap.put("planType", item.getPlanType());
			planMap.put("useAlarm", item.getUseAlarm());
			planMap.put("alarmTime", item.getAlarmTime());
			planMap.put("alarmAudio", item.getAlarmAudio());
			planMap.put("sportsSetting", item.getSportsSetting());
			planMap.put("minutesSetting", item.getMinutesSetting());
			planMap.put("planName", item.getPlanName());
			planMap.put("status", item.getStatus());
			
			dataMap.put("plan", planMap);
			
			// dayIndex is the number of detail rows dated up to the end of today, so today's row
			// counts. Example: a plan that started three days ago with one row per day gives 4.
			Cursor cur = db.rawQuery("select count(*) from sports_plan_detail where plan_id=? and execute_date<=?", new String[] {
				"" + item.getId(), "" + dateToSeconds(endDate)
			});
			if (cur.moveToNext()) {
				dataMap.put("dayIndex", cur.getInt(0));
			} else {
				dataMap.put("dayIndex", "0");
			}
			cur.close();
			
			//运动计划
			List<SessionRecord> planDetails = new ArrayList<SessionRecord>(); 
			cur = db.rawQuery("select * from sports_plan_detail where plan_id=?", new String[] { "" + item.getId() });
			while (cur.moveToNext()) {
				SessionRecord planDetail = new SessionRecord();
				readSportsPlanDetail(cur, planDetail);
				planDetails.add(planDetail);
			}
			cur.close();
			
			//按天汇总的运动记录
			List<Object[]> sportsRecords = new ArrayList<Object[]>();
			// Sessions are grouped by day number: begin_time minus its remainder modulo 86400,
			// divided by 86400. Because the seconds scale starts at local midnight, a day number
			// lines up with a local calendar day. Example: begin_time 172900 falls in day 2.
			cur = db.rawQuery(
					"select sum(end_time-begin_time),sum(calcories),sum(oxygen_sports_time),sum(step_count),sum(distence)," +
					"avg(heart_rate),(begin_time-(begin_time%86400))/86400 from sports_record2 where user_id=? and begin_time>=? and begin_time<=? " +
					"group by (begin_time-(begin_time%86400))/86400", 
					new String[] {
						"" + userId, "" + dateToSeconds(item.getBeginDate()), "" + dateToSeconds(item.getEndDate())
					});
			while (cur.moveToNext()) {
				// Each row keeps its seven values as strings: 0 total seconds, 1 calories, 2
				// oxygen sports time, 3 steps, 4 distance, 5 average heart rate, 6 day number.
				Object[] vals = new Object[7];
				for (int i = 0; i < 7; i++) {
					vals[i] = cur.getString(i);
				}
				sportsRecords.add(vals);
			}
			cur.close();
			
			//统计运动计划完成情况
			int enoughDays = 0;
			int unEnoughDays = 0;
			int notArriveDays = 0;
			int noSportsDays = 0;
			for (SessionRecord planDetail : planDetails) {
				// The detail dated today is exposed under the key detail; if several rows fall on
				// the same day, the last one wins.
				if (planDetail.getExecuteDate().getTime() / 1000 >= beginDate.getTime() / 1000
						&& planDetail.getExecuteDate().getTime() / 1000 <= endDate.getTime() / 1000) {
					Map detailMap = new HashMap();
					detailMap.put("id", planDetail.getId());
					detailMap.put("dayIndex", planDetail.getDayIndex());
					detailMap.put("executeDate", planDetail.getExecuteDate());
					detailMap.put("minutes", planDetail.getMinutes());
					detailMap.put("planId", planDetail.getPlanId());
					detailMap.put("sportsId", planDetail.getSportsId());
					detailMap.put("status", planDetail.getStatus());
					detailMap.put("userId", planDetail.getUserId());
					
					dataMap.put("detail", detailMap);
				}
				
				// Days after the current moment count as not yet reached and are not matched
				// against sessions.
				if (planDetail.getExecuteDate().getTime() / 1000 > (new Date()).getTime() / 1000) { //运动未开始的天数
					notArriveDays++;
					continue;
				}
				
				boolean findMatched = false;
				for (Object[] sportsRecord : sportsRecords) {
					// A plan day matches the session group whose day number equals its
					// execute_date in seconds divided by 86400.
					if (Long.parseLong(sportsRecord[6].toString()) != dateToSeconds(planDetail.getExecuteDate()) / 86400)
						continue;
					
					float calcories = Float.parseFloat(sportsRecord[1].toString());
					int sportsSeconds = Integer.parseInt(sportsRecord[2].toString());
					float avgHeartRate = Float.parseFloat(sportsRecord[5].toString());
					
					//指定日达标
					if (item.getPlanType() == 2) {
						// Plan type 2 judges a day by calories alone, against the plan's daily
						// sports calories.
						if (calcories >= item.getDailySportsCalories())
							enoughDays++;
						else
							unEnoughDays++;
					} else if (sportsSeconds >= planDetail.getMinutes() * 60 
							&& (item.getPlanType() == 3 || (avgHeartRate >= limitUp && avgHeartRate <= limitDown))) { 
						// Other types need oxygen sports time of at least the planned minutes
						// times 60, so 30 minutes needs 1800. Type 3 skips the heart-rate test;
						// every other type also needs the average heart rate to lie between
						// limitUp and limitDown inclusive.
						enoughDays++;
					} else {
						unEnoughDays++;
					}
					
					findMatched = true;
					break;
				}
				
				//无运动记录
				if (!findMatched)
					noSportsDays++;
			}
			// The four counts partition all plan days: not yet reached, matched and met, matched
			// but not met, and no session on that day.
			dataMap.put("unEnoughDays", unEnoughDays);
			dataMap.put("enoughDays", enoughDays);
			dataMap.put("noSportsDays", noSportsDays);
			dataMap.put("notArriveDays", notArriveDays);
		}
		cursor.close();
		
		//查询当天运动记录总计
		List<Object[]> rows = new ArrayList<Object[]>();
		// Today's totals are computed whether or not a plan was found. SUM over no rows yields
		// NULL, which becomes the string "0" in the map.
		cursor = db.rawQuery(
				"select sum(end_time-begin_time),sum(calcories),sum(oxygen_sports_time),sum(step_count),sum(distence) from sports_record2 where user_id=? and begin_time>=? and begin_time<=?", 
				new String[] {
					"" + userId, "" + dateToSeconds(beginDate), "" + dateToSeconds(endDate)
				});
		while (cursor.moveToNext()) {
			Object[] vals = new Object[5];
			for (int i = 0; i < vals.length; i++) {
				vals[i] = cursor.getString(i);
				rows.add(vals);
			}
		}
		if (rows.size() > 0) {
			// Only the first row is read. The keys are seconds, calcories, oxygenSportsTime,
			// stepCount and distence, and the values stay strings.
			Object[] row = rows.get(0);
			String[] fieldNames = { "seconds", "calcories", "oxygenSportsTime", "stepCount", "distence" };
			for (int i = 0; i < fieldNames.length; i++) {
				if (row[i] != null)
					dataMap.put(fieldNames[i], row[i]);
				else
					dataMap.put(fieldNames[i], "0");
			}
		}
		cursor.close();
		
		db.close();
		
		return dataMap;
	}
	
	public boolean hasDebugUploadVersion(int userId, String appVersionName) {
		// True only when the first row with upload status 1 for this user stores exactly this
		// version name. A null stored name, a different version or no such row gives false.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from debug_user_upload where user_id=? and upload_status=?", new String[] {
				"" + userId, "1"
		});
		
		boolean result = cursor.moveToNext();
		
		if (result) {			
			String savedAppVersionName = cursor.getString(cursor.getColumnIndex("version_name"));
			if (savedAppVersionName == null || !savedAppVersionName.equals(appVersionName))
				result = false;
		}
		
		cursor.close();
		db.close();
		
		return result;
	}
	
	public SessionRecord findSportsPlanDetail(long planDetailId) {
		// Returns the detail row with this _id, or null when there is none.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sports_plan_detail where _id=?", new String[] { "" + planDetailId });
		SessionRecord result = null;
		while (cursor.moveToNext()) {
			result = new SessionRecord();
			readSportsPlanDetail(cursor, result);
			
			break;
		}
		cursor.close();
		
		db.close();
		
		return result;
	}
	
	public DeviceInfo loadHeartBeatInfo() {
		// Returns the first row of the table, or null when the table is empty.
		DeviceInfo item = null;
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from device_heart_beat_info", null);
		if (cursor.moveToNext()) {
			item = new DeviceInfo();
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setHardwareVersion(cursor.getInt(cursor.getColumnIndex("hardware_version")));
			item.setHardwareSoftVersion(cursor.getInt(cursor.getColumnIndex("hardware_soft_version")));
		}
		cursor.close();
		db.close();
		
		return item;
	}
	
	public List<Map> listTempTypeConfigs(int parentTypeId) {
		// Returns the categories under one parent, newest first, as maps keyed id, parent_type_id,
		// type_name and user_id; no user filter is applied.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("temp_type_config", null, "parent_type_id=?", new String[] {
					"" + parentTypeId,
				}, null, null, " _id desc");
		List<Map> result = new ArrayList<Map>();
		while (cursor.moveToNext()) {
			Map item = new HashMap();
			item.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
			item.put("parent_type_id", cursor.getInt(cursor.getColumnIndex("parent_type_id")));
			item.put("type_name", cursor.getString(cursor.getColumnIndex("type_name")));
			item.put("user_id", cursor.getInt(cursor.getColumnIndex("user_id")));
			
			result.add(item);
		}
		cursor.close();
		db.close();
		
        return result;
	}
	
	public void deleteLineChartSetting(int chartType, int chartSubType) {
		// Removes every setting for this type pair, so the next loadLineChartSetting call for it
		// returns null.
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("delete from line_chart_setting where chart_type=? and chart_sub_type=?", new Object[] {
			chartType, chartSubType
		});
		db.close();
	}
	
	public boolean hasUserWithRemoteId(String remoteId) {
		// True when any user row has this remote_user_id.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from user_info where remote_user_id=?", new String[] { remoteId });
		boolean result = cursor.moveToNext();
		cursor.close();
		
		db.close();
		
		return result;
	}
	
	public TrainingPlan findLatestSportsPlan(int userId, int planType) {
		// planType -1 is replaced by CheckDataHolder's getSex value, and 0 drops the type filter.
		// The argument array is chosen to match whichever placeholders the SQL contains.
		SQLiteDatabase db = this.getReadableDatabase();
		long beginDate = dateToSeconds(new Date());
		if (planType == -1)
			planType = CheckDataHolder.getInstance().getSex();
		// A plan qualifies if it starts now or later, or ends now or later, so only plans already
		// over are excluded; the highest _id wins.
		Cursor cursor = db.rawQuery("select * from sports_plan where user_id=? " + (planType == 0 ? "" : " and plan_type=?") + 
				" and (begin_date>=? or end_date>=?) order by _id desc",
				planType == 0 ? new String[] {
				"" + userId, "" + beginDate, "" + beginDate
			} : new String[] {
				"" + userId, "" + planType, "" + beginDate, "" + beginDate
			});
		
		TrainingPlan item = null;
		while (cursor.moveToNext()) {
			item = new TrainingPlan();
			readSportsPlan(item, cursor);
			
			break;
		}
		cursor.close();
		
		db.close();
		
		return item;
	}
	
	public TrainingPlan findSportsPlanById(long planId) {
		// Returns the plan row with this _id, or null when there is none.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from sports_plan where _id=?", new String[] { "" + planId });
		TrainingPlan item = null;
		while (cursor.moveToNext()) {
			item = new TrainingPlan();
			readSportsPlan(item, cursor);
			
			break;
		}
		cursor.close();
		
		db.close();
		
		return item;
	}
	
	/**
	 * 加载在线更新标记，下载地址经过解码后返回
	 */
	public OtaFlag loadOtaFlag() {
		// With no row, the caller receives an empty OtaFlag rather than null. The stored URL
		// passes through AsciiReverser.reverseAsciiChars again, the same call saveOtaFlag applied
		// when writing.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from ota_flag_table", null);
		OtaFlag result = new OtaFlag();
		if (cursor.moveToNext()) {
			result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			result.setOtaFlag(cursor.getInt(cursor.getColumnIndex("ota_flag")));
			result.setDownloadUrl(AsciiReverser.reverseAsciiChars(cursor.getString(cursor.getColumnIndex("download_url"))));
			result.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
			result.setValidNum(cursor.getInt(cursor.getColumnIndex("valid_num")));
		}
		cursor.close();
		db.close();
		
		return result;
	}
	
	public void deleteTempTypeConfig(int typeId) {
		// Deletes only the category row: temp_record rows with this type id stay, and the handle
		// is left open.
		getWritableDatabase().delete("temp_type_config", "_id=?", new String[] { Integer.toString(typeId) });
	}
	
	public void deleteTempRecord(int recordId) {
		// Deletes one record by _id and leaves the handle open.
		getWritableDatabase().delete("temp_record", "_id=?", new String[] { Integer.toString(recordId) });
	}
	
	public void deleteSportsPlan(long planId) {
		// Deletes the plan and then its day rows as two separate statements. Food plans linked
		// through sports_plan_id are kept.
		SQLiteDatabase db = this.getReadableDatabase();
		
		db.execSQL("delete from sports_plan where _id=?", new Object[] { planId });
		db.execSQL("delete from sports_plan_detail where plan_id=?", new Object[] { planId });
		
		db.close();
	}
	
	public void deleteHealthCheckRecord(int recordId) {
		// Delegates to execSql, which opens and closes its own handle.
		execSql("delete from health_check_record where _id=?", new Object[] { recordId });
	}
	
	public void deleteBpRecord(long recordId) {
		execSql("delete from bp_record where _id=?", new Object[] { recordId });
	}
	
	public UserSyncInfo loadLatestUserHeightWeight(int userId) {
		// Returns the newest row by _id that has positive height and weight, so rows saved with
		// only a heart rate are skipped; the result is null when no such row exists.
		SQLiteDatabase db = this.getReadableDatabase();
		new ArrayList<UserSyncInfo>();
		Cursor cursor = db.rawQuery("select * from user_height_weight where user_id=? and height>0 and weight>0 order by _id desc limit 1",
			new String[] { "" + userId });
		
		UserSyncInfo item = null;
		while (cursor.moveToNext()) {
			item = new UserSyncInfo();
			readUserHeightWeight(cursor, item);
			
			break;
		}
		cursor.close();
		db.close();
		
		return item;
	}
	
	public void deleteEcgRecord(long recordId) {
		execSql("delete from ecg_record where _id=?", new Object[] { recordId });
	}
	
	public TimeSpan loadBpSetting(long userId) {
		// Returns the first bp_setting row for the user, or null. saveBpSetting keeps one row per
		// user.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from bp_setting where user_id=?", new String[] {
				"" + userId
			});
		TimeSpan result = null;
		while (cursor.moveToNext()) {
			result = new TimeSpan();
			result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			result.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
			result.setMedicalHistory(cursor.getInt(cursor.getColumnIndex("medical_history")));
			result.setTakeMedicineTime(cursor.getInt(cursor.getColumnIndex("take_medicine_time")));
			
			break;
		}
		cursor.close();
		
		db.close();
        
        return result;
	}
	
	public List<TrainingPlan> listSportsPlansByType(int userId) {
		// Filters by user only, not by plan type, and userId 0 returns every user's plans. A plan
		// qualifies when the current moment lies between begin_date and end_date inclusive, and
		// results come newest first.
		SQLiteDatabase db = this.getReadableDatabase();
		long beginDate = dateToSeconds(new Date());
		Cursor cursor = db.rawQuery("select * from sports_plan where " + (userId == 0 ? "" : "user_id=? and ") + " begin_date<=? and end_date>=? order by _id desc",
				userId == 0 ? new String[] {
				"" + beginDate, "" + beginDate
			} : new String[] {
				"" + userId, "" + beginDate, "" + beginDate
			});
		List<TrainingPlan> results = new ArrayList<TrainingPlan>();
		while (cursor.moveToNext()) {
			TrainingPlan item = new TrainingPlan();
			readSportsPlan(item, cursor);
			
			results.add(item);
		}
		cursor.close();
		db.close();
		
		return results;
	}
	
	public List<TrainingPlan> listSportsPlansByUser(int userId) {
		// Returns all of the user's plans, active or not, newest first.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from sports_plan where user_id=? order by _id desc", new String[] { "" + userId });
		List<TrainingPlan> results = new ArrayList<TrainingPlan>();
		while (cursor.moveToNext()) {
			TrainingPlan item = new TrainingPlan();
			readSportsPlan(item, cursor);
			
			results.add(item);
		}
		cursor.close();
		
		db.close();
		
		return results;
	}
	
	public void deleteFoodPlansByUser(int userId) {
		// Deletes only this user's food plans that are not yet tied to a sports plan, meaning
		// sports_plan_id 0 or less.
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("delete from food_plan where sports_plan_id<=? and user_id=?", new Object[] {
			0, userId
		});
		db.close();
	}
	
	public List<SportsItem> listMixedSports(int userId) {
		// Returns every preset row (system_id not 0) plus the rows owned by this user. Ordering by
		// system_id puts rows with system_id 0 before positive ones.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select * from mixed_sports where system_id<>? or user_id=? order by system_id,_id", new String[] { "0", "" + userId });
		List<SportsItem> results = new ArrayList<SportsItem>();
		while (cursor.moveToNext()) {
			SportsItem item = new SportsItem();
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setName(cursor.getString(cursor.getColumnIndex("name")));
			item.setSystemId(cursor.getInt(cursor.getColumnIndex("system_id")));
			item.setSports(cursor.getString(cursor.getColumnIndex("sports")));
			item.setMinutes(cursor.getString(cursor.getColumnIndex("minutes")));
			
			results.add(item);
		}
		cursor.close();
		
		db.close();
		
		return results;
	}
	
	public long loadMaxBpCheckDate(int userId) {
		// The result is on the dateToSeconds scale, and the handle is left open here.
		Cursor cursor = this.getReadableDatabase().rawQuery("select max(check_date) as max_check_date from bp_record where user_id=?", new String[] {
			"" + userId
		});
		long checkDate = 0;
		while (cursor.moveToNext()) {
			checkDate = cursor.getLong(cursor.getColumnIndex("max_check_date"));
			
			break;
		}
		cursor.close();
		return checkDate;
	}
	
	/**
	 * 重新生成运动计划详情
	 * @param db
	 * @param item
	 */
	private static void regeneratePlanDetails(SQLiteDatabase db, TrainingPlan item) {
		// Brings a plan's detail rows in line with its begin date, day count, sports setting and
		// minutes setting, writing only the rows that change. The caller owns db and closes it.
		// Existing rows are read in day_index order, so position i stands for day i.
		Cursor cursor = db.rawQuery("select * from sports_plan_detail where plan_id=? order by day_index", 
			new String[] { "" + item.getId() });
		
		List<SessionRecord> planDetails = new ArrayList<SessionRecord>();
		while (cursor.moveToNext()) {
			SessionRecord planDetail = new SessionRecord();
			readSportsPlanDetail(cursor, planDetail);
			
			planDetails.add(planDetail);
		}
		cursor.close();
		
		//新旧开始日期相差的毫秒数
		long shiftSeconds = 0;
		// Example: a plan begin one day after the first stored row gives 86400000, which moves
		// every stored row one day later.
		if (planDetails.size() > 0)
			shiftSeconds = item.getBeginDate().getTime() - planDetails.get(0).getExecuteDate().getTime();
		
		Date previousExecuteDate = null;
		for (int i = 0; i < item.getDays(); i++) {
			SessionRecord planDetail = null;
			// Any nonzero shift marks every existing row as changed; when the first row already
			// matches the begin date, the shift is 0.
			boolean hasChanged = shiftSeconds != 0;
			if (i < planDetails.size()) {
				planDetail = planDetails.get(i);
				
				planDetail.setExecuteDate(new Date(planDetail.getExecuteDate().getTime() + shiftSeconds));
				previousExecuteDate = planDetail.getExecuteDate();
			} else { //新增
				planDetail = new SessionRecord();
				// A new row follows the previous row by one day (86400000 ms), or starts at the
				// plan's begin date when the plan had no rows.
				if (previousExecuteDate == null)
					previousExecuteDate = item.getBeginDate();
				else
					previousExecuteDate = new Date(previousExecuteDate.getTime() + 86400000);
				planDetail.setExecuteDate(previousExecuteDate);
				planDetail.initDefaults();
				hasChanged = true;
			}
			
			//检测day_index是否发生变化
			if (hasChanged || planDetail.getDayIndex() != i)
				hasChanged = true;
			
			planDetail.setDayIndex(i);
			planDetail.setPlanId(item.getId());
			planDetail.setUserId(item.getUserId());
			
			if (DateTimeUtil.diffDateKeys(planDetail.getExecuteDate(), new Date()) >= 0) {
				//只有未到的计划才可进行运动内容和时间长度的重置
				String[] sports = item.getSportsSetting().split(",");
				int sportsId = 0;
				// A single value in sports_setting applies to every day. Seven values are picked
				// by weekday, where (getDay()+6)%7 maps Monday to 0 and Sunday to 6; any other
				// count leaves the sports id at 0. Example: a Sunday has getDay 0 and takes the
				// seventh value.
				if (sports.length == 1) {
					sportsId = Integer.parseInt(sports[0]); 
				} else if (sports.length == 7) {
					int day = (planDetail.getExecuteDate().getDay() + 6) % 7;
					sportsId = Integer.parseInt(sports[day]); 
				}
				
				//检测sports_id是否发生变化
				if (hasChanged || planDetail.getSportsId() != sportsId)
					hasChanged = true;
				planDetail.setSportsId(sportsId);
				
				String[] minutes = item.getMinutesSetting().split(",");
				// zone is the week number i/7, and weeks beyond the end of minutes_setting reuse
				// its last value. Example: with "20,30,40", day 8 gets 30, and days 14 and 25 both
				// get 40.
				int zone = (i - i % 7) / 7;
				int minuteValue = 0;
				if (zone >= minutes.length - 1) {
					minuteValue = Integer.parseInt(minutes[minutes.length - 1]);
				} else {
					minuteValue = Integer.parseInt(minutes[zone]);
				}
				
				//检测minutes是否发生变化
				if (hasChanged || planDetail.getMinutes() != minuteValue)
					hasChanged = true;
				planDetail.setMinutes(minuteValue);
			}
			
			// Rows with nothing changed are not written, so saving the same settings and begin
			// date again issues no detail statements.
			if (hasChanged) {
				if (planDetail.getId() == 0) { //add
					db.execSQL("insert into sports_plan_detail(day_index,execute_date,sports_id,minutes,user_id,plan_id,status) " +
							"values(?,?,?,?,?,?,?)", new Object[] {
						planDetail.getDayIndex(), dateToSeconds(planDetail.getExecuteDate()), planDetail.getSportsId(), planDetail.getMinutes(), planDetail.getUserId(),
						planDetail.getPlanId(), planDetail.getStatus()
					});
				} else { //update
					db.execSQL("update sports_plan_detail set day_index=?,execute_date=?,sports_id=?,minutes=?,user_id=?,plan_id=?," +
							"status=? where _id=?", new Object[] {
							
							planDetail.getDayIndex(), dateToSeconds(planDetail.getExecuteDate()), planDetail.getSportsId(), planDetail.getMinutes(), planDetail.getUserId(),
							planDetail.getPlanId(), planDetail.getStatus(), planDetail.getId()
					});
				}
				
				//最后一天
				if (i == item.getDays() - 1) {
					// end_date moves to 23:59:59 of the last day only when that day's row was
					// written. The Date changed here belongs to the detail object, and its row has
					// already been saved.
					Date updatedEndDate = planDetail.getExecuteDate();
					updatedEndDate.setHours(23);
					updatedEndDate.setMinutes(59);
					updatedEndDate.setSeconds(59);
					db.execSQL("update sports_plan set end_date=? where _id=?", new Object[] { 
      					dateToSeconds(updatedEndDate), item.getId()
      				});
				}
			}
		}
		
		//计划天数减少时，删除多余的详情记录
		if (planDetails.size() > item.getDays()) {
			// When the day count shrank, rows from the first surplus position onward are deleted
			// by _id >= that row's id. This relies on ids growing with day_index within the plan.
			db.execSQL("delete from sports_plan_detail where _id>=? and plan_id=?", new Object[] { 
				planDetails.get(item.getDays()).getId(), item.getId()
			});
		}
	}
	
	private static void readSportsPlanDetail(Cursor cursor, SessionRecord item) {
		// Maps one sports_plan_detail row and converts execute_date back from seconds.
		item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		item.setPlanId(cursor.getInt(cursor.getColumnIndex("plan_id")));
		item.setDayIndex(cursor.getInt(cursor.getColumnIndex("day_index")));
		item.setExecuteDate(secondsToDate(cursor.getLong(cursor.getColumnIndex("execute_date"))));
		item.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
		item.setSportsId(cursor.getInt(cursor.getColumnIndex("sports_id")));
		item.setMinutes(cursor.getInt(cursor.getColumnIndex("minutes")));
	}
	
	private static void readSportsPlan(TrainingPlan item, Cursor cursor) {
		// Maps every sports_plan column, including original_heart_rate, which saveSportsPlan does
		// not write.
		item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		item.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
		item.setActivityLevel(cursor.getInt(cursor.getColumnIndex("activity_level")));
		item.setBeginDate(secondsToDate(cursor.getLong(cursor.getColumnIndex("begin_date"))));
		item.setCreatedDate(secondsToDate(cursor.getLong(cursor.getColumnIndex("created_date"))));
		item.setCurrentWeight(cursor.getFloat(cursor.getColumnIndex("current_weight")));
		item.setDailyEatCalories(cursor.getFloat(cursor.getColumnIndex("daily_eat_calories")));
		item.setDailySportsCalories(cursor.getFloat(cursor.getColumnIndex("daily_sports_calories")));
		item.setDays(cursor.getInt(cursor.getColumnIndex("days")));
		item.setEndDate(secondsToDate(cursor.getLong(cursor.getColumnIndex("end_date"))));
		item.setGoalWeight(cursor.getFloat(cursor.getColumnIndex("goal_weight")));
		item.setPlanType(cursor.getInt(cursor.getColumnIndex("plan_type")));
		item.setOriginalHeartRate(cursor.getInt(cursor.getColumnIndex("original_heart_rate")));
		item.setUseAlarm(cursor.getInt(cursor.getColumnIndex("use_alarm")));
		item.setAlarmTime(cursor.getInt(cursor.getColumnIndex("alarm_time")));
		item.setAlarmAudio(cursor.getString(cursor.getColumnIndex("alarm_audio")));
		item.setSportsSetting(cursor.getString(cursor.getColumnIndex("sports_setting")));
		item.setMinutesSetting(cursor.getString(cursor.getColumnIndex("minutes_setting")));
		item.setPlanName(cursor.getString(cursor.getColumnIndex("plan_name")));
		item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
	}
	
	private static void readUserHeightWeight(Cursor cursor, UserSyncInfo item) {
		// Maps one user_height_weight row, converting check_date back from seconds.
		item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		item.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
		item.setHeight(cursor.getFloat(cursor.getColumnIndex("height")));
		item.setWeight(cursor.getFloat(cursor.getColumnIndex("weight")));
		item.setMorningHeartRate(cursor.getInt(cursor.getColumnIndex("morning_heart_rate")));
		item.setCheckDate(secondsToDate(cursor.getLong(cursor.getColumnIndex("check_date"))));
		item.setBloodType(cursor.getString(cursor.getColumnIndex("blood_type")));
		item.setGlu(cursor.getFloat(cursor.getColumnIndex("glu")));
	}
	
	private static void readUserInfo(Cursor cursor, UserInfo item) {
		// year_of_birth and sex are parsed from strings with no fallback, so they must be
		// non-null. remote_user_id, temp_correct and user_type default to 0 when null or empty,
		// and registed_date is left unset when null.
		item.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))));
		item.setLoginName(cursor.getString(cursor.getColumnIndex("login_name")));
		item.setOwnerUserId(cursor.getString(cursor.getColumnIndex("owner_user_id")));
		item.setNickName(cursor.getString(cursor.getColumnIndex("nick_name")));
		item.setYearOfBirth(Integer.parseInt(cursor.getString(cursor.getColumnIndex("year_of_birth"))));
		item.setLoginPassword(cursor.getString(cursor.getColumnIndex("login_password")));
		item.setSex(Integer.parseInt(cursor.getString(cursor.getColumnIndex("sex"))));
		
		String remoteUserId = cursor.getString(cursor.getColumnIndex("remote_user_id"));
		if (remoteUserId == null || remoteUserId.length() == 0)
			remoteUserId = "0";
		item.setRemoteUserId(Long.parseLong(remoteUserId));
		
		String tempCorrect = cursor.getString(cursor.getColumnIndex("temp_correct"));
		if (tempCorrect == null || tempCorrect.length() == 0)
			tempCorrect = "0";
		item.setTempCorrect(Float.parseFloat(tempCorrect));
		
		String userType = cursor.getString(cursor.getColumnIndex("user_type"));
		if (userType == null || userType.length() == 0)
			userType = "0";
		item.setUserType(Integer.parseInt(userType));
		
		item.setPasswordQuestion(cursor.getString(cursor.getColumnIndex("password_question")));
		item.setPasswordAnswer(cursor.getString(cursor.getColumnIndex("password_answer")));
		String registeredDate = cursor.getString(cursor.getColumnIndex("registed_date"));
		if (registeredDate != null) {
			item.setRegisteredDate(secondsToDate(Long.parseLong(registeredDate)));
		}
		item.setOwnerPhoneNum(cursor.getString(cursor.getColumnIndex("owner_phone_num")));
	}
}
