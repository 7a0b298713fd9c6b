/*
 * Layout callback for the report screen. On the first layout pass after the activity sets
 * reportReady, it checks whether the scroll content is shorter than the ScrollView. If so, it
 * grows the third-to-last and second-to-last rows by a third of the leftover height each, keeping
 * their top margin.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

final class ReportLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final ScrollView scrollView;
	final IntelligenceReportActivity activity;

	ReportLayoutListener(IntelligenceReportActivity activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void onGlobalLayout() {
		if (activity.reportReady) {
			LinearLayout child = (LinearLayout) scrollView.getChildAt(0);
			if (child.getHeight() < scrollView.getHeight()) {
				LinearLayout spaceView = (LinearLayout) child
						.getChildAt(child.getChildCount() - 3);
				int margin = ((LayoutParams) spaceView.getLayoutParams()).topMargin;
				// For example, a 900 px ScrollView with 600 px of content leaves 300 px, so each
				// of the two rows grows by 100 px.
				int blankSpace = (scrollView.getHeight() - child.getHeight()) / 3;
				LayoutParams params = new LayoutParams(-1, spaceView
						.getHeight()
						+ blankSpace);
				params.topMargin = margin;
				spaceView.setLayoutParams(params);
				spaceView = (LinearLayout) child.getChildAt(child
						.getChildCount() - 2);
				params = new LayoutParams(-1, spaceView.getHeight()
						+ blankSpace);
				params.topMargin = margin;
				spaceView.setLayoutParams(params);
			}
			// Runs whether or not any space was added: the rows are adjusted once.
			activity.reportReady = false;
		}
	}
}
