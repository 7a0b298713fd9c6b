/*
 * Robolectric tests of blood pressure calibration and of the range table used to grade readings.
 * setUp puts a session report for user id 5, with age 0, into the shared CheckDataHolder, and
 * tearDown clears it so the state does not reach other tests. The first test saves one
 * uncalibrated record and one calibrated record, calls BpRecordUtil.saveRecord with a reference
 * reading, and then checks the stored init row and each record. The second test calls
 * BpRangeConfig.findRangeByValue directly with values at the range edges and beyond them.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * 血压初始化（定标）：参考血压存入 bp_init，之前未定标的记录按新系数重算并按 bp_config 分级；
 * 以及 bp_config 分级规则本身。
 */
@RunWith(AppTestRunner.class)
public class BpCalibrationTest {

	private Context context;
	/**
	 * Opened in setUp and closed in tearDown, so each test uses one connection for both writing
	 * and checking.
	 */
	private DatabaseHelper db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		db = new DatabaseHelper(context);
		UserInfo user = new UserInfo();
		user.setId(5);
		CheckRecord report = new CheckRecord();
		report.setUser(user);
		CheckDataHolder.getInstance().setReport(report);
		CheckDataHolder.getInstance().setAge(0);
	}

	@After
	public void tearDown() {
		db.close();
		CheckDataHolder.getInstance().setReport(null);
	}

	/**
	 * Status 0 stands for an uncalibrated reading and 1 for a calibrated one. Every record is
	 * dated now, so the query window in the first test covers all of them.
	 */
	private Record record(float ptt, int status, float sbp, float dbp) {
		Record r = new Record();
		r.setUserId(5);
		r.setPtt(ptt);
		r.setStatus(status);
		r.setSbp(sbp);
		r.setDbp(dbp);
		r.setCheckDate(new Date());
		db.saveBpRecord(r);
		return r;
	}

	@Test
	public void referenceReadingCalibratesEarlierRecords() {
		// An uncalibrated reading with zero pressures; calibration should fill these in from its
		// PTT.
		record(0.240f, 0, 0, 0);
		record(0.300f, 1, 111, 66);

		// 同 SaveRecordTask：参数依次为收缩压、舒张压、PTT
		BpRecordUtil.saveRecord(context, 120f, 80f, 0.250f, 0);

		List<Measurement> inits = db.listBpInits(5, "1");
		assertEquals(1, inits.size());
		assertEquals(120f, inits.get(0).getSbp(), 0.01f);
		assertEquals(80f, inits.get(0).getDbp(), 0.01f);
		assertEquals(0.250f, inits.get(0).getFirstPtt(), 0.0001f);

		// The window runs from the epoch to one minute past now, which takes in every record
		// written by this test.
		List<Record> records = db.listBpRecords(5, new Date(0), new Date(System.currentTimeMillis() + 60000));
		Record earlier = null;
		Record calibrated = null;
		// Records are told apart by PTT, within 0.0001, instead of by list position, so the test
		// does not depend on the order listBpRecords returns.
		for (Record r : records) {
			if (Math.abs(r.getPtt() - 0.240f) < 0.0001f) earlier = r;
			else calibrated = r;
		}
		// PTT 比定标时短 10ms，血压高 10mmHg：130/90，按 bp_config 收缩压 2 级、舒张压 3 级
		assertEquals(1, earlier.getStatus());
		assertEquals(130f, earlier.getSbp(), 0.5f);
		assertEquals(90f, earlier.getDbp(), 0.5f);
		assertEquals(2, earlier.getSbpLevel());
		assertEquals(3, earlier.getDbpLevel());
		assertEquals(3, earlier.getLevel());
		// 已定标的记录不变
		assertEquals(111f, calibrated.getSbp(), 0.01f);
		assertEquals(66f, calibrated.getDbp(), 0.01f);
	}

	@Test
	public void rangesAreHalfOpenAndCoverValuesOutsideTheFile() {
		BpRangeConfig ranges = new BpRangeConfig(context);
		// [120,140) 是正常高值，140 起偏高；先四舍五入：139.4 仍是 2 级，139.5 为 3 级
		assertEquals(2, ranges.findRangeByValue(139.4f, 1).getConfidence());
		assertEquals(3, ranges.findRangeByValue(139.5f, 1).getConfidence());
		assertEquals(1, ranges.findRangeByValue(119f, 1).getConfidence());
		// 舒张压与收缩压各用各的范围
		assertEquals(3, ranges.findRangeByValue(95f, 2).getConfidence());
		assertEquals(1, ranges.findRangeByValue(95f, 1).getConfidence());
		// 超出文件最大值时取该类最后一个范围
		assertEquals(3, ranges.findRangeByValue(400f, 1).getConfidence());
		// A negative diastolic value lies below every range and gets confidence 0.
		assertEquals(0, ranges.findRangeByValue(-5f, 2).getConfidence());
	}
}
