/*
 * Feeds accelerometer readings into Robolectric's SensorManager shadow and counts the StepDetected
 * broadcasts caught by a receiver registered in setUp. The service is created and started before
 * each test and destroyed after it. Tests send PedometerStart or PedometerStop and idle the main
 * looper so the broadcast is delivered before walking. walk runs in real time with sleeps, so each
 * test takes several seconds.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 计步服务：收到 PedometerStart 后才记录加速度，交替的波峰波谷（间隔 100~800 毫秒）才算一步，
 * 每一步发出 StepDetected 广播。
 */
@RunWith(AppTestRunner.class)
public class PedometerServiceTest {

	private Context context;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private ServiceController<PedometerService> controller;
	/**
	 * The time extra of each StepDetected broadcast, or 0 if it is missing.
	 */
	private final List<Long> steps = new ArrayList<Long>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(sensorManager);
		// Added before the service is built, so the service finds an accelerometer when it is
		// created.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);

		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				steps.add(intent.getLongExtra("time", 0));
			}
		}, new IntentFilter(context.getPackageName() + ".StepDetected"), Context.RECEIVER_NOT_EXPORTED);

		controller = Robolectric.buildService(PedometerService.class).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** 以 50 Hz 送出加速度：模长在 9.8 上下按 0.8 秒一个周期起伏（幅度 5），模拟走路 */
	private void walk(int millis) throws InterruptedException {
		long start = System.currentTimeMillis();
		for (long t = 0; t < millis; t = System.currentTimeMillis() - start) {
			// 按实际时间算起伏，机器慢时只是采样变稀
			float z = (float) (9.8 + 5 * Math.sin(2 * Math.PI * t / 800.0));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, z }).build());
			// 20 ms between samples is about 50 Hz.
			Thread.sleep(20);
		}
		// 检测线程每 200 毫秒扫描一次
		Thread.sleep(600);
		// Delivers the StepDetected broadcasts queued while walking.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stepsAreCountedOnlyAfterPedometerStart() throws Exception {
		walk(2400);
		// 2400 ms is three full cycles, yet no step may be counted before the start broadcast.
		assertEquals("PedometerStart 之前不计步", 0, steps.size());

		context.sendBroadcast(new Intent(context.getPackageName() + ".PedometerStart"));
		shadowOf(Looper.getMainLooper()).idle();
		walk(4000);

		// 4000 ms is five cycles; asking for at least 4 steps leaves margin for sparse sampling on
		// a slow machine.
		assertTrue("走 4 秒应有几步，实际 " + steps.size(), steps.size() >= 4);
		for (Long time : steps) {
			assertTrue(time > 0);
		}
	}

	@Test
	public void pedometerStopEndsCounting() throws Exception {
		context.sendBroadcast(new Intent(context.getPackageName() + ".PedometerStart"));
		shadowOf(Looper.getMainLooper()).idle();
		walk(3200);
		int counted = steps.size();
		assertTrue(counted > 0);

		context.sendBroadcast(new Intent(context.getPackageName() + ".PedometerStop"));
		shadowOf(Looper.getMainLooper()).idle();
		walk(3200);
		// The count must not change after stop, even though walking continues.
		assertEquals(counted, steps.size());
	}
}
