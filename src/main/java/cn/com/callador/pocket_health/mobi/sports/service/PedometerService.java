/*
 * A started, not bound, service that collects sensor samples for step counting. onCreate sets up
 * the shared sample lists and a StepDetector, and registers a receiver for the package's
 * PedometerStart and PedometerStop actions. onStart attaches PedometerListener to the default
 * sensor of type 1 and starts the detector, and onDestroy detaches the listener, stops the
 * detector and unregisters the receiver. The sample lists, lock, start time and recording flag are
 * package-private, so the listener shares them directly.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PedometerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.sensorManager = ((SensorManager) getSystemService("sensor"));
		this.magnitudes = new ArrayList();
		this.timestamps = new ArrayList();
		this.startTime = new Date().getTime();

		this.counter = new StepDetector(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(this.getPackageName() + ".PedometerStart");
		filter.addAction(this.getPackageName() + ".PedometerStop");
		this.receiver = new PedometerStateReceiver(this, (byte) 0);
		// From API 33, a receiver registered at runtime must declare whether it is exported. These
		// package-named actions are registered as not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		this.sensorManager.unregisterListener(this.listener);
		if (this.counter != null) {
			this.counter.stopDetecting();
		}
		if (this.receiver != null) {
			unregisterReceiver(this.receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		this.sensorManager.registerListener(this.listener,
				this.sensorManager.getDefaultSensor(1),
				1);
		// onStart always follows onCreate, so counter has been created by now.
		this.counter.start();
	}

	private StepDetector counter;
	private PedometerStateReceiver receiver;
	private SensorManager sensorManager;
	private SensorEventListener listener = new PedometerListener(this);
	List magnitudes;
	List timestamps;
	Object lock = new Object();
	long startTime;
	/**
	 * The flag starts false, and the listener stores samples only while it is true.
	 */
	boolean recording;
}
