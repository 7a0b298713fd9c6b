/*
 * Scrolls MainActivity's page layout to whichever dot is selected on the dot bar.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import cn.com.callador.pocket_health.mobi.system.widget.DotSelectionListener;

final class MainPageChangeListener implements DotSelectionListener {
    final MainActivity activity;

    MainPageChangeListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onDotSelected(int selection) {
        activity.scrollLayout.scrollToPage(selection);
    }
}
