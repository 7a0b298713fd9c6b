/*
 * Stand-in part of the Bluetooth measuring device (see HealthDevice): the remote device under
 * Robolectric. The app opens the serial port through the hidden createRfcommSocket(int), which
 * Robolectric does not shadow; here it gives a socket whose input side HealthDevice feeds.
 */
package cn.com.callador.pocket_health.stubs.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowHealthDevice extends ShadowBluetoothDevice {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		BluetoothSocket socket = createRfcommSocketToServiceRecord(SERIAL_PORT);
		HealthDevice device = HealthDevice.current();
		if (device != null) {
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			device.serve(shadow.getInputStreamFeeder());
		}
		return socket;
	}
}
