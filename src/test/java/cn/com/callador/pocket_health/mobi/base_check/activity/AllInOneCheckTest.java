/*
 * Runs the all-in-one check from its help pages to the report against a HealthDevice configured
 * with fixed readings. The user is registered by DeviceCheckFixture and already has a
 * blood-pressure setting. The test waits for the check screen to start the report, then compares
 * the screen values and the record saved in the background with the configured ones. Finally it
 * builds the report from that same intent and checks its texts.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import static cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * 一体化检测（已开通的模块，从它的第一个页面开始）：引导页 → 选择检测人 → 一页测血氧、心率、体温、血压、心电 → 报告
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class AllInOneCheckTest extends DeviceCheckFixture {

	public AllInOneCheckTest() {
		super("周强", 1985, 1);
	}

	// JUnit runs the superclass @Before prepareCheck first, so userId already holds the registered
	// user's id when this setting is written.
	@Before
	public void setUp() {
		// 已做过血压设置的用户（不再进入设置向导）
		DatabaseHelper db = new DatabaseHelper(app);
		TimeSpan bpSetting = new TimeSpan();
		bpSetting.setUserId(userId);
		db.saveBpSetting(bpSetting);
		db.close();
	}

	/** Help pages, then the user, then the check screen. */
	private AllInOneCheckActivity openCheck() {
		AllInOneCheckActivity check = DeviceCheckFixture.openCheck(app, AllInOneCheckHelp.class, AllInOneCheckSelectUser.class, AllInOneCheckActivity.class);
		// 心电波形区显示出来时系统建好它的绘图面
		DeviceCheckFixture.showSurface(check.findViewById(R.id.chartECG));
		return check;
	}

	@Test
	public void allInOneCheckMeasuresEverythingAndOpensItsReport() throws Exception {
		// The values asserted below (97, 75, 36.6) are the ones set here; ptt and ambient are set
		// but not asserted in this test.
		device = HealthDevice.install().heartRate(75).spo2(97).ptt(0.25f).bodyTemperature(36.6f).ambient(24f).seconds(40);
		final AllInOneCheckActivity check = openCheck();
		// 测完（进度 100%）自动打开报告
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the intent in place, so getNextStartedActivity below still
				// returns it.
				return shadowOf(check).peekNextStartedActivity() != null;
			}
		}, 90000);
		Intent next = shadowOf(check).getNextStartedActivity();
		assertEquals(AllInOneReportActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("97", ((TextView) check.findViewById(R.id.txtOxygen)).getText().toString());
		assertEquals("75", ((TextView) check.findViewById(R.id.txtHeartRate)).getText().toString());
		assertEquals("36.6", ((TextView) check.findViewById(R.id.txtBodyTemp)).getText().toString());

		// 保存在后台进行
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The record is polled for up to 20 s rather than read at once, and exactly one
				// row for today is expected.
				return savedChecks().size() == 1;
			}
		}, 20000);
		assertEquals(97, savedChecks().get(0).getOxygen());
		assertEquals(75, savedChecks().get(0).getHeartRate());

		AllInOneReportActivity report = Robolectric.buildActivity(AllInOneReportActivity.class, next).setup().get();
		// Draining the main looper lets work posted during setup run before the report texts are
		// read; only their leading number is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) report.findViewById(R.id.txtOxygen)).getText().toString().startsWith("97"));
		assertTrue(((TextView) report.findViewById(R.id.txtHeartRate)).getText().toString().startsWith("75"));
	}
}
