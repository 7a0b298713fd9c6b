/*
 * Stretches the rows of the selected report tab so its content fills the visible box. On each
 * global layout it takes the ScrollView at report.selectedTab inside the FrameLayout. While that
 * box still has height 0, it waits for a later pass. Once the box has a height, the content is
 * shorter and report.hasData is set, the rows grow by equal shares of the gap, and the listener
 * then unregisters.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class ReportLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AstigmatismReport report;
    private final FrameLayout layout;

    ReportLayoutListener(AstigmatismReport report, FrameLayout layout) {
        this.report = report;
        this.layout = layout;
    }

    @Override
    public final void onGlobalLayout() {
        ScrollView resultBox = (ScrollView) layout
                .getChildAt(report.selectedTab);

        if (resultBox.getHeight() != 0) {
            LinearLayout resultLayout = (LinearLayout) resultBox
                    .getChildAt(0);

            if ((resultLayout.getHeight() < resultBox.getHeight())
                    && (report.hasData)) {

                // Example: a box of 800 px and content of 560 px give a gap of 240. With six
                // children the loop grows rows 2 to 4, each by (240 - 2 * 10) / 3 = 73 px when the
                // top margin is 10.
                int gap = (resultBox.getHeight() - resultLayout
                        .getHeight());
                // Divisor counts the rows the loop stretches: every child from index 2 up to,
                // but not including, the last child.
                int childCount = resultLayout.getChildCount() - 3;

                for (int i = 2; i < (resultLayout.getChildCount() - 1); i++) {
                    int margin = ((LinearLayout.LayoutParams) resultLayout
                            .getChildAt(i).getLayoutParams()).topMargin;

                    // 设置自动填充屏幕高度
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            (resultLayout.getChildAt(i).getHeight() + (gap - (2 * margin))
                                    / childCount));

                    // The new params replace the old ones, so the row's top margin is copied to
                    // all four sides.
                    params.leftMargin = margin;
                    params.topMargin = margin;
                    params.rightMargin = margin;
                    params.bottomMargin = margin;

                    resultLayout.getChildAt(i).setLayoutParams(params);
                }
            }

            // Done once the box had a real height; a tab switch or the tips add a new listener.
            resultBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
