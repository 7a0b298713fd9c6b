package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class BodyTempLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final LinearLayout l;
	private final BodyTempCheckActivity activity;
	
	BodyTempLayoutListener(BodyTempCheckActivity bodyTempCheckActivity, LinearLayout l) {
		this.activity = bodyTempCheckActivity;
		this.l = l;
	}

	@SuppressWarnings("deprecation")
	public final void onGlobalLayout() {
		ScrollView scrollView = ((ScrollView)l.getChildAt(0));
		// Skips layout passes before the scroll view has been measured, while its height is still
		// zero.
		if (scrollView.getHeight() == 0) return;
		LinearLayout l = (LinearLayout)scrollView.getChildAt(0);
		// Rows are stretched only while the activity is initializing and the content is shorter
		// than the viewport.
		if (l.getHeight()<scrollView.getHeight() && this.activity.initializing) {
			int newHeight = scrollView.getHeight() - l.getHeight(); 
			int margin = 0;
			for (int i=3;i<l.getChildCount()-1;i++) {
				margin = ((LinearLayout.LayoutParams)l.getChildAt(i).getLayoutParams()).topMargin;
				// The spare height, less three margins, is divided by childCount-3 and added to
				// each child from index 3 up to the one before last. For example, 300 spare,
				// margin 10 and 8 children give (300-30)/5 = 54 each.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, l.getChildAt(i).getHeight() 
						+ (newHeight - margin * 3) / (l.getChildCount()-3));
				params.leftMargin = margin;
				params.topMargin = margin;
				params.rightMargin = margin;
				params.bottomMargin = margin;
				l.getChildAt(i).setLayoutParams(params);
			}			
		}
		this.activity.initializing = false;
	}
}
