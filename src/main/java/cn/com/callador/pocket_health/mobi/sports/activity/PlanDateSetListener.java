/*
 * Date picker listener for the plan forms. It writes the picked date into the given text view and
 * moves the txtEndDate value by the same amount the start date moved, so the plan keeps its
 * length. The earlier start date is the Date given to the constructor. Parse failures are printed,
 * and the views keep whatever was already written.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class PlanDateSetListener implements DatePickerDialog.OnDateSetListener {

    final CreateSportsPlanBaseActivity activity;

    private final TextView dateView;
    /**
     * Start date that the shift is measured from. It is final, so a second pick on the same
     * listener is measured again from this value and not from the first pick.
     */
    private final Date currentDate;
    PlanDateSetListener(CreateSportsPlanBaseActivity activity, TextView textView, Date date) {
        this.activity = activity;
        dateView = textView;
        currentDate = date;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // DatePicker months are 0-based, so month + 1 is appended. Month index 2 with day 5
            // gives "year-3-5 00:00:00", which the default lenient parser accepts without padding.
            Date planDate = format.parse(new StringBuilder().append(year).append("-")
                        .append((month + 1)).append("-").append(day).append(" 00:00:00").toString());
            Date now = new Date();
            now.setHours(0);
            now.setMinutes(0);
            now.setSeconds(0);

            format = new SimpleDateFormat(activity.getResources().getString(
                        R.string.report_list_date_short_format2));
            dateView.setText(format.format(planDate));

            // 更新计划结束日期
            TextView txtEndDate = (TextView) activity
                    .findViewById(R.id.txtEndDate);
            // When the form has no end date field, only the start date text is updated.
            if (txtEndDate != null) {
                Date endDate = null;
                format = new SimpleDateFormat(activity.getResources().getString(
                        R.string.report_list_date_short_format2) + " 00:00:00");
                try {
                    endDate = format.parse(txtEndDate.getText().toString()
                            + " 00:00:00");
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
                if (endDate != null) {
                    // The shift is the new start minus the old start. A start moved 3 days later
                    // moves the end 3 days later, and an earlier start moves it back.
                    long temp = endDate.getTime() + planDate.getTime() - currentDate.getTime();
                    endDate = new Date(temp);
                    format = new SimpleDateFormat(activity.getResources().getString(
                            R.string.report_list_date_short_format2));
                    txtEndDate.setText(format.format(endDate));
                }
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }
}
