/*
 * Keeps the dotted page indicator in step with the article pager: when the scroll layout reports a
 * new page, that same index is selected on the bar.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ArticlePageListener implements ProgressChangeListener {

	final HelpArticleActivity activity;
	
	ArticlePageListener(HelpArticleActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onProgressChanged(int page) {
		ProgDottedBarView vwDottedBar = (ProgDottedBarView) activity
				.findViewById(R.id.vwDottedBar);
		vwDottedBar.setSelectedIndex(page);
	}
}
