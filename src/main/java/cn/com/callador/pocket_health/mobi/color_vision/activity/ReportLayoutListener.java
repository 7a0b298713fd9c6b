/*
 * Stretches the report's lower sections when the report content is shorter than its scroll view.
 * It does this once each time ColorVisionReportActivity sets layoutReady.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class ReportLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    
    private final ScrollView scrollView;
    
    final ColorVisionReportActivity activity;
    
    ReportLayoutListener(ColorVisionReportActivity vision, ScrollView svEntries) {
        this.activity = vision;
        this.scrollView = svEntries;
    }
    
    @Override
    public final void onGlobalLayout() {
        if (activity.layoutReady) {
            LinearLayout vwMain = (LinearLayout) scrollView.getChildAt(0);
            if (vwMain.getHeight() < scrollView.getHeight()) {
                // A third of the gap goes to each of the third-to-last and second-to-last
                // children. Example: a 1200 px scroll view with 900 px of content gives hh 100, so
                // both grow by 100 and 100 px stays free.
                int hh = scrollView.getHeight() - vwMain.getHeight();
                hh = hh / 3;
                
                LinearLayout view = (LinearLayout) vwMain.getChildAt(vwMain.getChildCount() - 3);
                int topMargin = ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin;
                
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, view.getHeight() + hh);
                // Both views take the top margin of the third-to-last child, because new
                // LayoutParams would otherwise start at zero.
                lp.topMargin = topMargin;
                view.setLayoutParams(lp);
                
                view = (LinearLayout) vwMain.getChildAt(vwMain.getChildCount() - 2);
                lp = new LinearLayout.LayoutParams(-1, view.getHeight() + hh);
                lp.topMargin = topMargin;
                view.setLayoutParams(lp);
            }
            // Cleared even when no resize was needed, so later layout passes leave the views
            // alone.
            activity.layoutReady = false;
        }
    }
}
