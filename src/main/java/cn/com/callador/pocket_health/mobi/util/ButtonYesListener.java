/*
 * Handles a click on the Yes button of the choice dialog built by NetworkPrompt.checkNetwork. It
 * closes the dialog and resolves the click to WIFI_MODE because the button's id is btnYes. The two
 * checkboxes set the shared static SELECTION_MODE and decide whether the pair is saved to
 * settings. The owner's TaskCallback is then told the mode.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ButtonYesListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        Button button = (Button)v;
        Context context = owner.context;
        TaskCallback callback = owner.callback;


        owner.promptDialog.dismiss();
        // The field must be nulled, or the next checkNetwork finds a dialog still referenced and
        // shows no prompt.
        owner.promptDialog = null;

        owner.DIALOG_MODE = (button.getId() == R.id.btnYes) ? NetworkPrompt.WIFI_MODE : NetworkPrompt.DATA_MODE;
        if (rememberBox.isChecked()) {
            owner.SELECTION_MODE = NetworkPrompt.REMEMBER_MODE;
        } else {
            owner.SELECTION_MODE = NetworkPrompt.ASK_MODE;
        }

        if (hideBox.isChecked()) {
            // Write the selection to the database as the default value

            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            // Stores the sum that loadPreferences decodes, e.g. WIFI_MODE 8 plus REMEMBER_MODE 4
            // gives 12.
            int mode = NetworkPrompt.DIALOG_MODE + NetworkPrompt.SELECTION_MODE;

            CheckDataHolder.getInstance().getSettings().setNetConnectionPrompt(mode);

            databaseHelper.saveAppConf(CheckDataHolder.getInstance().getSettings());
            databaseHelper.close();
        }

        if (owner.DIALOG_MODE == NetworkPrompt.DATA_MODE) {
            // Only a DATA_MODE choice turns autoPrompt back on, which lets a later WIFI_MODE check
            // reopen the dialog.
            owner.autoPrompt = true;
        }

        // Report the choice until the pending tasks are drained
        if (owner.DIALOG_MODE == NetworkPrompt.WIFI_MODE) {
            // This loop ends only when the callback takes tasks out of pendingTasks, for example
            // through takeNextTask, because nothing in the loop removes them.
            while (owner.pendingTasks.size() > 0) {
                callback.onResult(NetworkPrompt.DIALOG_MODE);
            }
        } else {
            callback.onResult(NetworkPrompt.DIALOG_MODE);

            owner.pendingTasks.clear();
        }
    }

    ButtonYesListener(NetworkPrompt owner, CheckBox rememberBox, CheckBox hideBox) {
        this.owner = owner;
        this.hideBox = hideBox;
        this.rememberBox = rememberBox;


    }

    private final CheckBox rememberBox;
    private final CheckBox hideBox;
    final NetworkPrompt owner;
}
