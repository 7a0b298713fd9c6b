/*
 * Keeps the Bluetooth adapter in step with a toggle button: checking it turns on an adapter that
 * is off, and unchecking it turns off an enabled adapter and tells the activity.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.view.View;
import android.widget.ToggleButton;

final class BluetoothToggleListener implements View.OnClickListener {
	private final ToggleButton toggleButton;
	private final CheckMonitorActivity activity;

	BluetoothToggleListener(CheckMonitorActivity activity, ToggleButton toggleButton) {
		this.activity = activity;
		this.toggleButton = toggleButton;
	}
	
	public final void onClick(View v) {
		if (this.toggleButton.isChecked()) {
			if (!activity.bluetoothAdapter.isEnabled()) {
				activity.bluetoothAdapter.enable();
			}
			toggleButton.setChecked(true);
		}
		// Checked again after the first branch; setChecked(true) there keeps it checked, so at
		// most one branch runs.
		if (!this.toggleButton.isChecked()) {
			if (activity.bluetoothAdapter.isEnabled()) {
				activity.bluetoothAdapter.disable();
				activity.showBluetoothTurnedOff();
			}
			toggleButton.setChecked(false);
		}
	}
}
