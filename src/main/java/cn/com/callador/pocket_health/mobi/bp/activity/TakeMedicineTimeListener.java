/*
 * Time-picker callback that writes the chosen time into txtTakeMedicineTime as hour:minute.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class TakeMedicineTimeListener implements TimePickerDialog.OnTimeSetListener {
	TakeMedicineTimeListener(BPSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
		TextView timeText = (TextView) this.activity
				.findViewById(R.id.txtTakeMedicineTime);
		StringBuilder builder = (new StringBuilder(String.valueOf(hourOfDay)))
				.append(":");
		String padding;
		// Only the minute is zero-padded, so 8 and 5 give "8:05" and 14 and 30 give "14:30".
		if (minute < 10) {
			padding = "0";
		} else {
			padding = "";
		}

		timeText.setText(builder.append(padding).append(minute).toString());
	}
	
	final BPSettingActivity activity;
}
