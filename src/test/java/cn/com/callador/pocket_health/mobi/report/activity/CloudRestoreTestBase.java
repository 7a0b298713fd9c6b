/*
 * Shared setup for tests that restore cloud-deleted data. Each test starts a ServerStandIn, starts
 * the app and then links the local user from ReportTestBase to cloud user 1001; the server is
 * stopped afterwards. restoreRow and backToGrid are the two restore-page steps a test performs.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/**
 * 恢复云端已删除数据的测试的共同准备：服务端替身、打开程序，本机用户对应云端用户 1001；以及恢复页的共同操作
 */
public abstract class CloudRestoreTestBase extends ReportTestBase {
	/** 本机用户在云端的 id */
	protected static final int CLOUD_USER_ID = 1001;
	protected ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = ServerStandIn.start();
		AppStart.startApp();
		DatabaseHelper db = new DatabaseHelper(app);
		// Written with SQL after startApp, so requests from the restore page carry cloud id 1001
		// for the local user.
		db.getWritableDatabase().execSQL("update user_info set remote_user_id=? where _id=?", new Object[] { CLOUD_USER_ID, userId });
		db.close();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** 恢复页点第 row 行，确认恢复 */
	protected static void restoreRow(Activity restore, ListView list, int row) {
		shadowOf(list).performItemClick(row);
		// Idling lets the confirmation dialog appear before its yes button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		clickButton(ShadowDialog.getLatestDialog(), restore.getString(R.string.btn_yes));
	}

	/** 恢复页“返回”：结果为已恢复，交回打开它的表格 */
	protected static void backToGrid(BaseActivity restore, Activity grid, Intent restoreIntent) {
		AppStart.press(restore, R.id.btnBack);
		assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
		// The grid receives the restore page's result only through this call, matched by the
		// intent that started the page.
		shadowOf(grid).receiveResult(restoreIntent, Activity.RESULT_OK, null);
	}
}
