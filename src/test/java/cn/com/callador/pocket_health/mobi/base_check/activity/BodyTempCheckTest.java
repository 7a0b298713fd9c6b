/*
 * Checks the body-temperature flow from the help pages to the check screen. A normal reading is
 * shown, rated and saved, and a later reading, taken after the device stops and restarts, is saved
 * as a second record. A reading below range shows as 偏低, with no unit and nothing saved. With no
 * Bluetooth support, the retry view appears again after it is pressed. Each test sets device
 * before opening the screen, and every wait polls through idleUntil.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import static cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 体温检测（已开通的模块，从它的第一个页面开始）：引导页 → 选择检测人 → 测体温 → 显示、评级、保存
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class BodyTempCheckTest extends DeviceCheckFixture {

	public BodyTempCheckTest() {
		super("李明", 1985, 1);
	}

	/** Help pages, then the user, then the check screen. */
	private BodyTempCheckActivity openCheck() {
		return DeviceCheckFixture.openCheck(app, BodyTempHelpActivity.class, TempCheckSelectUser.class, BodyTempCheckActivity.class);
	}

	@Test
	public void bodyTemperatureIsShownRatedAndSaved() throws Exception {
		device = HealthDevice.install().bodyTemperature(36.8f).ambient(23f).seconds(2);
		final BodyTempCheckActivity check = openCheck();
		final TextView value = (TextView) check.findViewById(R.id.txtBodyTemperature);
		// Polls for up to 30 s; the text must equal "36.8" exactly, so one decimal place is
		// expected on screen.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return value.getText().toString().equals("36.8");
			}
		}, 30000);

		// For a numeric reading the unit is visible and some remark is set; 36.8 is expected to be
		// saved with health level 0.
		assertEquals(View.VISIBLE, check.findViewById(R.id.txtTempUnit).getVisibility());
		assertTrue(((TextView) check.findViewById(R.id.txtTemperatureRemark)).getText().length() > 0);
		List<Measurement> saved = savedChecks();
		assertEquals(1, saved.size());
		assertEquals(36.8f, saved.get(0).getBodyTemperature(), 0.05f);
		assertEquals(0, saved.get(0).getHealthLevel());
		// Continues on the same activity and user, so this second measurement adds to today's
		// records.
		measureAgainAfterTheDeviceWasOff(check, value);
	}

	@Test
	public void temperatureBelowTheRangeIsShownLowAndNotSaved() throws Exception {
		device = HealthDevice.install().bodyTemperature(33.5f).ambient(23f).seconds(2);
		final BodyTempCheckActivity check = openCheck();
		final TextView value = (TextView) check.findViewById(R.id.txtBodyTemperature);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Below range, the value view shows the word 偏低 instead of a number.
				return value.getText().toString().equals("偏低");
			}
		}, 30000);

		// The unit is hidden, and no record is written for such a reading.
		assertEquals(View.GONE, check.findViewById(R.id.txtTempUnit).getVisibility());
		assertEquals(0, savedChecks().size());
	}

	/** 没有蓝牙的手机：打开蓝牙失败后显示“重试”，按下后再试一次 */
	@Test
	public void retryOnAPhoneWithoutBluetoothTriesAgain() throws Exception {
		// Robolectric's Bluetooth adapter shadow then reports no Bluetooth support, so turning
		// Bluetooth on cannot succeed.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		final BodyTempCheckActivity check = openCheck();
		final View retry = check.findViewById(R.id.vw_bt_retry);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return retry.isShown();
			}
		}, 10000);

		// After the press, the retry view is expected to be shown again once the second attempt
		// fails in the same way.
		AppStart.press(AppStart.button(check, R.string.btn_bt_retry));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return retry.isShown();
			}
		}, 10000);
	}

	/** 同一次运行里第二次测量：设备关机又开机后重试，新读数另存一条记录 */
	private void measureAgainAfterTheDeviceWasOff(final BodyTempCheckActivity check, final TextView value) throws Exception {
		// 设备关机：程序读到连接断开，提示后显示“重试”
		device.stop();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// currentDialog is read straight from the activity, which this same-package test
				// can reach; the wait ends once a dialog is showing.
				return check.currentDialog != null && check.currentDialog.isShowing();
			}
		}, 10000);
		AppStart.press(AppStart.button(check.currentDialog, check.getString(R.string.btn_ok)));
		// 再开机（体温变了），按“重试”重新连接后再测一次
		device = HealthDevice.install().bodyTemperature(37.3f).ambient(23f).seconds(2);
		AppStart.press(AppStart.button(check, R.string.btn_bt_retry));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return value.getText().toString().equals("37.3");
			}
		}, 60000);

		List<Measurement> saved = savedChecks();
		assertEquals(2, saved.size());
		// Record order is not assumed, so the lower and higher readings are matched to 36.8 and
		// 37.3.
		float first = saved.get(0).getBodyTemperature(), second = saved.get(1).getBodyTemperature();
		assertEquals(36.8f, Math.min(first, second), 0.05f);
		assertEquals(37.3f, Math.max(first, second), 0.05f);
	}
}
