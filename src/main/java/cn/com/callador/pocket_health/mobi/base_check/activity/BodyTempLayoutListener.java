/*
 * On each global layout pass, stretches the body temperature page's rows so the scroll content
 * fills the ScrollView, but only while the activity's initializing flag is set. The flag is
 * cleared after any pass with a measured ScrollView, so the stretch runs at most once.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class BodyTempLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final LinearLayout container;
	private final BodyTempCheckActivity activity;
	
	BodyTempLayoutListener(BodyTempCheckActivity bodyTempCheckActivity, LinearLayout container) {
		this.activity = bodyTempCheckActivity;
		this.container = container;
	}

	@SuppressWarnings("deprecation")
	public final void onGlobalLayout() {
		ScrollView scrollView = ((ScrollView)container.getChildAt(0));
		if (scrollView.getHeight() == 0) return;
		LinearLayout content = (LinearLayout)scrollView.getChildAt(0);
		if (content.getHeight()<scrollView.getHeight() && this.activity.initializing) {
			int newHeight = scrollView.getHeight() - content.getHeight(); 
			int margin = 0;
			// Children from index 3 up to the one before last each get an equal share of the spare
			// height minus three margins, with their own top margin on all sides; e.g. spare 300,
			// margin 10, 7 children: three rows each grow by (300 - 30) / 4 = 67.
			for (int i=3;i<content.getChildCount()-1;i++) {
				margin = ((LinearLayout.LayoutParams)content.getChildAt(i).getLayoutParams()).topMargin;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, content.getChildAt(i).getHeight() 
						+ (newHeight - margin * 3) / (content.getChildCount()-3));
				params.leftMargin = margin;
				params.topMargin = margin;
				params.rightMargin = margin;
				params.bottomMargin = margin;
				content.getChildAt(i).setLayoutParams(params);
			}			
		}
		this.activity.initializing = false;
	}
}
