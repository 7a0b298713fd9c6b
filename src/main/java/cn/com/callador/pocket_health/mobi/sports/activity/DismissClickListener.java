/*
 * Closes whichever dialog activity.currentDialog holds at the moment of the click, because the
 * field is read then rather than captured when the listener is made.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	DismissClickListener(SportsCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.currentDialog.dismiss();
    }

    final SportsCalendarActivity activity;
}
