/*
 * Checks the "import users" screen against a test server. Accounts are first created on the server
 * through the app's own sync task. The screen then lists the users owned by the logged-in account,
 * and the ticked ones are saved to the local user table. One case reaches the screen through an
 * owner restored at boot and expects an index upload to the server. The others log in on the
 * screen itself, expect no upload, and show that "select all" also ticks rows scrolled off screen.
 * The guest user set at boot lives in a shared singleton, so it is cleared after each test.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi.system.service.BootReceiver;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入用户：已登录的业主在用户管理里打开“导入用户”，服务器上该业主名下的用户列出来，勾选后存到本机用户列表
 */
@RunWith(AppTestRunner.class)
public class ImportUserActivityTest extends ServerTest {

	/**
	 * Login name of the owning account in every case, and the account the screen logs in with.
	 */
	private static final String PHONE = "13800138000";

	private Application app;
	/**
	 * Filled by the handler callback inside call and read after the main looper is drained.
	 */
	private Object reply;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		CheckDataHolder.getInstance().setGuestUser(null);
	}

	/** 用应用自己的传输格式调用服务器方法，返回服务器的回答 */
	private Object call(String method, Map<String, Object> params) {
		// Cleared first so a call that gets no answer returns null instead of the previous reply.
		reply = null;
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				reply = DataSyncTask2.fromMessage(msg);
				return true;
			}
		});
		// run is called directly, so the request finishes on the test thread. Its reply is posted
		// to the main-looper handler and only arrives when the next line drains that looper.
		new DataSyncTask2(method, params, handler, 1).run();
		shadowOf(Looper.getMainLooper()).idle();
		return reply;
	}

	/** 服务器上的账号（业主在别处注册的账号及其名下用户） */
	private long serverUser(String loginName, String nickName, int yearOfBirth, String ownerUserId, boolean owner) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", loginName);
		params.put("nickName", nickName);
		params.put("password", PasswordHasher.hash("abc123"));
		params.put("sex", 1);
		params.put("yearOfBirth", yearOfBirth);
		params.put("temperatureCorrect", 0.0f);
		params.put("ownerUserId", ownerUserId);
		params.put("ownerUserType", owner);
		// The reply is read as a map, and its userId, whatever its type, is parsed from its string
		// form.
		Map<?, ?> saved = (Map<?, ?>) call("saveMobiUser", params);
		return Long.parseLong(saved.get("userId").toString());
	}

	@Test
	public void ownersUsersAreImportedIntoTheLocalList() throws Exception {
		Activity main = AppStart.startApp();
		// The owner has ownerUserId "0" and the child points at the owner's new id. "老李" points at
		// id "99", which is not the owner, so he must not appear on the import list.
		long ownerId = serverUser(PHONE, "张先生", 1970, "0", true);
		final long childId = serverUser("xiaohong", "小红", 2012, String.valueOf(ownerId), false);
		serverUser("laoli", "老李", 1950, "99", false);

		// 业主账户已存在本机（业主登录时存下），开机时自动登录
		UserInfo owner = new UserInfo();
		owner.setLoginName(PHONE);
		owner.setNickName("张先生");
		owner.setRemoteUserId(ownerId);
		owner.setUserType(5);
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveUserInfo(owner);
		db.close();
		// The boot broadcast is what logs the stored owner in; the next assertion shows the guest
		// user now carries the owner's server id.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ownerId, CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());

		// 主菜单“用户管理” -> 帮助页“开始” -> 用户列表 -> “导入用户”
		Intent intent = new Intent(main, UserManageHelpActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		UserManageHelpActivity help = Robolectric.buildActivity(UserManageHelpActivity.class, intent).setup().get();
		AppStart.press(help, R.id.btnHelpBegin);
		UserListActivity list = (UserListActivity) AppStart.next(help);
		// 底栏"更多"图标换出数据备份、恢复、导入用户
		AppStart.press(((ViewGroup) list.findViewById(R.id.vw_user_list_bottom)).getChildAt(0));
		AppStart.clickButton(list, "导入用户");
		// The list screen only records the start of the import screen; the test builds that screen
		// from the captured intent.
		Intent importIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(ImportUserActivity.class.getName(), importIntent.getComponent().getClassName());
		final ImportUserActivity importer = Robolectric.buildActivity(ImportUserActivity.class, importIntent).setup().get();

		// 业主名下的用户（只有小红）
		final ListView users = (ListView) importer.findViewById(R.id.lstUser);
		// The adapter is set only once the server's answer has been handled, so the test waits for
		// it.
		assertTrue(AppStart.waitUntil(() -> users.getAdapter() != null));
		// Only "小红" belongs to the owner, so the count is 1, not 2.
		assertEquals(1, users.getAdapter().getCount());
		// Creates row views so getChildAt returns a row to read and click.
		shadowOf(users).populateItems();
		View row = users.getChildAt(0);
		assertEquals("小红(xiaohong)", ((TextView) row.findViewById(R.id.txtUserNickName)).getText().toString());
		users.performItemClick(row, 0, 0);

		AppStart.press(importer, R.id.btnImportUser);
		AppStart.clickButton(ShadowDialog.getLatestDialog(), "是");
		assertTrue(AppStart.waitUntil(() -> importer.isFinishing()));
		// Importing with an owner uploads exactly one index record, linking the child's server id
		// to the owner's id.
		List<Map<String, Object>> indexes = server.received("updateMobiUserIndexes");
		assertEquals(1, indexes.size());
		assertEquals(String.valueOf(childId), indexes.get(0).get("remoteUserId").toString());
		assertEquals(String.valueOf(ownerId), indexes.get(0).get("ownerUserId").toString());

		// 存入本机，回到用户列表后显示出来
		db = new DatabaseHelper(app);
		// Local users are listed for type 1, the same filter every test here uses.
		List<UserInfo> local = db.listUsers(new int[] { 1 });
		db.close();
		assertEquals(1, local.size());
		assertEquals("小红", local.get(0).getNickName());
		assertEquals(childId, local.get(0).getRemoteUserId());
		// Hands the import screen's result back to the list by hand; after that the list shows the
		// imported user.
		shadowOf(list).receiveResult(importIntent, Activity.RESULT_OK, shadowOf(importer).getResultIntent());
		assertEquals(1, list.userListView.getAdapter().getCount());
	}

	/** 用户列表 -> 更多 -> “导入用户”，用账号 PHONE 登录 */
	private ImportUserActivity openImporterLoggedIn(Activity main) throws Exception {
		Intent intent = new Intent(main, UserListActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		UserListActivity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
		ViewGroup bottom = (ViewGroup) list.findViewById(R.id.vw_user_list_bottom);
		// The bottom bar's "main" item is pressed first, then the third child of its "more" group,
		// which opens the import screen.
		AppStart.press(bottom.findViewWithTag("main"));
		AppStart.press(((ViewGroup) bottom.findViewWithTag("more")).getChildAt(2));
		ImportUserActivity importer = (ImportUserActivity) AppStart.next(list);
		((TextView) importer.findViewById(R.id.txtLoginName)).setText(PHONE);
		((TextView) importer.findViewById(R.id.txtUserPassword)).setText("abc123");
		// Logs in with PHONE and "abc123", the password the server account was saved with.
		AppStart.press(AppStart.button(importer, R.string.btn_sys_login));
		return importer;
	}

	/** 不带业主登录的账号：勾选它名下的用户导入本机，不上传索引 */
	@Test
	public void accountsUsersAreImportedWithoutAnOwner() throws Exception {
		Activity main = AppStart.startApp();
		// No owner is stored locally and no boot broadcast is sent here, so the import runs with
		// no owner.
		long accountId = serverUser(PHONE, "张先生", 1970, "0", true);
		serverUser("xiaohong", "小红", 2012, String.valueOf(accountId), false);
		serverUser("xiaoming", "小明", 2010, String.valueOf(accountId), false);

		// 登录账号，勾选它名下的两位用户，导入，确认
		final ImportUserActivity importer = openImporterLoggedIn(main);
		final ListView users = (ListView) importer.findViewById(R.id.lstUser);
		assertTrue(AppStart.waitUntil(() -> users.getAdapter() != null));
		shadowOf(users).populateItems();
		for (int i = 0; i < 2; i++) {
			// Each row must be visible and enabled before being clicked, so the clicks act like a
			// user's taps.
			assertTrue(users.getChildAt(i).isShown() && users.getChildAt(i).isEnabled());
			users.performItemClick(users.getChildAt(i), i, 0);
		}
		AppStart.press(importer.findViewById(R.id.btnImportUser));
		AppStart.press(AppStart.button(ShadowDialog.getLatestDialog(), "是"));
		assertTrue(AppStart.waitUntil(() -> importer.isFinishing()));

		// 两位用户存入本机；没有业主，不上传索引
		DatabaseHelper db = new DatabaseHelper(app);
		assertEquals(2, db.listUsers(new int[] { 1 }).size());
		db.close();
		// With no owner, the server receives no index update.
		assertEquals(0, server.received("updateMobiUserIndexes").size());
	}

	/** 名下用户多过一屏：“全选”连滚出屏幕的用户也勾上，全部导入本机 */
	@Test
	public void selectAllChecksUsersBelowTheScreen() throws Exception {
		Activity main = AppStart.startApp();
		long accountId = serverUser(PHONE, "张先生", 1970, "0", true);
		// Twenty users are enough that only part of the list fits on screen, which the assertion
		// below requires.
		int count = 20;
		for (int i = 0; i < count; i++) {
			serverUser("user" + i, "用户" + i, 1980 + i, String.valueOf(accountId), false);
		}

		final ImportUserActivity importer = openImporterLoggedIn(main);
		final ListView users = (ListView) importer.findViewById(R.id.lstUser);
		assertTrue(AppStart.waitUntil(() -> users.getAdapter() != null));
		// Draining the looper lets the list lay out the rows that fit.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, users.getAdapter().getCount());
		// Fewer children than adapter items means some users are off screen and have no row view
		// to tick.
		assertTrue("rows on screen: " + users.getChildCount(), users.getChildCount() > 0 && users.getChildCount() < count);

		AppStart.clickButton(importer, "全选");
		AppStart.press(importer.findViewById(R.id.btnImportUser));
		AppStart.press(AppStart.button(ShadowDialog.getLatestDialog(), "是"));
		assertTrue(AppStart.waitUntil(() -> importer.isFinishing()));

		DatabaseHelper db = new DatabaseHelper(app);
		// All twenty are stored, including those that never had a row on screen.
		assertEquals(count, db.listUsers(new int[] { 1 }).size());
		db.close();
	}
}
