/*
 * Covers restoring cloud-deleted blood pressure records. cloudBp seeds the server from
 * CloudRestoreTestBase, the grid opens empty, and the More menu's second entry starts
 * BPDataRestoreActivity. One row is restored after confirmation, then the local database and the
 * reloaded grid are checked. rows and waitRows poll the CommonGrid list size, and shows searches a
 * view tree for a text.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.CommonGrid;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 血压历史表格 → “更多”→“恢复已删除数据”：列出云端已删除的血压记录，确认后恢复并存入本机，返回表格时记录回到表格里
 */
@RunWith(AppTestRunner.class)
public class BPDataRestoreTest extends CloudRestoreTestBase {

	/** 云端用户 1001 的一条血压记录 */
	private void cloudBp(long ago, int sbp, int dbp, boolean deleted) {
		// Every field is sent as a string. checkDate is a seconds value from
		// DatabaseHelper.dateToSeconds, taken ago milliseconds before now; deleted decides whether
		// the record is offered for restore.
		Map<String, String> r = new HashMap<String, String>();
		r.put("userId", "" + CLOUD_USER_ID);
		r.put("sbp", "" + sbp);
		r.put("dbp", "" + dbp);
		r.put("ptt", "200");
		r.put("checkDate", "" + DatabaseHelper.dateToSeconds(new Date(System.currentTimeMillis() - ago)));
		r.put("level", "1");
		r.put("sbpLevel", "1");
		r.put("dbpLevel", "1");
		r.put("heartRate", "70");
		r.put("status", "1");
		server.addBpRecord(r, deleted);
	}

	private static int rows(Activity a) {
		ListView list = ((CommonGrid) a.findViewById(R.id.grdBPRecord)).getListView();
		// Returns -1 while the grid has no list yet, so waiting for 0 rows succeeds only once an
		// empty list is actually shown.
		return list == null ? -1 : list.getAdapter().getCount();
	}

	private static void waitRows(final Activity a, final int n) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a) == n;
			}
		}, 10000);
	}

	@Test
	public void deletedCloudRecordIsRestoredIntoTheHistory() throws Exception {
		cloudBp(DAY, 150, 100, true);
		cloudBp(2 * DAY, 118, 76, true);
		cloudBp(3 * DAY, 125, 82, false); // 未删除的不列出

		// 帮助页 → 选“历史记录”和用户 → 表格：本机还没有记录
		BPReportGridActivity grid = openBpGrid();
		waitRows(grid, 0);

		// “更多”→“恢复已删除数据”：云端已删除的两条，按云端 id 从大到小
		clickButton(grid, grid.getString(R.string.btn_report_more));
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp)).performItemClick(1);
		// Peeked rather than taken, so next can still open the restore page; the same intent is
		// needed later to hand the result back to the grid.
		Intent restoreIntent = shadowOf(grid).peekNextStartedActivity();
		BPDataRestoreActivity restore = next(grid, BPDataRestoreActivity.class);
		waitRows(restore, 2);

		// 点第二行（150/100），确认恢复
		ListView list = ((CommonGrid) restore.findViewById(R.id.grdBPRecord)).getListView();
		// Column 2 of a row holds the systolic value. With larger cloud ids listed first, the
		// first-added 150/100 record is expected at row 1.
		assertEquals("150", text(((LinearLayout) list.getAdapter().getView(1, null, list)).getChildAt(2)));
		restoreRow(restore, list, 1);
		// The restored record leaves the restore list, so it goes from 2 rows to 1.
		waitRows(restore, 1);
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), restore.getString(R.string.msg_data_restore_success)));

		// 存入本机，归本机用户
		DatabaseHelper db = new DatabaseHelper(app);
		// The range from epoch to now covers the restored record's checkDate of one day ago.
		List<Record> local = db.listBpRecords(userId, new Date(0), new Date());
		db.close();
		assertEquals(1, local.size());
		assertEquals(150f, local.get(0).getSbp(), 0);
		assertEquals(100f, local.get(0).getDbp(), 0);

		// 返回表格：重新载入，恢复的记录在表格里
		backToGrid(restore, grid, restoreIntent);
		waitRows(grid, 1);
	}

	private static boolean shows(View v, String text) {
		// Searches depth-first: a TextView matches on its whole text, and a ViewGroup matches if
		// any descendant does.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
