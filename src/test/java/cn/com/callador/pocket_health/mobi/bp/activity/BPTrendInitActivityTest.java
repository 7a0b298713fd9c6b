/*
 * Exercises the calibration screen BPTrendInitActivity against a stored record that has only a PTT
 * of 0.25. A valid SBP/DBP pair is saved as one calibration row for the user. The stored record
 * and the one held in CheckDataHolder's report are then recalculated to status 1, with pressures
 * matching the input. Out-of-range or non-numeric input draws a toast naming the field and saves
 * nothing. The success dialog and toasts can arrive after the click returns, so helpers poll the
 * main looper for them.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 血压初始化：在初始化界面填写血压计量得的收缩压/舒张压（范围 80～200 / 50～120），
 * 定标存入 bp_init，本次记录按定标重算
 */
@RunWith(AppTestRunner.class)
public class BPTrendInitActivityTest {

	private Application app;
	private int userId;
	private Record record;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DeviceCheckFixture.start(app);
		UserInfo user = DeviceCheckFixture.saveUser(app, "赵敏", 1975, 0);
		userId = user.getId();
		// 未初始化时测得的记录：只有 PTT
		record = new Record();
		record.setUserId(userId);
		record.setPtt(0.25f);
		// Status 0 and no pressures; the row exists before the screen opens so the recalculation
		// has something to update.
		record.setStatus(0);
		record.setCheckDate(new Date());
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveBpRecord(record);
		db.close();
		// The same Record object goes into the report, which is how the last assertion sees the
		// recalculated SBP there.
		DeviceCheckFixture.startReport(user).setBpRecord(record);
	}

	private BPTrendInitActivity openInput() {
		// 报告页在向导第一步选“是”后这样打开初始化界面（BPReportActivity.onActivityResult）
		Intent intent = new Intent(app, BPTrendInitActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean("bpInitFlag", false);
		// ptt and record_id point the screen at the stored record; record_id is read after
		// saveBpRecord.
		extras.putFloat("ptt", record.getPtt());
		extras.putLong("record_id", record.getId());
		extras.putInt("step1ResultCode", 11);
		intent.putExtras(extras);
		return Robolectric.buildActivity(BPTrendInitActivity.class, intent).setup().get();
	}

	private static void enter(BPTrendInitActivity a, String sbp, String dbp) {
		((TextView) a.findViewById(R.id.txtSbp)).setText(sbp);
		((TextView) a.findViewById(R.id.txtDbp)).setText(dbp);
		// OK is found by its text; the looper run that follows handles the click's main-thread
		// work.
		AppStart.clickButton(a, a.getString(R.string.btn_ok));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 保存完成后弹出“初始化成功”：最多等 5 秒 */
	private static void awaitDialog(BPTrendInitActivity init) throws InterruptedException {
		// Returns quietly on timeout, leaving the caller's assertion to fail.
		long end = System.currentTimeMillis() + 5000;
		while ((init.currentDialog == null || !init.currentDialog.isShowing()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<Measurement> calibrations() {
		DatabaseHelper db = new DatabaseHelper(app);
		List<Measurement> list = db.listBpInits(userId, "1");
		db.close();
		return list;
	}

	@Test
	public void referenceReadingIsSavedAndRecordRecalculated() throws Exception {
		BPTrendInitActivity init = openInput();
		FrameLayout frame = (FrameLayout) init.findViewById(R.id.vw_bp_init_main_frame);
		// Child 1 of the main frame is the input step, which must show when opened this way.
		assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());

		enter(init, "122", "78");
		// 保存完成后弹出“初始化成功”
		awaitDialog(init);
		assertTrue(init.currentDialog.isShowing());
		List<Measurement> saved = calibrations();
		assertEquals(1, saved.size());
		assertEquals(122f, saved.get(0).getSbp(), 0.01f);
		assertEquals(78f, saved.get(0).getDbp(), 0.01f);
		// The calibration keeps the record's PTT, 0.25, as its first PTT.
		assertEquals(0.25f, saved.get(0).getFirstPtt(), 0.0001f);

		DatabaseHelper db = new DatabaseHelper(app);
		Record updated = db.listBpRecords(userId, new Date(0), new Date(System.currentTimeMillis() + 60000)).get(0);
		db.close();
		assertEquals(1, updated.getStatus());
		// Recalculated from the same PTT that was calibrated, the record's pressures land within
		// 0.5 of 122/78.
		assertEquals(122f, updated.getSbp(), 0.5f);
		assertEquals(78f, updated.getDbp(), 0.5f);
		// 报告页显示的记录也跟着更新
		assertEquals(122f, CheckDataHolder.getInstance().getReport().getBpRecord().getSbp(), 0.5f);
	}

	/** 输入后等提示出来（提示由工作线程转到主线程弹出） */
	private static String refusal(BPTrendInitActivity a, String sbp, String dbp) throws InterruptedException {
		// Reset first so a toast from an earlier input is not returned for this one.
		ShadowToast.reset();
		enter(a, sbp, dbp);
		// Polls up to 100 × 20 ms, about 2 s; returns null if no toast appeared.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void valuesOutsideTheRangesAreRefused() throws Exception {
		BPTrendInitActivity init = openInput();
		String sbpTip = app.getString(R.string.please_input_sbp);
		String dbpTip = app.getString(R.string.please_input_dbp);
		// 201 and 79 lie just outside 80–200, and text that is not a number gets the same SBP
		// refusal.
		assertEquals(sbpTip, refusal(init, "201", "80"));
		assertEquals(sbpTip, refusal(init, "79", "80"));
		assertEquals(sbpTip, refusal(init, "一百二", "80"));
		// With a valid SBP, 121 and 49.5 lie outside 50–120 and draw the DBP refusal.
		assertEquals(dbpTip, refusal(init, "120", "121"));
		assertEquals(dbpTip, refusal(init, "120", "49.5"));
		// The SBP field stays without a tag and no calibration row exists after any refused input.
		assertEquals(null, init.findViewById(R.id.txtSbp).getTag());
		assertTrue(calibrations().isEmpty());
		// 边界值可以保存
		enter(init, "200", "50");
		// The range ends themselves, 200 and 50, are accepted and stored.
		awaitDialog(init);
		assertEquals(200f, calibrations().get(0).getSbp(), 0.01f);
		assertEquals(50f, calibrations().get(0).getDbp(), 0.01f);
	}
}
