/*
 * Checks the password gate on OTAHelpActivity. The page is built with the same extras the upgrade
 * confirmation passes, and the password extra holds PasswordHasher.hash of 2468. enterPassword
 * presses the begin button, types into the latest dialog and clicks OK. A wrong entry must show
 * the msg_ota_pwd_input_error toast and start nothing; the right one must start OTAEnterActivity
 * with the same binUrl.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 固件升级说明页：服务器给出升级密码时，输错密码不能进入升级，输对才发送进入升级状态的命令。
 */
@RunWith(AppTestRunner.class)
public class OtaPasswordTest extends ServerTest {

	/** 关于系统里确认固件升级后打开的页面（OtaUpdateConfirmListener 传的参数）。 */
	private OTAHelpActivity openOtaHelp(MainActivity main, String password) {
		Intent intent = new Intent(main, OTAHelpActivity.class);
		intent.putExtra("binUrl", "http://127.0.0.1:18765/ph/update/ota/fw.bin");
		// These size and validNum values only fill the extras; the tests check only that binUrl is
		// passed on.
		intent.putExtra("fileSize", 2048);
		intent.putExtra("validNum", 17);
		intent.putExtra("password", password);
		intent.putExtra("returnClassName", AboutSystemActivity.class.getName());
		return Robolectric.buildActivity(OTAHelpActivity.class, intent).setup().get();
	}

	private void enterPassword(OTAHelpActivity help, String text) {
		AppStart.press(help, R.id.btnHelpBegin);
		// getLatestDialog returns the most recently created dialog, so the begin press must have
		// opened the password dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		((TextView) dialog.findViewById(R.id.txtOTAPassword)).setText(text);
		AppStart.clickButton(dialog, help.getString(R.string.btn_ok));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		OTAHelpActivity help = openOtaHelp(main, PasswordHasher.hash("2468"));
		// The toast count before the entry is handed to waitForToast, whose result must be the
		// error text.
		int toasts = ShadowToast.shownToastCount();
		enterPassword(help, "1357");
		assertEquals(help.getString(R.string.msg_ota_pwd_input_error), AppStart.waitForToast(toasts));
		assertNull(Shadows.shadowOf(help).getNextStartedActivity());
	}

	@Test
	public void rightPasswordSendsEnterCommand() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		OTAHelpActivity help = openOtaHelp(main, PasswordHasher.hash("2468"));
		enterPassword(help, "2468");
		// The activity is read without waiting, so it must be started during the OK click.
		Intent next = Shadows.shadowOf(help).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(OTAEnterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18765/ph/update/ota/fw.bin", next.getStringExtra("binUrl"));
	}
}
