/*
 * Runs the baby bath-water check with a simulated HealthDevice that the shadow classes install:
 * measure() passes the help screen, builds BabyTempCheckActivity from the intent it yields, and
 * idles until both unit labels are visible, which marks both readings as shown. Each test then
 * reads the liquid and room values and clicks each evaluation image to reveal its text. The liquid
 * value shown is lower than the body reading the device is given (41.3 shows about 39, 48.4 about
 * 45, 37.1 about 35), and each value is checked to within ±0.5.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * 宝宝洗澡水温：测得水温和室温后，按代码中的温度段给出水温评估和洗澡评估
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class BabyTempCheckTest extends DeviceCheckFixture {

	public BabyTempCheckTest() {
		// 不选检测人
		super();
	}

	/** 帮助页 → 开始 → 测量，等到水温显示 */
	private BabyTempCheckActivity measure(float body, float ambient) throws Exception {
		// device is the fixture's field; seconds(60) sets how long the simulated measurement runs.
		device = HealthDevice.install().bodyTemperature(body).ambient(ambient).seconds(60);
		Intent next = DeviceCheckFixture.passHelp(app, BabyTempHelpActivity.class);
		// The help screen must hand over to the check activity; the test goes on with the intent
		// it produced.
		assertEquals(BabyTempCheckActivity.class.getName(), next.getComponent().getClassName());
		final BabyTempCheckActivity check = Robolectric.buildActivity(BabyTempCheckActivity.class, next).setup().get();
		// Waits up to 60000 ms for the condition; the timeout is longer than the 60 s measurement.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return check.findViewById(R.id.txtTempUnit1).getVisibility() == View.VISIBLE
						&& check.findViewById(R.id.txtTempUnit2).getVisibility() == View.VISIBLE;
			}
		}, 60000);
		return check;
	}

	private static String text(BabyTempCheckActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static float value(BabyTempCheckActivity a, int id) {
		return Float.parseFloat(text(a, id));
	}

	private static String evaluate(BabyTempCheckActivity a, int item, int label) {
		a.findViewById(item).performClick();
		// Non-breaking spaces are turned into plain ones and the text is trimmed, so the label
		// compares equal to the bare string resource.
		return text(a, label).replace('\u00a0', ' ').trim();
	}

	@Test
	public void liquidAndRoomTemperaturesAreShownAndEvaluated() throws Exception {
		BabyTempCheckActivity check = measure(41.3f, 27f);
		float liquid = value(check, R.id.txtLiquidTemp);
		float room = value(check, R.id.txtEmvTemp);
		// Body reading 41.3 with ambient 27 shows a liquid value of about 39 and a room value of
		// about 27.
		assertEquals(39f, liquid, 0.5f);
		assertEquals(27f, room, 0.5f);

		// A liquid value of about 39 gets the 35-to-42 text; the room value of 27 makes the bath
		// assessment good.
		assertEquals(check.getString(R.string.baby_tempe_between_35_and_42),
				evaluate(check, R.id.imgBabyTemp1, R.id.txtBabyTemp1));
		assertEquals(check.getString(R.string.baby_temp_bath_good),
				evaluate(check, R.id.imgBabyTemp2, R.id.txtBabyTemp2));
		// 洗澡评估时显示室温
		assertEquals(View.VISIBLE, check.findViewById(R.id.vw_baby_emv_temp).getVisibility());
	}

	@Test
	public void hotWaterIsTooHotAndNotForBathing() throws Exception {
		BabyTempCheckActivity check = measure(48.4f, 27f);
		assertEquals(45f, value(check, R.id.txtLiquidTemp), 0.5f);
		// About 45 is above 42, and the bath assessment is bad even in a 27° room.
		assertEquals(check.getString(R.string.baby_tempe_gt_42),
				evaluate(check, R.id.imgBabyTemp1, R.id.txtBabyTemp1));
		assertEquals(check.getString(R.string.baby_temp_bath_bad),
				evaluate(check, R.id.imgBabyTemp2, R.id.txtBabyTemp2));
	}

	@Test
	public void coolWaterIsTooCoolAndAColdRoomIsNotForBathing() throws Exception {
		BabyTempCheckActivity check = measure(37.1f, 24f);
		assertEquals(35f, value(check, R.id.txtLiquidTemp), 0.5f);
		// About 35 gets the lt_38 text; with a 24° room the bath assessment is bad.
		assertEquals(check.getString(R.string.baby_tempe_lt_38),
				evaluate(check, R.id.imgBabyTemp1, R.id.txtBabyTemp1));
		assertEquals(check.getString(R.string.baby_temp_bath_bad),
				evaluate(check, R.id.imgBabyTemp2, R.id.txtBabyTemp2));
	}
}
