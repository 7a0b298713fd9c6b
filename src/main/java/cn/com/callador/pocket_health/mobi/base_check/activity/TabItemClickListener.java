/*
 * Maps a click on list item i to tab i + 1 of the report's CommonTabPage, and for items from index
 * 3 on scrolls the enclosing horizontal scroll view right by 1000 pixels.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class TabItemClickListener implements AdapterView.OnItemClickListener {
	private final CloudsCheckReport activity;
	
	TabItemClickListener(CloudsCheckReport activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView adapterView, View view, int i,
			long l) {
		CommonTabPage tabpageView = (CommonTabPage) this.activity.findViewById(R.id.vw_tab_page);
		// Tab index is one past the item position, e.g. item 0 selects tab 1.
		tabpageView.setSelectedTab(i + 1, true);
		// The tab page's parent must be a HorizontalScrollView, or this cast throws.
		HorizontalScrollView scrollView = (HorizontalScrollView) tabpageView.getParent();
		if (i >= 3) scrollView.scrollBy(1000, 0);
	}
}
