/*
 * Records acceleration samples for PedometerService. While the service's recording flag is set,
 * each event from a sensor of type 1 appends the vector length and the wall-clock time to the
 * service's two shared lists.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.Date;

final class PedometerListener implements SensorEventListener {

	PedometerListener(PedometerService pedometerService) {
		this.service = pedometerService;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent se) {
		if (service.recording && se.sensor.getType() == 1) {
			// The shared lock keeps the two lists in step for readers. Example: values (3, 4, 0)
			// add 5.0.
			synchronized (service.lock) {
				float values[] = se.values;
				long time = (new Date()).getTime();
				service.magnitudes.add(Float.valueOf((float) Math.sqrt(values[0]
						* values[0] + values[1] * values[1] + values[2]
						* values[2])));

				service.timestamps.add(Long.valueOf(time));
				// Dropping the oldest pair together caps both lists at 200 entries and keeps their
				// indexes aligned.
				if (service.magnitudes.size() > 200) {
					service.magnitudes.remove(0);
					service.timestamps.remove(0);
				}
			}
		}
	}

	final PedometerService service;


}
