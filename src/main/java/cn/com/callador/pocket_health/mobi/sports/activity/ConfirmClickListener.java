package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
	ConfirmClickListener(SportsGuideLineChartActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        
        // applyChartSettings runs before the dismiss, so the dialog stays open while it executes.
        this.activity.applyChartSettings();
        dialog.dismiss();
    }

    private final Dialog dialog;
    final SportsGuideLineChartActivity activity;
}
