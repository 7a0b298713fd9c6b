/*
 * Feeds every touch on the view into the activity's gestureDetector and returns false, so the
 * event is not consumed and the view still receives it.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.MotionEvent;
import android.view.View;

final class ChartTouchListener implements View.OnTouchListener {
	ChartTouchListener(SportsGuideChartStep1 activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        activity.gestureDetector.onTouchEvent(motionevent);
        return false;
    }

    final SportsGuideChartStep1 activity;
}
