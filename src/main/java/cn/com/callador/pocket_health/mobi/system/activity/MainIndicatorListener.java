/*
 * Mirrors a progress change from the page widget onto MainActivity's dotted bar by selecting the
 * dot at the reported index.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;

final class MainIndicatorListener implements ProgressChangeListener {
    final MainActivity activity;

    MainIndicatorListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onProgressChanged(int indicatorIndex) {
        activity.dottedBar.setSelectedIndex(indicatorIndex);
    }
}
