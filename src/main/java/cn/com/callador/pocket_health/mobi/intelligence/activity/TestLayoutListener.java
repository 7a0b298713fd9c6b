/*
 * Stretches the last row of the test screen's scroll content so the content fills a taller
 * ScrollView. It acts on every global layout pass while registered, and reuses the row's top
 * margin on all four sides.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

final class TestLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final ScrollView scrollView;
	final IntelligenceTestActivity activity;

	TestLayoutListener(IntelligenceTestActivity activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void onGlobalLayout() {
		LinearLayout child = (LinearLayout) scrollView.getChildAt(0);
		if (child.getHeight() < scrollView.getHeight()) {
			LinearLayout lastRow = (LinearLayout) child
					.getChildAt(child.getChildCount() - 1);
			int margin = ((LayoutParams) lastRow.getLayoutParams()).topMargin;
			// For example, a 1000 px ScrollView with 800 px of content adds 200 px to the last
			// row.
			int blankSpace = scrollView.getHeight() - child.getHeight();
			LayoutParams params = new LayoutParams(-1, lastRow.getHeight()
					+ blankSpace);
			params.leftMargin = margin;
			params.topMargin = margin;
			params.rightMargin = margin;
			params.bottomMargin = margin;
			lastRow.setLayoutParams(params);
		}
	}
}
