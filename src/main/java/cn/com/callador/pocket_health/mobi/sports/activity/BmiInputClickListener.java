/*
 * Validates the height and weight typed into the dialog layout. Only when both parse as floats are
 * they saved through activity.saveUserBody and the dialog closed. Each failure shows a toast for
 * the field at fault and returns with the dialog still open.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class BmiInputClickListener implements View.OnClickListener {
    BmiInputClickListener(SportsGuideMainActivity activity, LinearLayout dialogLayout, Dialog dialog)
    {
    	this.activity = activity;
        layout = dialogLayout;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        TextView txtHeight = (TextView)layout.findViewById(R.id.txtUserHeight);
        TextView txtWeight = (TextView)layout.findViewById(R.id.txtUserWeight);
        // Height is checked before weight, so when both are empty only the height message appears.
        // Text that Float.parseFloat rejects gets the same message as empty text.
        if(txtHeight.getText().toString().length() == 0)
        {
        	activity.showToastMessage(R.string.msg_bmi_height_input_error);
            return;
        }
        if(txtWeight.getText().toString().length() == 0)
        {
        	activity.showToastMessage(R.string.msg_bmi_weight_input_error);
            return;
        } else
        {
            float height;
            float weight;
            try
            {
                height = Float.parseFloat(txtHeight.getText().toString());
            } catch(NumberFormatException e)
            {
            	activity.showToastMessage(R.string.msg_bmi_height_input_error);
                return;
            }
            try
            {
                weight = Float.parseFloat(txtWeight.getText().toString());
            } catch(NumberFormatException e)
            {
            	activity.showToastMessage(R.string.msg_bmi_weight_input_error);
                return;
            }
            // saveUserBody takes weight first and height second, the reverse of the order in which
            // the fields were read. The dialog is dismissed only after the save call returns.
            activity.saveUserBody(weight, height);
            dialog.dismiss();
            return;
        }
    }

    private final LinearLayout layout;
    private final Dialog dialog;
    final SportsGuideMainActivity activity;
}
