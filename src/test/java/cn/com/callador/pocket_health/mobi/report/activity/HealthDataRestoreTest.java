/*
 * Exercises restoring a cloud-deleted health record end to end in a Robolectric test. It saves one
 * measurement locally and registers a second, flagged record on the fake server inherited from
 * CloudRestoreTestBase. It then opens the health grid, opens the restore screen from the menu,
 * restores the only listed row, and goes back to the grid. The server, user ids and navigation
 * helpers all come from the inherited base. The test needs that order of steps because the restore
 * screen is reached from the grid, and the grid must reload after the restore.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 健康数据表格 → 菜单“恢复数据”：列出云端已删除的记录，确认后恢复，返回表格时记录回到报告里
 */
@RunWith(AppTestRunner.class)
public class HealthDataRestoreTest extends CloudRestoreTestBase {

	/**
	 * Looks up the shared record list inside the given grid container and returns its adapter row
	 * count. This lets one helper serve both the report grid and the restore grid, since both
	 * embed a list under the same id.
	 */
	private static int count(Activity a, int gridId) {
		return ((ListView) a.findViewById(gridId).findViewById(R.id.lstHealthRecord)).getAdapter().getCount();
	}

	@Test
	public void deletedRowIsListedAndRestoredIntoTheReport() throws Exception {
		// 本机的一条记录，及此前在云端删掉的一条记录
		DatabaseHelper db = new DatabaseHelper(app);
		Measurement kept = new Measurement();
		kept.setUserId(userId);
		kept.setCheckDate(new Date());
		kept.setOxygen(98);
		kept.setHeartRate(72);
		kept.setBodyTemperature(36.5f);
		kept.setWaveFormData("");
		// The record is saved with the current time, so it falls inside the default last-week
		// range that openHealthGrid uses.
		db.saveHealthCheck(kept);
		db.close();
		Map<String, String> deleted = new HashMap<String, String>();
		deleted.put("localId", "7");
		deleted.put("oxygen", "95");
		deleted.put("heartRate", "88");
		deleted.put("bodyTemperature", "36.9");
		deleted.put("localUserId", "" + userId);
		deleted.put("healthLevel", "0");
		// The cloud record is dated two days back and converted to seconds through
		// DatabaseHelper.dateToSeconds. This keeps it inside the same last-week window once it is
		// restored.
		deleted.put("checkDate", "" + DatabaseHelper.dateToSeconds(new Date(System.currentTimeMillis() - 2 * DAY)));
		deleted.put("oxygenRuleId", "0");
		deleted.put("heartRateRuleId", "0");
		deleted.put("temperatureRuleId", "0");
		server.addHealthRecord(CLOUD_USER_ID, deleted, true);

		// 帮助页 → 条件页 → 表格：只有未删除的一条
		final ReportGridActivity grid = openHealthGrid();
		// Only the local row is counted; the server-side record is not part of the report yet.
		assertEquals(1, count(grid, R.id.grdReport));

		// 菜单“恢复数据”：列出云端已删除的记录
		shadowOf(grid).clickMenuItem(R.id.menu_restore);
		// Peeking leaves the intent queued so that next() can still consume it. The same intent is
		// kept for backToGrid later.
		Intent restoreIntent = shadowOf(grid).peekNextStartedActivity();
		final HealthDataRestoreActivity restore = next(grid, HealthDataRestoreActivity.class);
		// The restore list loads asynchronously, so the test polls for up to 10 seconds until
		// exactly one row appears.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count(restore, R.id.grdHealthData) == 1;
			}
		}, 10000);

		// 点这一行，确认恢复
		ListView list = (ListView) restore.findViewById(R.id.grdHealthData).findViewById(R.id.lstHealthRecord);
		restoreRow(restore, list, 0);
		// An empty restore list is the signal that the confirmed row has left it.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count(restore, R.id.grdHealthData) == 0;
			}
		}, 10000);

		// 返回表格：恢复的记录回到报告里（新的在前）
		backToGrid(restore, grid, restoreIntent);
		// Flushes the main looper so the grid finishes reloading before its rows are counted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, count(grid, R.id.grdReport));
		ListView rows = (ListView) grid.findViewById(R.id.lstHealthRecord);
		View second = rows.getAdapter().getView(1, null, rows);
		// Index 1 is the restored row, because it is two days older than the local one. Children 2
		// and 3 are the oxygen and heart-rate columns.
		assertEquals("95", text(((LinearLayout) second).getChildAt(2)));
		assertEquals("88", text(((LinearLayout) second).getChildAt(3)));

		// 再次打开报告：恢复的记录已存在本机(存入时记为当前时间，排在最前)
		rows = (ListView) openHealthGrid().findViewById(R.id.lstHealthRecord);
		// This count and row come from a fresh grid, so they show that the restored record now
		// lives in the local database.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("95", text(((LinearLayout) rows.getAdapter().getView(0, null, rows)).getChildAt(2)));
	}
}
