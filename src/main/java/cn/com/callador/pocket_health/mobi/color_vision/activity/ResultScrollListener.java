/*
 * Layout listener that makes the color vision result screen fill its ScrollView. When the scrolled
 * content is shorter than the viewport, it grows the last child, a ViewFlipper, to make up the
 * difference. Once the content is no longer shorter, later layout passes change nothing.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

final class ResultScrollListener implements ViewTreeObserver.OnGlobalLayoutListener 
{
    ResultScrollListener(ColorVisionTestActivity activity, ScrollView scrollView) 
    {
        this.activity = activity;
        this.scrollView = scrollView;
    }
    @Override
    public final void onGlobalLayout() 
    {
        LinearLayout scrollLayout = (LinearLayout)scrollView.getChildAt(0);
        if (scrollLayout.getHeight() < scrollView.getHeight()) 
        {
            // The last child of the scroll content must be a ViewFlipper with LinearLayout params,
            // or the casts fail.
            ViewFlipper markerFlipper = (ViewFlipper)scrollLayout.getChildAt(scrollLayout.getChildCount() - 1);
            int marker = ((LinearLayout.LayoutParams)markerFlipper.getLayoutParams()).topMargin;
            // The shortfall is added to the flipper's height. For example, with a viewport of 800,
            // content of 650 and a flipper of 200, the new height is 200 + 150 = 350.
            int delta = scrollView.getHeight() - scrollLayout.getHeight();
            // Width -1 is MATCH_PARENT, and the old top margin is reused for both top and bottom.
            LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(
                    -1, markerFlipper.getHeight() + delta);
            markerParams.leftMargin = 0;
            markerParams.topMargin = marker;
            markerParams.rightMargin = 0;
            markerParams.bottomMargin = marker;
            markerFlipper.setLayoutParams(markerParams);
        }
    }
    final ColorVisionTestActivity 	activity;
	private final ScrollView 		scrollView;
}
