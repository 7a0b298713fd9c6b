/*
 * Shows the help articles of one topic as web pages. setupViews queues an ArticleLoadTask with the
 * network prompt; when onResult receives 8 it starts that task on a new thread, and the task fills
 * the articles field and posts message 1 or 2 back to handleMessage. Message 1 builds one WebView
 * per article and wraps them in a horizontally paged ScrollLayout when there is more than one. The
 * dotted bar and the previous and next handlers then move between those pages.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.MessageWebViewClient;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

public class HelpArticleActivity extends BaseActivity implements
		Handler.Callback, TaskCallback {

	private NetworkPrompt netTask;
	/**
	 * Bound to the thread that calls setupViews; the worker thread posts its results here so that
	 * view work happens on that thread.
	 */
	Handler handler;
	/**
	 * Filled by ArticleLoadTask before it posts message 1; each element is read as a Map that has
	 * an id entry.
	 */
	List articles;

	@Override
	protected void fillReturnBundle(Bundle savedInstanceState) {
	}
	

	@Override
	protected void setupViews() {
		handler = new Handler(this);
		this.netTask = new NetworkPrompt();

		netTask.addPendingTask(new ArticleLoadTask(this));
		// The queued task is not run here; it is started later from onResult.
		netTask.checkNetwork(this, this, R.raw.net_conn_prompt_query);

		TextView lblTitle = (TextView) findViewById(R.id.txtHelpTitle2);
		lblTitle.setText(this.getIntent().getStringExtra("topicsTitle"));
	}
	
	@Override
	protected void prepareExit() {
		
	}

	@Override
	public void runTask(Runnable run) {
		netTask.runWhenNetworkReady(run);
	}

	@Override
	public void onResult(int clickedPos) {
		// Any other value shows the cancel toast instead of starting the load.
		if (clickedPos == 8) {
			showLoading();
			new Thread(netTask.takeNextTask()).start();
		} else {
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			LinearLayout vwContainer = (LinearLayout) findViewById(R.id.vw_help_pages);
			ViewGroup vwDetails = vwContainer;

			// With two or more articles, the WebViews go into a ScrollLayout added to the
			// container, and the page buttons later fetch it as child 0 of that container; a
			// single article is added straight into the container.
			if (articles.size() > 1) {
				ScrollLayout vwHelpFlow = new ScrollLayout(this);
				vwHelpFlow.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				vwContainer.addView(vwHelpFlow);
				vwDetails = vwHelpFlow;

				vwHelpFlow.setPageListener(new ArticlePageListener(this));
				findViewById(R.id.vw_help_bottom_panel)
						.setVisibility(View.VISIBLE);
			}

			for (int i = 0; i < articles.size(); i++) {
				WebView wv = new WebView(this);
				wv
						.loadUrl(CheckDataHolder.getInstance().getSubtitle()+ "/mobiHelp.action?method=showArticle&articleId="
										+ ((Map) articles.get(i)).get("id"));
				wv.setVerticalScrollBarEnabled(false);
				wv.setHorizontalScrollBarEnabled(false);
				vwDetails.addView(wv);
				
				// Only the first page gets the MessageWebViewClient that reports to the handler.
				if(i == 0)
					wv.setWebViewClient(new MessageWebViewClient(handler));
				
			}

			ProgDottedBarView vwDottedBar = (ProgDottedBarView) this
					.findViewById(R.id.vwDottedBar);
			// With one article the bar is hidden; with none, no page is added and the count is set
			// to 0.
			if (articles.size() == 1)
				vwDottedBar.setVisibility(View.GONE);
			vwDottedBar.setCount(articles.size());
			vwDottedBar.setSelectedIndex(0);

		} else if (msg.what == 11) {
			showContent();
		} else if (msg.what == 2) {
			showContent();
			netTask.showErrorPrompt(-1);
		}
		return false;
	}

	/*
	 * UI Event handlers
	 */
	public void btnPrevPage_onClick(View v) {
		// Steps back only when the current page is above 0, so page 0 is the lower bound.
		ScrollLayout vwScroller = (ScrollLayout) ((LinearLayout) findViewById(R.id.vw_help_pages))
				.getChildAt(0);
		if (vwScroller.getCurrentPage() > 0) {
			vwScroller.scrollToPage(vwScroller.getCurrentPage() - 1);
		}
	}

	public void btnNextPage_onClick(View v) {

		ScrollLayout vwScroller = (ScrollLayout) ((LinearLayout) findViewById(R.id.vw_help_pages))
				.getChildAt(0);
		// The upper bound is the last article index; with 3 articles the pages run 0 to 2, so the
		// last step is from page 1 to page 2.
		if (vwScroller.getCurrentPage() < articles.size() - 1) {
			vwScroller.scrollToPage(vwScroller.getCurrentPage() + 1);
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.help_articles_activity;
	}

}
