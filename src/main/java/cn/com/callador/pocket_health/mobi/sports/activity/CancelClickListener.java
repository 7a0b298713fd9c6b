/*
 * Closes the Dialog given at construction and does nothing else; onClick makes no use of the
 * stored SportsGuideLineChartActivity reference.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    CancelClickListener(SportsGuideLineChartActivity activity, Dialog dialog)
    {
    	this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
    }

    private final Dialog dialog;
    final SportsGuideLineChartActivity activity;
}
