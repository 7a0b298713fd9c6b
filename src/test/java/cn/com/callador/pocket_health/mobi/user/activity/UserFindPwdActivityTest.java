/*
 * Covers password recovery reached from the data-backup screen's "找回密码" button. An account with a
 * question is placed on the test server through the sync task. The test then walks the three
 * steps: the question is fetched, the answer is checked, and the new password is sent and handed
 * back to the backup screen. Other cases show that spaces around the login name are tolerated and
 * that an account registered on the backup screen has no question and cannot recover. A last case
 * shows an unknown name is reported. Every test starts the app and marks a connected wifi network
 * in setUp.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.system.activity.DataBackupActivity;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.DesCipher;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码：从数据备份界面“忘记密码”进入，服务器取回账号的密码提示问题，答对后在服务器上重设密码；
 * 没有设问题的账号（本版本数据备份界面注册的账号）无法找回
 */
@RunWith(AppTestRunner.class)
public class UserFindPwdActivityTest extends ServerTest {

	private static final String PHONE = "13800138000";

	private Application app;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		main = AppStart.startApp();
		// 手机连着无线网络
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow connectivity manager reports wifi as connected, so any connectivity check
		// made by the screens finds a network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private DataBackupActivity openBackup() {
		// 数据备份界面（用户管理或系统设置里打开）
		Intent intent = new Intent(main, DataBackupActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		// Each call builds a fresh backup screen that returns to the main menu.
		return Robolectric.buildActivity(DataBackupActivity.class, intent).setup().get();
	}

	/**
	 * 数据备份界面“注册账号”：手机号作账号，先取短信验证码（通知栏显示）再保存到服务器。本版本是业主登录版，
	 * 这个界面不显示密码和密码提示问题（用默认密码）。
	 */
	private void registerBackupAccount() throws Exception {
		DataBackupActivity backup = openBackup();
		AppStart.clickButton(backup, "注册账号");
		Intent reg = shadowOf(backup).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), reg.getComponent().getClassName());
		final UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, reg).setup().get();
		// The registration form shows the login name and SMS code rows but hides the question and
		// password rows, so such accounts are created without a question.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.vw_user_login_name).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.vw_user_regist_auth_key).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.vw_pwd_question).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.vw_user_password).getVisibility());
		((EditText) detail.findViewById(R.id.txtLoginName)).setText(PHONE);

		// 没有验证码不能注册
		int toasts = ShadowToast.shownToastCount();
		AppStart.press(detail, R.id.btnSaveUser);
		assertEquals("请输入验证码", AppStart.waitForToast(toasts));
		// Saving without a code sends nothing to the server.
		assertEquals(0, server.received("saveMobiUser").size());

		AppStart.clickButton(detail, "获取验证码");
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The code arrives as a notification, so the test waits until one is posted.
		AppStart.await(() -> shadowOf(nm).getAllNotifications().size() > 0);
		// The notification text starts with "验证码：", and the rest of it is the code typed into the
		// form.
		String text = shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString();
		assertTrue(text, text.startsWith("验证码："));
		((EditText) detail.findViewById(R.id.txtAuthKey)).setText(text.substring("验证码：".length()));

		AppStart.press(detail, R.id.btnSaveUser);
		AppStart.await(() -> detail.isFinishing());
		Map<String, Object> saved = server.received("saveMobiUser").get(0);
		assertEquals(PHONE, saved.get("loginName").toString());
		// With the password row hidden, the saved hash matches the default "123456".
		assertTrue(PasswordHasher.matches("123456", saved.get("password").toString()));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	/** 服务器上已有的备份账号（在别处注册，设有密码提示问题），用应用自己的传输格式存入 */
	private void serverHoldsAccountWithQuestion() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PHONE);
		params.put("nickName", PHONE);
		params.put("password", PasswordHasher.hash("abc123"));
		params.put("passwordQuestion", "您的出生地是哪里？");
		// The answer is stored in encoded form: DES-encrypted to hex, then passed through
		// AsciiReverser.
		params.put("passwordAnswer", AsciiReverser.reverseAsciiChars(DesCipher.encryptToHex("北京")));
		params.put("dataUserType", true);
		// A null handler means no reply is read; the following assertion checks on the server side
		// that the save arrived.
		new DataSyncTask2("saveMobiUser", params, null, 1).run();
		assertEquals(1, server.received("saveMobiUser").size());
	}

	@Test
	public void passwordIsFoundByItsQuestionAndReset() throws Exception {
		serverHoldsAccountWithQuestion();

		// 数据备份界面“忘记密码”
		DataBackupActivity backup = openBackup();
		((EditText) backup.findViewById(R.id.txtLoginName)).setText(PHONE);
		AppStart.clickButton(backup, "找回密码");
		Intent find = shadowOf(backup).getNextStartedActivity();
		assertEquals(UserFindPwdActivity.class.getName(), find.getComponent().getClassName());
		final UserFindPwdActivity activity = Robolectric.buildActivity(UserFindPwdActivity.class, find).setup().get();
		// The login name typed on the backup screen is carried into the recovery screen.
		assertEquals(PHONE, ((TextView) activity.findViewById(R.id.txtLoginName)).getText().toString());

		// 第一步：问题从服务器取回
		AppStart.clickButton(activity, "下一步");
		// Step two becomes visible only after the server has answered, so the test waits for it.
		AppStart.await(() -> activity.findViewById(R.id.vw_find_pwd_step2).getVisibility() == View.VISIBLE);
		assertEquals("您的出生地是哪里？", ((TextView) activity.findViewById(R.id.txtPasswordQuestion)).getText().toString());
		Map<String, Object> asked = server.received("queryUserPwdQuestion").get(0);
		// The question request is sent with userType 7.
		assertEquals("7", asked.get("userType").toString());

		// 第二步：答错不往下走，答对出现第三步
		((EditText) activity.findViewById(R.id.txtPasswordAnswer)).setText("上海");
		int toasts = ShadowToast.shownToastCount();
		// The search is limited to the step-two view because the step-one button also reads "下一步".
		AppStart.clickButton(activity.findViewById(R.id.vw_find_pwd_step2), "下一步");
		assertEquals("答案不正确", AppStart.waitForToast(toasts));
		// A wrong answer leaves step three hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.vw_find_pwd_step3).getVisibility());
		((EditText) activity.findViewById(R.id.txtPasswordAnswer)).setText("北京");
		AppStart.clickButton(activity.findViewById(R.id.vw_find_pwd_step2), "下一步");
		// After the right answer, step three is checked without any waiting.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.vw_find_pwd_step3).getVisibility());

		// 第三步：两次密码不同被拒绝，相同则在服务器上重设
		((EditText) activity.findViewById(R.id.txtPassword)).setText("new456");
		((EditText) activity.findViewById(R.id.txtPassword2)).setText("new457");
		toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(activity, "重置密码");
		assertEquals("两次输入的密码不一致", AppStart.waitForToast(toasts));
		// Mismatched passwords never reach the server.
		assertEquals(0, server.received("modifyUserPassword").size());

		((EditText) activity.findViewById(R.id.txtPassword2)).setText("new456");
		AppStart.clickButton(activity, "重置密码");
		// Success is signalled by a dialog, so the test waits until one is showing.
		AppStart.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Map<String, Object> modified = server.received("modifyUserPassword").get(0);
		assertEquals(PHONE, modified.get("loginName").toString());
		// The password is sent reversed by AsciiReverser; reversing it back gives a hash that
		// matches "new456".
		assertTrue(PasswordHasher.matches("new456", AsciiReverser.reverseAsciiChars(modified.get("password").toString())));

		// 确定后把登录名和新密码带回数据备份界面
		AppStart.clickButton(ShadowDialog.getLatestDialog(), "确定");
		// Pressing "确定" finishes the screen at once; no wait is needed before reading its result.
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(PHONE, result.getStringExtra("loginName"));
		assertEquals("new456", result.getStringExtra("password"));
	}

	@Test
	public void loginNameTypedWithSpacesFindsItsQuestion() throws Exception {
		serverHoldsAccountWithQuestion();

		DataBackupActivity backup = openBackup();
		AppStart.clickButton(backup, "找回密码");
		final UserFindPwdActivity activity = Robolectric
				.buildActivity(UserFindPwdActivity.class, shadowOf(backup).getNextStartedActivity()).setup().get();
		((EditText) activity.findViewById(R.id.txtLoginName)).setText(" " + PHONE + " ");
		AppStart.clickButton(activity, "下一步");
		AppStart.await(() -> activity.findViewById(R.id.vw_find_pwd_step2).getVisibility() == View.VISIBLE);
		assertEquals("您的出生地是哪里？", ((TextView) activity.findViewById(R.id.txtPasswordQuestion)).getText().toString());
	}

	@Test
	public void accountWithoutAQuestionCannotFindItsPassword() throws Exception {
		// The account is created through the backup screen, so it has no password question on the
		// server.
		registerBackupAccount();

		DataBackupActivity backup = openBackup();
		((EditText) backup.findViewById(R.id.txtLoginName)).setText(PHONE);
		AppStart.clickButton(backup, "找回密码");
		final UserFindPwdActivity activity = Robolectric
				.buildActivity(UserFindPwdActivity.class, shadowOf(backup).getNextStartedActivity()).setup().get();
		int toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(activity, "下一步");
		assertEquals("该用户没有设置密码提示问题", AppStart.waitForToast(toasts));
		// Step two stays hidden when the account has no question.
		assertEquals(View.GONE, activity.findViewById(R.id.vw_find_pwd_step2).getVisibility());
	}

	@Test
	public void unknownLoginNameIsReported() throws Exception {
		// No account is put on the server in this test, so "nobody" is unknown.
		DataBackupActivity backup = openBackup();
		((EditText) backup.findViewById(R.id.txtLoginName)).setText("nobody");
		AppStart.clickButton(backup, "找回密码");
		final UserFindPwdActivity activity = Robolectric
				.buildActivity(UserFindPwdActivity.class, shadowOf(backup).getNextStartedActivity()).setup().get();
		int toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(activity, "下一步");
		assertEquals("用户名不存在", AppStart.waitForToast(toasts));
		assertEquals(View.GONE, activity.findViewById(R.id.vw_find_pwd_step2).getVisibility());
	}
}
