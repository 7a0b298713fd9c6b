/*
 * Stand-in part of the Bluetooth measuring device (see HealthDevice): the remote device under
 * Robolectric. The app opens the serial port through the hidden createRfcommSocket(int), which
 * Robolectric does not shadow; here it gives a socket whose input side HealthDevice feeds. Each
 * connection gets a new socket, as a real device gives.
 */
package cn.com.callador.pocket_health.stubs.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowHealthDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		BluetoothSocket socket = newSocket(device);
		HealthDevice health = HealthDevice.current();
		if (health != null) {
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			health.serve(shadow.getInputStreamFeeder());
		}
		return socket;
	}

	/**
	 * A new socket to the device (ShadowBluetoothDevice keeps one socket for the whole run, which
	 * stays closed after the first connection ends).
	 */
	static BluetoothSocket newSocket(BluetoothDevice device) throws IOException {
		try {
			Method create = ShadowBluetoothSocket.class.getDeclaredMethod("create", BluetoothDevice.class);
			create.setAccessible(true);
			return (BluetoothSocket) create.invoke(null, device);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}
}
