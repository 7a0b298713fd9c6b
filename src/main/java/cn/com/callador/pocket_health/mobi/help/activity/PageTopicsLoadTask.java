/*
 * Sends the pageCode extra from the launching intent to the page-help query, at the address from
 * CheckDataHolder's getSubtitle, with an empty parameter map. A list reply is stored in pageTopics
 * and message 1 is posted; any other reply, or an exception, posts 2.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import java.util.HashMap;
import java.util.List;

import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

final class PageTopicsLoadTask extends ServerApi implements Runnable {

	final PageHelpActivity activity;
	
	PageTopicsLoadTask(PageHelpActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {

		try {
			Object result = post(CheckDataHolder.getInstance().getSubtitle()
							+ "/mobiHelp.action?method=queryPageHelpTopics&pageCode="
							+ activity.getIntent().getStringExtra("pageCode"),
							new HashMap());

			// Replies that are not lists are thrown so that they take the same failure path as an
			// exception.
			if (!(result instanceof List)) {
				throw new Exception("must return list");
			}

			activity.pageTopics = (List) result;
			activity.handler.sendEmptyMessage(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			activity.handler.sendEmptyMessage(2);
		}
	}
}
