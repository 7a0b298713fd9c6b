/*
 * Handles the confirm button of a dialog that asks for age and sex. It reads the age field from
 * the clicked view's root and rejects empty or out-of-range values through the activity's age
 * error. Otherwise it closes the dialog and posts a message with what 1 to the activity's handler,
 * carrying "age" and "sex".
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class AgeSexConfirmListener implements android.view.View.OnClickListener {
    final UserSelectActivity activity;
    private final ExtSpinner spinner;

    AgeSexConfirmListener(UserSelectActivity activity, ExtSpinner spinner) {
        this.activity = activity;
        this.spinner = spinner;
    }

    public final void onClick(View view) {
        View root = view.getRootView();
        TextView ageText = (TextView)root.findViewById(R.id.txtAge);
        int age;

        if (ageText.getText().toString().length() == 0) {
            UserSelectActivity.accessShowAgeError(activity);
            return;
        }

        age = Integer.parseInt(ageText.getText().toString());
        // Accepted ages run from 0 to 119, so "45" passes and "120" shows the error.
        if (age < 0 || age >= 120) {
            UserSelectActivity.accessShowAgeError(activity);
            return;
        }

        Message msg = new Message();
        Bundle data = new Bundle();

        data.putInt("age", age);
        // The sex comes from the spinner's selected value, which must parse as an integer.
        data.putInt("sex", Integer.parseInt(this.spinner.getSelectedValue()));
        msg.what = 1;
        msg.setData(data);
        ((UserSelectActivity)activity).anonymousDialog.dismiss();
        activity.handler.sendMessage(msg);
    }
}
