/*
 * Fetches the articles of the topic whose id came in the launching intent, stores them on the
 * activity, and signals its handler with message 1 on success or 2 on any exception.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import java.util.List;

import cn.com.callador.pocket_health.mobi.help.api.HelpService;

final class ArticleLoadTask implements Runnable {
	final HelpArticleActivity activity;
	
	ArticleLoadTask(HelpArticleActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		HelpService service = null;
		
		try {
			service = new HelpService();
			
			int topicsId = activity.getIntent().getIntExtra("topicsId", 0);
			
			// Assigned before the message is sent, because handleMessage reads this list when it
			// processes message 1.
			activity.articles = (List) service.queryArticles(topicsId);
			activity.handler.sendEmptyMessage(1);//消息分发处理 ，当前想要加载页面成功以后，就需要将导航栏的更新
			
		} catch (Exception ex) {
			ex.printStackTrace();
			activity.handler.sendEmptyMessage(2);
		}
	}
}
