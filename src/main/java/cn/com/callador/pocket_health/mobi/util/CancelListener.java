/*
 * Runs when the choice dialog is cancelled rather than answered, and follows the same steps as the
 * two button listeners. With no clicked view, it reads the id of the No button handed in by
 * checkNetwork. A cancel therefore resolves to DATA_MODE exactly like a No press, including the
 * save to settings and the report to the callback.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class CancelListener implements DialogInterface.OnCancelListener {
@Override
public final void onCancel(DialogInterface dialog) {
    Context context = owner.context;
    TaskCallback callback = owner.callback;


    owner.promptDialog.dismiss();
    owner.promptDialog = null;

    // noButton was found by R.id.btnNo, so this test picks DATA_MODE.
    owner.DIALOG_MODE = (noButton.getId() == R.id.btnYes) ? NetworkPrompt.WIFI_MODE : NetworkPrompt.DATA_MODE;
    if (rememberBox.isChecked()) {
        owner.SELECTION_MODE = NetworkPrompt.REMEMBER_MODE;
    } else {
        owner.SELECTION_MODE = NetworkPrompt.ASK_MODE;
    }

    if (hideBox.isChecked()) {
        // Write the selection to the database as the default value

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        int mode = NetworkPrompt.DIALOG_MODE + NetworkPrompt.SELECTION_MODE;

        CheckDataHolder.getInstance().getSettings().setNetConnectionPrompt(mode);

        databaseHelper.saveAppConf(CheckDataHolder.getInstance().getSettings());
        databaseHelper.close();
    }

    if (owner.DIALOG_MODE == NetworkPrompt.DATA_MODE) {
        // Re-arms autoPrompt so that the prompt logic in checkNetwork can ask again later.
        owner.autoPrompt = true;
    }

    // Report the choice until the pending tasks are drained
    if (owner.DIALOG_MODE == NetworkPrompt.WIFI_MODE) {
        // Each pass reports the same static mode, and the loop stops only once the callback has
        // emptied the queue.
        while (owner.pendingTasks.size() > 0) {
            callback.onResult(NetworkPrompt.DIALOG_MODE);
        }
    } else {
        callback.onResult(NetworkPrompt.DIALOG_MODE);

        // The pending tasks are discarded after the single DATA_MODE report.
        owner.pendingTasks.clear();
    }


}

CancelListener(NetworkPrompt owner, Button noButton, CheckBox rememberBox, CheckBox hideBox) {
    this.owner = owner;
    this.hideBox = hideBox;
    this.rememberBox = rememberBox;
    this.noButton = noButton;


}

private final Button noButton;
private final CheckBox rememberBox;
private final CheckBox hideBox;
final NetworkPrompt owner;
}
