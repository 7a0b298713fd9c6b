/*
 * Forwards each progress change to the dotted bar view, so the bar's selected index follows the
 * progress value one to one; progress 2 selects index 2.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;

final class ChartProgressListener implements ProgressChangeListener {
    ChartProgressListener(SportsGuideChartStep1 activity, ProgDottedBarView barView)
    {
        this.activity =activity;
        this.barView = barView;
    }

    @Override
    public final void onProgressChanged(int i)
    {
        barView.setSelectedIndex(i);
    }

    private final ProgDottedBarView barView;
    final SportsGuideChartStep1 activity;
}
