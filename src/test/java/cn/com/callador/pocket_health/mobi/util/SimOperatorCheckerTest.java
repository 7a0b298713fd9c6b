/*
 * Tests SimOperatorChecker against the loaded app settings. checkSimOperator judges the device SID
 * stored in those settings and returns "success" or the message to show, covering province,
 * operator and dealer mismatches. The instance methods check the phone's subscriber ID, the listed
 * operators and phone numbers. Setup loads the app configuration into CheckDataHolder so
 * checkDevice can swap in one SID at a time.
 */
package cn.com.callador.pocket_health.mobi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 本版本的设备编码(省份、运营商、客商)和手机SIM卡运营商检查
 */
@RunWith(AppTestRunner.class)
public class SimOperatorCheckerTest {

	private Application context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		DatabaseHelper helper = new DatabaseHelper(context);
		CheckDataHolder.getInstance().setSettings(helper.loadAppConf(context));
		helper.close();
	}

	private String checkDevice(String sid) {
		// The SID is written into the shared settings object because the static check reads it
		// from there, not from a parameter.
		CheckDataHolder.getInstance().getSettings().setDeviceSid(sid);
		return SimOperatorChecker.checkSimOperator(context);
	}

	@Test
	public void deviceSidMustMatchProvinceOperatorAndDealer() {
		// 广东(44)、移动(1)、客商01
		assertEquals("success", checkDevice("PH0014410100001"));
		// 省份99不限
		assertEquals("success", checkDevice("PH0019910100001"));

		// 江苏(32)不在允许的省份中：提示里是该省和运营商的名称
		assertEquals("本设备只供江苏的联通用户使用，请与经销商联系。", checkDevice("PH0013220100001"));
		// 省份不在列表中时用"指定地区"
		assertEquals("本设备只供指定地区的电信用户使用，请与经销商联系。", checkDevice("PH0015030100001"));
		// 客商不符
		assertEquals("本设备只供广东的移动用户使用，请与经销商联系。", checkDevice("PH0014410200001"));
		// 运营商位8不在掩码7中：赠品设备的提示，不判断省份
		assertEquals("本设备只供指定赠送对象的用户使用，请与经销商联系。", checkDevice("PH0014440100001"));
	}

	@Test
	public void phoneSimAndNumberMustBelongToAListedOperator() {
		// READ_PHONE_STATE is granted so the checker is allowed to read the subscriber ID.
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(telephony).setSubscriberId("460011234567890");
		// The subscriber ID is read from TelephonyManager on each call, so one shadow can be
		// reused with different values.
		assertTrue(new SimOperatorChecker().isSimCodeAvailable(context));

		shadowOf(telephony).setSubscriberId("310260123456789");
		assertFalse(new SimOperatorChecker().isSimCodeAvailable(context));

		shadowOf(telephony).setSubscriberId(null);
		// A missing subscriber ID gives false rather than an exception.
		assertFalse(new SimOperatorChecker().isSimCodeAvailable(context));

		SimOperatorChecker checker = new SimOperatorChecker();
		// The listed operators number three; two phone numbers pass against them and one does not.
		assertEquals(3, checker.getSimOperators(context).size());
		assertTrue(checker.isPhoneNumberAvailable(context, "13800138000"));
		assertTrue(checker.isPhoneNumberAvailable(context, "18912345678"));
		assertFalse(checker.isPhoneNumberAvailable(context, "12345678901"));
	}
}
