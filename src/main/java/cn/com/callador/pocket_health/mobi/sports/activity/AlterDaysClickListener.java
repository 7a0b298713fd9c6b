/*
 * Handles the confirm button of the days dialog. It reads a day count from the dialog layout and
 * rejects an empty or too large value with a message, leaving the dialog open. Otherwise it closes
 * activity.currentDialog and passes the scaled count and the chosen alter type to
 * SportsCalendarActivity.alterDays.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class AlterDaysClickListener implements View.OnClickListener {
	
    AlterDaysClickListener(SportsCalendarActivity activity, LinearLayout dialogLayout, int maxDays, int unit)
    {
        this.activity = activity;
        layout = dialogLayout;
        this.maxDays = maxDays;
        this.unit = unit;
    }

    @Override
    public final void onClick(View view)
    {
        TextView txtDays = (TextView)layout.findViewById(R.id.txtAlterDays);
        if(txtDays.getText().length() == 0)
        {
        	SportsCalendarActivity.showAlterDaysRequired(activity);
            return;
        }
        int days = Integer.parseInt(txtDays.getText().toString());
        // A value equal to maxDays passes. With maxDays 30, an entry of 31 shows the message with
        // ${DAYS} replaced by 30.
        if(days > maxDays)
        {
            SportsCalendarActivity.showMessageText(activity,activity.getResources().getString(R.string.pleast_input_alter_days2).replace("${DAYS}", "" + maxDays));
            return;
        } else
        {
        
            ExtSpinner spinner = (ExtSpinner)layout.findViewById(R.id.selAlterType);
            activity.currentDialog.dismiss();
            // The entered count is multiplied by unit, so 2 with unit 3 sends 6. The spinner's
            // selected value is parsed as an int.
            SportsCalendarActivity.alterDays(activity,days * unit, Integer.parseInt(spinner.getSelectedValue()));
            return;
        }
    }

    private final LinearLayout layout;
    private final int maxDays;
    private final int unit;
    final SportsCalendarActivity activity;
}
