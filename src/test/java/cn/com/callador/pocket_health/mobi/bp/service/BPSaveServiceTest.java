/*
 * Robolectric test of BPSaveService, driven only through broadcasts. setUp puts a session report
 * for user id 3 into CheckDataHolder, loads the check rules and creates the service. The test puts
 * a BP record and an ECG record into that report, then sends the SaveBP broadcast. It polls the
 * database until a bp_record row appears, then keeps sending QuerySaveStatus and listens on
 * QueryResp until saveStatus is 1. Finally it checks the ecg_record wave data. Both waits use
 * sleeps in their loops, because the save finishes outside the main looper idle.
 */
package cn.com.callador.pocket_health.mobi.bp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;
import java.util.List;

/**
 * 血压后台保存服务：测量界面发出 SaveBP 后，记录存入本地 bp_record / ecg_record，查询保存状态得到“无待保存”(1)
 */
@RunWith(AppTestRunner.class)
public class BPSaveServiceTest {

	private Context context;
	private ServiceController<BPSaveService> service;
	/**
	 * Holds -1 until a reply arrives. It is a field because the anonymous receiver writes it and
	 * the polling loop reads it.
	 */
	private int queryStatus = -1;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		UserInfo user = new UserInfo();
		user.setId(3);
		user.setYearOfBirth(1970);
		user.setSex(1);
		CheckRecord report = new CheckRecord();
		report.setUser(user);
		CheckDataHolder.getInstance().setReport(report);
		CheckDataHolder.getInstance().setAge(0);
		// 测量界面显示心率时已载入检测规则
		CheckRulesLoader.loadRules(context);
		service = Robolectric.buildService(BPSaveService.class).create();
	}

	@After
	public void tearDown() {
		service.destroy();
		// Clears the shared session so user 3's report does not leak into later tests.
		CheckDataHolder.getInstance().setReport(null);
	}

	@Test
	public void savesMeasuredRecordLocally() throws Exception {
		Record record = new Record();
		record.setUserId(3);
		record.setSbp(128);
		record.setDbp(84);
		record.setPtt(0.242f);
		record.setLevel(2);
		record.setStatus(1);
		record.setHeartRate(72);
		record.setCheckDate(new Date());
		record.setPulsePoints("1,2,3");
		record.setEcgPoints("4,5,6");
		EcgRecord ecg = new EcgRecord();
		ecg.setUserId(3);
		ecg.setStartDate(new Date(System.currentTimeMillis() - 30000));
		ecg.setEndDate(new Date());
		ecg.setWaveData("4,5,6");
		// The broadcast carries only sbpReturn and dbpReturn, both 0, yet the saved row holds
		// 128/84, so the values being saved come from these session records.
		CheckDataHolder.getInstance().getReport().setBpRecord(record);
		CheckDataHolder.getInstance().getReport().setEcgRecord(ecg);

		// The action name is the package name plus a suffix, so it must match what the service
		// listens for.
		Intent save = new Intent(context.getPackageName() + ".SaveBP");
		save.putExtra("sbpReturn", 0f);
		save.putExtra("dbpReturn", 0f);
		context.sendBroadcast(save);
		// Idling the main looper delivers the broadcast to the service's receiver.
		shadowOf(Looper.getMainLooper()).idle();

		List<Record> saved = waitForRecords();
		assertEquals(1, saved.size());
		assertEquals(128f, saved.get(0).getSbp(), 0.01f);
		assertEquals(84f, saved.get(0).getDbp(), 0.01f);
		assertEquals(0.242f, saved.get(0).getPtt(), 0.0001f);

		// 报告界面轮询保存状态：保存完成后回答 1（没有待保存的记录）
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				queryStatus = intent.getIntExtra("saveStatus", -1);
			}
		}, new IntentFilter(context.getPackageName() + ".QueryResp"));
		// Up to 50 tries about 100 ms apart, roughly 5 seconds in all. The loop stops early once
		// the reply is 1. The looper is idled before the sleep to deliver the query and after it
		// to deliver any reply.
		for (int i = 0; i < 50 && queryStatus != 1; i++) {
			Intent query = new Intent(context.getPackageName() + ".QuerySaveStatus");
			// The record's hashCode identifies which save the query is asking about.
			query.putExtra("hashCode", record.hashCode());
			context.sendBroadcast(query);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, queryStatus);
		DatabaseHelper db = new DatabaseHelper(context);
		// The ECG wave is read from the points_data column by raw SQL, since no list method for it
		// is used here.
		Cursor ecgRows = db.getReadableDatabase().rawQuery("select points_data from ecg_record where user_id=?", new String[] {"3"});
		assertEquals(1, ecgRows.getCount());
		ecgRows.moveToFirst();
		assertEquals("4,5,6", ecgRows.getString(0));
		ecgRows.close();
		db.close();
	}

	/**
	 * Makes up to 50 attempts about 100 ms apart and returns as soon as a non-empty list appears.
	 * After the last attempt it returns whatever the query gave, which the caller's size assertion
	 * then rejects. The finally block closes the helper on every path.
	 */
	private List<Record> waitForRecords() throws InterruptedException {
		DatabaseHelper db = new DatabaseHelper(context);
		try {
			List<Record> records = null;
			for (int i = 0; i < 50; i++) {
				records = db.listBpRecords(3, new Date(0), new Date(System.currentTimeMillis() + 60000));
				if (records != null && records.size() > 0) {
					break;
				}
				Thread.sleep(100);
			}
			return records;
		} finally {
			db.close();
		}
	}
}
