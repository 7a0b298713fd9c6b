/*
 * Mirrors progress onto activity.dottedBar, which is read at each call, so progress n selects dot
 * index n.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;

final class ProgressListener implements ProgressChangeListener {
	ProgressListener(SportsCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(int progress) {
        activity.dottedBar.setSelectedIndex(progress);
    }

    final SportsCalendarActivity activity;
}
