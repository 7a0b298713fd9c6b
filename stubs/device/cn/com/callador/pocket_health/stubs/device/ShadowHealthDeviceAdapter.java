/*
 * Stand-in part of the Bluetooth measuring device (see HealthDevice): the phone's Bluetooth adapter
 * under Robolectric. As a real adapter does, enable() announces STATE_ON, and discovery announces
 * the device in range (HealthDevice.install) and then its end. The device is bonded.
 */
package cn.com.callador.pocket_health.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothAdapter.class)
public class ShadowHealthDeviceAdapter extends ShadowBluetoothAdapter {

	@Implementation
	protected boolean enable() {
		boolean wasOn = isEnabled();
		boolean result = super.enable();
		// Android passes through STATE_TURNING_ON and broadcasts later; here STATE_OFF to STATE_ON
		// goes out before enable() returns.
		if (!wasOn) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
			intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
			intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		}
		return result;
	}

	@Implementation
	protected boolean startDiscovery() {
		boolean result = super.startDiscovery();
		HealthDevice device = HealthDevice.current();
		// Android reports found devices and the end of discovery later; here both broadcasts go
		// out before startDiscovery returns.
		if (device != null && isEnabled()) {
			Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
			found.putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(HealthDevice.ADDRESS));
			found.putExtra(BluetoothDevice.EXTRA_NAME, HealthDevice.NAME);
			RuntimeEnvironment.getApplication().sendBroadcast(found);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return result;
	}

	@Implementation
	protected synchronized BluetoothDevice getRemoteDevice(String address) {
		BluetoothDevice device = super.getRemoteDevice(address);
		if (HealthDevice.ADDRESS.equals(address) && HealthDevice.current() != null) {
			ShadowBluetoothDevice shadow = Shadow.extract(device);
			shadow.setName(HealthDevice.NAME);
			shadow.setBondState(BluetoothDevice.BOND_BONDED);
		}
		return device;
	}
}
