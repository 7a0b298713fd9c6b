/*
 * Exercises data backup and restore through SystemSettingActivity for one server account. setUp
 * puts the app configuration and server URL into the CheckDataHolder singleton and sends the
 * account through DataSyncTask2 with a hashed password, so each test begins with the account on
 * the server. The helpers open a page from settings, follow the next started intent into a built
 * activity, fill text fields and read the dialog message. The tests check that a restore brings
 * back the users present at the chosen backup, that a wrong password gives the matching refusal
 * with no navigation, and that a confirmed account edit opens UserDetailActivity.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.activity.UserDetailActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据备份与恢复: 系统设置 -> 备份(数据库交给服务器, 存在账号下) -> 恢复(列出账号的备份, 选一个替换本机数据库).
 */
@RunWith(AppTestRunner.class)
public class DataBackupRestoreTest extends ServerTest {

	/**
	 * Login name used both for the account in setUp and for every page the tests type into.
	 */
	private static final String ACCOUNT = "13900000001";
	/**
	 * Plain password typed into the pages; the server only ever receives PasswordHasher.hash of
	 * it.
	 */
	private static final String PASSWORD = "654321";

	/**
	 * Application context, set in setUp before any helper runs.
	 */
	private Application context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		CheckDataHolder holder = CheckDataHolder.getInstance();
		// The settings have to be in the holder before pages are built. The subtitle and age come
		// from resources, and clouds_data_support must parse as an int or setUp throws
		// NumberFormatException.
		holder.setSettings(new DatabaseHelper(context).loadAppConf(context));
		holder.setSubtitle(context.getString(R.string.web_url));
		holder.setAge(Integer.parseInt(context.getString(R.string.clouds_data_support)));
		// 备份账号, 与注册页保存账号时发出的请求相同
		Map<String, Object> account = new HashMap<String, Object>();
		account.put("loginName", ACCOUNT);
		account.put("nickName", ACCOUNT);
		account.put("password", PasswordHasher.hash(PASSWORD));
		account.put("passwordQuestion", "");
		account.put("passwordAnswer", AsciiReverser.reverseAsciiChars(""));
		account.put("dataUserType", true);
		new DataSyncTask2("saveMobiUser", account, null, 0).run();
	}

	private SystemSettingActivity openSettings() {
		Intent intent = new Intent(context, SystemSettingActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		return Robolectric.buildActivity(SystemSettingActivity.class, intent).setup().get();
	}

	private <T extends Activity> T openNext(Activity from, Class<T> page) {
		// getNextStartedActivity removes the intent from the queue, so each started page can be
		// opened only once. The class check fails the test if a different page was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(page.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(page, next).setup().get();
	}

	private static boolean showsDialog(final CustomDialogActivity activity) {
		// True only while a dialog exists and is showing; used as the wait condition for replies
		// that arrive asynchronously.
		return activity.currentDialog != null && activity.currentDialog.isShowing();
	}

	/** 对话框的提示文字(第一个不是按钮的文字) */
	private static String dialogMessage(CustomDialogActivity activity) {
		for (TextView v : AboutSystemTest.textViews(activity.currentDialog)) {
			// Buttons, empty views and the dialog title are skipped, so the first remaining text
			// is taken as the message. The method returns null when no view qualifies.
			if (!(v instanceof Button) && v.getText().length() > 0 && !v.getText().toString().equals(
					activity.getString(R.string.tip_dialog_title))) {
				return v.getText().toString();
			}
		}
		return null;
	}

	/**
	 * Sets the text directly without key events, so only the final content reaches the page.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Inserts a local user of type 1 with owner id "0" and empty optional fields. It returns the
	 * row id from saveUserInfo, which callers cast to int for deleteUserData.
	 */
	private long addUser(String name, int yearOfBirth) {
		UserInfo user = new UserInfo();
		user.setLoginName(name);
		user.setNickName(name);
		user.setYearOfBirth(yearOfBirth);
		user.setUserType(1);
		user.setOwnerUserId("0");
		user.setLoginPassword("");
		user.setPasswordQuestion("");
		user.setPasswordAnswer("");
		user.setOwnerPhoneNum("");
		return new DatabaseHelper(context).saveUserInfo(user);
	}

	private List<String> localUsers() {
		List<String> names = new ArrayList<String>();
		// Only type-1 users are listed, kept in listUsers order as name/year strings such as
		// name/1980. Comparing two such lists therefore checks order as well as content.
		for (UserInfo u : new DatabaseHelper(context).listUsers(new int[] { 1 })) {
			names.add(u.getNickName() + "/" + u.getYearOfBirth());
		}
		return names;
	}

	private DataBackupActivity backup(String password, String fileName) throws Exception {
		// The backup page is opened from a fresh settings page. After the start button is pressed
		// by its label, the helper waits for the result dialog and returns the page so callers can
		// read the message.
		final DataBackupActivity page = openNext(openSettingsAndClick(true), DataBackupActivity.class);
		type(page, R.id.txtLoginName, ACCOUNT);
		type(page, R.id.txtUserPassword, password);
		type(page, R.id.txtFileName, fileName);
		AppStart.clickButton(page, "开始备份");
		AppStart.await(() -> showsDialog(page));
		return page;
	}

	private Activity openSettingsAndClick(boolean backup) {
		// A new settings page is built for each call. The button is found by its string resource,
		// and the settings activity is returned because openNext reads the started intent from it.
		SystemSettingActivity settings = openSettings();
		if (backup) {
			AppStart.clickButton(settings, settings.getString(R.string.btn_sys_data_backup));
		} else {
			AppStart.clickButton(settings, settings.getString(R.string.btn_sys_data_restore));
		}
		return settings;
	}

	@Test
	public void backupThenRestoreGivesBackTheSameUsers() throws Exception {
		addUser("张三", 1980);
		addUser("李四", 1990);
		// Snapshot of the two users at the time of the first backup; the restore must give back
		// exactly this list.
		List<String> before = localUsers();

		DataBackupActivity first = backup(PASSWORD, "家里的数据");
		assertEquals(context.getString(R.string.data_backup_success).replace("${FILE_NAME}", "家里的数据"),
				dialogMessage(first));
		// 再加一人后备份第二份, 然后删掉一人
		long wang = addUser("王五", 2000);
		// A second backup under the same file name is stored as 家里的数据_1, as the backupNames
		// assertion below confirms.
		backup(PASSWORD, "家里的数据");
		new DatabaseHelper(context).deleteUserData((int) wang);
		// The third user is deleted by its id and then the first listed user, so the local data
		// matches neither backup before the restore.
		new DatabaseHelper(context).deleteUserData(new DatabaseHelper(context).listUsers(new int[] { 1 }).get(0).getId());
		assertEquals(Arrays.asList("家里的数据", "家里的数据_1"), server.backupNames(ACCOUNT));

		final DataRestoreStep1Activity login = openNext(openSettingsAndClick(false), DataRestoreStep1Activity.class);
		type(login, R.id.txtLoginName, ACCOUNT);
		type(login, R.id.txtUserPassword, PASSWORD);
		AppStart.clickButton(login, "下一步");
		// The wait uses peek so openNext can still take the intent from the queue.
		AppStart.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		final DataRestoreStep2Activity list = openNext(login, DataRestoreStep2Activity.class);
		ListView backups = (ListView) list.findViewById(R.id.lstDatabackups);
		// 新的备份在前
		assertEquals("家里的数据_1", ((TextView) backups.getChildAt(0).findViewById(R.id.txtFileName)).getText().toString());
		assertEquals("家里的数据", ((TextView) backups.getChildAt(1).findViewById(R.id.txtFileName)).getText().toString());

		// Row 1 is the older backup, made when only the two users existed, so restoring it must
		// reproduce before.
		shadowOf(backups).performItemClick(1);
		assertEquals(context.getString(R.string.msg_restore_data_confirm).replace("${FILE_NAME}", "家里的数据"),
				dialogMessage(list));
		AppStart.clickButton(list.currentDialog, list.getString(R.string.btn_yes));
		AppStart.await(() -> showsDialog(list));

		assertEquals(context.getString(R.string.msg_data_restore_success), dialogMessage(list));
		assertEquals(before, localUsers());
	}

	@Test
	public void backupWithWrongPasswordShowsTheRefusal() throws Exception {
		DataBackupActivity page = backup("000000", "家里的数据");

		assertEquals(context.getString(R.string.data_backup_error), dialogMessage(page));
		// A refused backup must leave nothing stored under the account.
		assertTrue(server.backupNames(ACCOUNT).isEmpty());
	}

	@Test
	public void restoreLoginWithWrongPasswordStaysOnTheLoginPage() throws Exception {
		backup(PASSWORD, "家里的数据");
		final DataRestoreStep1Activity login = openNext(openSettingsAndClick(false), DataRestoreStep1Activity.class);
		type(login, R.id.txtLoginName, ACCOUNT);
		type(login, R.id.txtUserPassword, "000000");
		AppStart.clickButton(login, "下一步");
		AppStart.await(() -> showsDialog(login));

		assertEquals(context.getString(R.string.data_backup_user_error), dialogMessage(login));
		// No page was started, so the user is still on the login page.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void editAccountOpensItsDetailsOnceTheServerAcceptsTheLogin() throws Exception {
		// 手机连着 Wi-Fi: 联网前不必询问
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DataBackupActivity page = openNext(openSettingsAndClick(true), DataBackupActivity.class);
		AppStart.clickButton(page, "修改账号");
		final DataBackupEditUserActivity edit = openNext(page, DataBackupEditUserActivity.class);
		type(edit, R.id.txtLoginName, ACCOUNT);
		type(edit, R.id.txtUserPassword, "000000");
		AppStart.clickButton(edit, "确定");
		AppStart.await(() -> showsDialog(edit));
		assertEquals(context.getString(R.string.msg_import_user_error), dialogMessage(edit));
		// The error dialog is dismissed before the password is corrected and the same button is
		// pressed again.
		edit.currentDialog.dismiss();

		type(edit, R.id.txtUserPassword, PASSWORD);
		AppStart.clickButton(edit, "确定");
		AppStart.await(() -> shadowOf(edit).peekNextStartedActivity() != null);

		Intent details = shadowOf(edit).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(ACCOUNT, details.getStringExtra("loginName"));
		// The password extra holds a hash, so it is checked with PasswordHasher.matches instead of
		// a string comparison.
		assertTrue(PasswordHasher.matches(PASSWORD, details.getStringExtra("password")));
		assertTrue(details.getBooleanExtra("dataUserType", false));
		assertEquals(1001L, details.getLongExtra("remoteUserId", 0));
	}
}
