/*
 * Time picker listener that shows the picked time as hour:minute and stores it in the activity as
 * minutes since midnight.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

final class PlanTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final CreateSportsPlanBaseActivity activity;

    private final TextView timeView;
    PlanTimeSetListener(CreateSportsPlanBaseActivity activity, TextView textView) {
        this.activity = activity;
        timeView = textView;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the minute is zero-padded, e.g. 7:05 shows as "7:05" and 14:30 as "14:30".
        timeView.setText(new StringBuilder().append(hourOfDay)
                    .append(":").append((minute < 10) ? "0" : "").append(minute).toString());
        // For 7:05 this gives 7 * 60 + 5 = 425.
        activity.sportsTimeMinutes = hourOfDay * 60 + minute;
    }
}
