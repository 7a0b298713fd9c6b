/*
 * Click listener that only closes the activity's anonymousDialog, leaving any entered values
 * unread and posting nothing to the handler.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.view.View;

final class DialogDismissListener implements android.view.View.OnClickListener {
    final UserSelectActivity activity;

    DialogDismissListener(UserSelectActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        ((UserSelectActivity)activity).anonymousDialog.dismiss();
    }
}
