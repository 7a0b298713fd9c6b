/*
 * Stand-in part of the Bluetooth measuring device (see HealthDevice and FirmwareDevice): the remote
 * device under Robolectric for the screens that also write to it (about, firmware update). As
 * ShadowHealthDevice, it gives the socket the app opens through the hidden createRfcommSocket(int);
 * HealthDevice streams its measurements into it and FirmwareDevice reads what the app writes and
 * answers. Both write whole frames in turn. Each connection gets a new socket.
 */
package cn.com.callador.pocket_health.stubs.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowFirmwareDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		BluetoothSocket socket = ShadowHealthDevice.newSocket(device);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		final OutputStream feeder = shadow.getInputStreamFeeder();
		OutputStream toApp = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				synchronized (feeder) {
					feeder.write(b);
				}
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				synchronized (feeder) {
					feeder.write(b, off, len);
				}
			}

			@Override
			public void flush() throws IOException {
				feeder.flush();
			}

			@Override
			public void close() throws IOException {
				feeder.close();
			}
		};
		FirmwareDevice firmware = FirmwareDevice.current();
		HealthDevice measuring = HealthDevice.current();
		if (firmware != null) {
			firmware.serve(measuring, new BufferedInputStream(shadow.getOutputStreamSink()), toApp);
		} else if (measuring != null) {
			measuring.serve(toApp);
		}
		return socket;
	}
}
