/*
 * Item-click handler that selects the tab one past the clicked position on the report's tab page.
 * When the tab page sits directly in a HorizontalScrollView, it scrolls 1000 pixels to the right.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ReportTabClickListener implements AdapterView.OnItemClickListener {

	private final BaseCheckReport report;

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
		CommonTabPage tabPage = ((CommonTabPage) report.findViewById(R.id.vw_tab_page));
		tabPage.setSelectedTab(position + 1, true);
		View scrollView = (View) tabPage.getParent();
		// Exact class comparison, so a subclass of HorizontalScrollView is not scrolled.
		if (scrollView.getClass() == HorizontalScrollView.class) {
			((HorizontalScrollView) scrollView).scrollBy(1000, 0);
		}
	}

	ReportTabClickListener(BaseCheckReport report) {
		this.report = report;
	}
}
