/*
 * Switches the disease list activity between two search modes when a radio button changes. It
 * shows or hides the keyword frame's first three children and then loads either hot keywords or
 * the search history.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 搜索模式更改事件监听
 *
 */
final class RadioModeListener implements RadioGroup.OnCheckedChangeListener {

	final CloudsReportDiseaseListActivity activity;

	RadioModeListener(CloudsReportDiseaseListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		RelativeLayout vwKeywordsFrame = (RelativeLayout) activity
		        .findViewById(R.id.vw_keywords_frame);

		// With radio1 checked, children 0 and 2 are shown and child 1 is hidden; any other checked
		// id gives the reverse, so the frame needs at least three children.
		vwKeywordsFrame.getChildAt(0).setVisibility(
		        checkedId == R.id.radio1 ? View.VISIBLE : View.GONE);
		vwKeywordsFrame.getChildAt(1).setVisibility(
		        checkedId == R.id.radio1 ? View.GONE : View.VISIBLE);
		vwKeywordsFrame.getChildAt(2).setVisibility(
		        checkedId == R.id.radio1 ? View.VISIBLE : View.GONE);

		// Ids other than radio1 and radio2 still switch visibility but load nothing.
		if (checkedId == R.id.radio1) {
			activity.setupHotKeywords();
		}
		else if (checkedId == R.id.radio2) {
			CloudsReportDiseaseListActivity.loadSearchHistory(activity);
		}
	}
}
