/*
 * Dismisses the Dialog fixed at construction; the stored SportsGuideMainActivity plays no part in
 * the click.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {
    DialogDismissListener(SportsGuideMainActivity mainActivity, Dialog dialog)
    {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
    }

    private final Dialog dialog;
    final SportsGuideMainActivity activity;
}
