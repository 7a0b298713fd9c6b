/*
 * Tests InstallReportTask, which gathers phone data from TelephonyManager and device data from the
 * CheckDataHolder settings, sends them as saveInstallLog, and keeps the returned log id in the
 * database. setUp grants READ_PHONE_STATE, gives the shadow TelephonyManager fixed values, and
 * fills the holder with a Bluetooth address, device sid, used seconds and owner. The tests run the
 * task on the test thread, then compare the requests the server received with the record returned
 * by loadApkInstallLog.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.com.callador.pocket_health.mobi.clouds_report.model.ReportRecord;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * 安装报告: 手机与设备的信息报给服务器, 服务器给的编号存在本机; 没有变化时不再重报.
 */
@RunWith(AppTestRunner.class)
public class InstallReportTaskTest extends ServerTest {

	private Application context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The permission is granted before the telephony values are read, so the task can get the
		// device id.
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setLine1Number("13900000001");
		shadowOf(tm).setSimSerialNumber("89860000000000000001");
		CheckDataHolder holder = CheckDataHolder.getInstance();
		holder.setSubtitle(context.getString(R.string.web_url));
		holder.setSettings(new DatabaseHelper(context).loadAppConf(context));
		holder.getSettings().setBtAddress("00:11:22:33:44:55");
		holder.getSettings().setDeviceSid("PH0014410100001");
		holder.getSettings().setUsedSeconds(600);
		UserInfo owner = new UserInfo();
		owner.setRemoteUserId(1001L);
		holder.setGuestUser(owner);
	}

	@Test
	public void reportReachesTheServerAndItsIdIsKept() throws Exception {
		new InstallReportTask(context).run();

		List<Map<String, Object>> got = server.received("saveInstallLog");
		assertEquals(1, got.size());
		assertEquals("22", got.get(0).get("androidVersionCode"));
		assertEquals("00:11:22:33:44:55", got.get(0).get("btAddr"));
		assertEquals("PH0014410100001", got.get(0).get("deviceSid"));
		assertEquals("860000000000001", got.get(0).get("mobileDeviceId"));
		// Used time is reported in seconds and sent as text, so 600 arrives as "600".
		assertEquals("600", got.get(0).get("usedTime"));
		assertEquals("1001", got.get(0).get("ownerUserId"));
		ReportRecord kept = new DatabaseHelper(context).loadApkInstallLog();
		// The id the server returned for the first report is stored locally as 1.
		assertEquals(1L, kept.getLogId());
		assertEquals("100001", kept.getBtAddr());
	}

	@Test
	public void unchangedInstallIsNotReportedAgainButMoreUseIsUnderTheSameLog() throws Exception {
		new InstallReportTask(context).run();
		// A second run with nothing changed sends no new request.
		new InstallReportTask(context).run();
		assertEquals(1, server.received("saveInstallLog").size());

		// Changing only the used time is enough to report again.
		CheckDataHolder.getInstance().getSettings().setUsedSeconds(900);
		new InstallReportTask(context).run();

		List<Map<String, Object>> got = server.received("saveInstallLog");
		assertEquals(2, got.size());
		// The new report carries the kept log id, so the server updates the same log instead of
		// creating another.
		assertEquals("1", got.get(1).get("logId"));
		assertEquals("900", got.get(1).get("usedTime"));
	}
}
