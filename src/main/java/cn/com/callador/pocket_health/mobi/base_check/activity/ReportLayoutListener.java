/*
 * Stretches the selected report tab's rows to fill its ScrollView once per tab, using tabEnabled
 * as a pending flag that this listener clears. Pages tagged "bp" or "ecg", pages not yet measured,
 * and tabs not flagged true are left alone.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 报告页面布局监听
 *
 */
final class ReportLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final FrameLayout fl;
	private final CheckReportActivity activity;

	ReportLayoutListener(CheckReportActivity activity, FrameLayout l) {
		this.activity = activity;
		this.fl = l;
	}

	@SuppressWarnings("deprecation")
	public final void onGlobalLayout() {
		ScrollView scrollView = ((ScrollView) this.fl.getChildAt(this.activity.tabPage.getSelectedIndex()));
		if (scrollView.getHeight() == 0 || "bp".equals(scrollView.getTag()) || "ecg".equals(scrollView.getTag())) return;
		if (this.activity.tabEnabled.size()==0 || (Boolean) this.activity.tabEnabled.get(this.activity.tabPage.getSelectedIndex())==false) return;
		LinearLayout l = (LinearLayout)scrollView.getChildAt(0);
		if (l.getHeight() < scrollView.getHeight()) {
			int newHeight = scrollView.getHeight() - l.getHeight();
			int margin = 0;
			// Children from index 2 up to the one before last share the spare height minus two
			// margins, divided by childCount - 2; e.g. spare 200, margin 10, 6 children: three
			// rows each grow by (200 - 20) / 4 = 45.
			for (int i=2;i<l.getChildCount()-1;i++) {
				margin = ((LinearLayout.LayoutParams)l.getChildAt(i).getLayoutParams()).topMargin;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, l.getChildAt(i).getHeight() 
						+ (newHeight - margin * 2) / (l.getChildCount()-2));
				params.leftMargin = margin;
				params.topMargin = margin;
				params.rightMargin = margin;
				params.bottomMargin = margin;
				l.getChildAt(i).setLayoutParams(params);
			}
		}
		// Cleared even when the content already fills the view, so the tab is not stretched again.
		this.activity.tabEnabled.put(this.activity.tabPage.getSelectedIndex(), false);
	}
}
