/*
 * Follows page changes in the help pager: it selects the same index on the dot bar and shows that
 * topic's title in the header label.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Map;

final class PageIndexListener implements ProgressChangeListener {

	final PageHelpActivity activity;
	
	PageIndexListener(PageHelpActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onProgressChanged(int page) {
		ProgDottedBarView vwDottedBar = (ProgDottedBarView) activity
				.findViewById(R.id.vwDottedBar);
		vwDottedBar.setSelectedIndex(page);
		
		TextView lblTitle = (TextView) activity.findViewById(R.id.txtHelpTitle2);
		// The page index equals the position in pageTopics because pages were added in list order;
		// for example, page 2 shows the third topic's title.
		lblTitle.setText(((Map) activity.pageTopics.get(page)).get("title").toString());
	}
}
