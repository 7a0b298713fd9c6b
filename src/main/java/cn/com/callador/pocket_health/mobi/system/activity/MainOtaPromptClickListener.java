/*
 * Handles the buttons of the OTA prompt dialog in MainActivity. If "don't ask" is ticked, the OTA
 * download URL, file size and check value from the activity's launch intent are stored through
 * DatabaseHelper. The Yes button then opens OTAActivity with those same three values and a return
 * class name. Every click ends by dismissing currentDialog.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class MainOtaPromptClickListener implements View.OnClickListener {
    private final LinearLayout layout;
    final MainActivity activity;

    MainOtaPromptClickListener(MainActivity a, LinearLayout l) {
        activity = a;
        layout = l;
    }

    @Override
    public final void onClick(View v) {

        // The opt-out is saved for any button in the dialog, not only for No.
        CheckBox chk = (CheckBox) layout.findViewById(R.id.chkDontAskOTA);
        if (chk.isChecked()) {
            // save flag
            DatabaseHelper db = new DatabaseHelper(activity);
            // The launch intent must carry otaDownloadUrl, fileSize and validNum extras, and
            // getExtras() must not be null.
            db.saveOtaFlag(0,
                    activity.getIntent().getExtras().getString("otaDownloadUrl"), activity
                            .getIntent().getExtras().getInt("fileSize"), activity.getIntent()
                            .getExtras().getInt("validNum"));
            db.close();
        }
        // next OTA activity
        if (v.getId() == R.id.btnYes) {
            Intent it = new Intent(activity, OTAActivity.class);
            Bundle params = new Bundle();
            // returnClassName tells OTAActivity which activity the flow came from.
            params.putString("returnClassName", MainActivity.class.getName());
            params.putString("binUrl",
                    activity.getIntent().getExtras().getString("otaDownloadUrl"));
            params.putInt("fileSize", activity.getIntent().getExtras().getInt("fileSize"));
            params.putInt("validNum", activity.getIntent().getExtras().getInt("validNum"));
            it.putExtras(params);
            activity.startActivity(it);
        }
        activity.currentDialog.dismiss();
    }
}
