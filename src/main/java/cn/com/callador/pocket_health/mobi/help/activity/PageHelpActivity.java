/*
 * Shows the help topics tied to one page code as one WebView per topic, with the header title
 * taken from an optional pageTitle extra. setupViews queues PageTopicsLoadTask; onResult starts it
 * on a thread once the prompt returns 8, and the task fills pageTopics and posts message 1, or 2
 * on failure. Message 1 lays out the pages and wraps two or more of them in a ScrollLayout.
 * Through PageIndexListener, the title label then follows the current topic.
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
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

/** 页面帮助 */
public class PageHelpActivity extends BaseActivity implements
		Handler.Callback, TaskCallback {

	private NetworkPrompt netTask;
	Handler handler;
	/**
	 * Filled by PageTopicsLoadTask; each element is a Map that is read for its title and
	 * helpArticleId entries.
	 */
	List pageTopics;

	@Override
	protected void fillReturnBundle(Bundle savedInstanceState) {
	}


	@Override
	protected void setupViews() {
		handler = new Handler(this);
		this.netTask = new NetworkPrompt();

		// The extra is optional; without it setHeaderTitle is not called.
		String pageTitle = getIntent().getStringExtra("pageTitle");
		if (pageTitle != null)
			setHeaderTitle(pageTitle);

		this.netTask.addPendingTask(new PageTopicsLoadTask(this));
		this.netTask.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}
	
	@Override
	protected void prepareExit() {
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.page_help_activity;
	}
	
	@Override
	public void runTask(Runnable run) {
		netTask.runWhenNetworkReady(run);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 2) {
			showContent();
			netTask.showErrorPrompt(-1);
		} else if (msg.what == 1) {

			LinearLayout vwContainer = (LinearLayout) findViewById(R.id.vw_help_pages);
			ViewGroup vwDetails = vwContainer;

			// With two or more topics, the pages go into a ScrollLayout whose listener updates
			// both the dot bar and the title; with a single topic, the WebView sits directly in
			// the container.
			if (pageTopics.size() > 1) {
				ScrollLayout vwHelpFlow = new ScrollLayout(this);
				vwHelpFlow.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				vwContainer.addView(vwHelpFlow);
				vwDetails = vwHelpFlow;

				vwHelpFlow.setPageListener(new PageIndexListener(this));
				findViewById(R.id.vw_help_bottom_panel)
						.setVisibility(View.VISIBLE);
			}

			// The title starts on topic 0, and PageIndexListener replaces it as pages change; this
			// is skipped on an empty list so that index 0 is never read.
			if (pageTopics.size() > 0) {
				TextView lblTitle = (TextView) findViewById(R.id.txtHelpTitle2);
				lblTitle.setText(((Map) pageTopics.get(0)).get("title").toString());
			}

			for (int i = 0; i < pageTopics.size(); i++) {
				WebView wv = new WebView(this);
				// Each page loads the showArticle URL using the topic's helpArticleId.
				wv
						.loadUrl(cn.com.callador.pocket_health.mobi.session.CheckDataHolder.getInstance().getSubtitle()+ "/mobiHelp.action?method=showArticle&articleId="
										+ ((Map) pageTopics.get(i)).get("helpArticleId"));
				wv.setVerticalScrollBarEnabled(false);
				wv.setHorizontalScrollBarEnabled(false);
				vwDetails.addView(wv);
				
				// Only page 0 gets the MessageWebViewClient that reports to the handler.
				if(i == 0)
					wv.setWebViewClient(new MessageWebViewClient(handler));
				
			}

			ProgDottedBarView vwDottedBar = (ProgDottedBarView) this
					.findViewById(R.id.vwDottedBar);
			if (pageTopics.size() == 1)
				vwDottedBar.setVisibility(View.GONE);
			vwDottedBar.setCount(pageTopics.size());
			vwDottedBar.setSelectedIndex(0);
			// With no topics no page was added, so the content view is shown here directly.
			if (pageTopics.size() == 0)
				showContent();
		} else if (msg.what == 11) {
			showContent();
		}
		return false;
	}

	/*
	 * UI Event handlers
	 */

	// //////////////////////////////////////////////翻页动作
	public void btnPrevPage_onClick(View v) {

		ScrollLayout vwScroller = (ScrollLayout) ((LinearLayout) findViewById(R.id.vw_help_pages))
				.getChildAt(0);
		if (vwScroller.getCurrentPage() > 0) {
			vwScroller.scrollToPage(vwScroller.getCurrentPage() - 1);
		}
	}

	public void btnNextPage_onClick(View v) {

		ScrollLayout vwScroller = (ScrollLayout) ((LinearLayout) findViewById(R.id.vw_help_pages))
				.getChildAt(0);
		// The upper bound is pageTopics.size() - 1; with 4 topics, the next button stops at page
		// 3.
		if (vwScroller.getCurrentPage() < pageTopics.size() - 1) {
			vwScroller.scrollToPage(vwScroller.getCurrentPage() + 1);
		}
	}

	// ///////////////////////////////////////////////检查是否对用户联网环境的判断
	@Override
	public void onResult(int clickedPos) {
		// Any other value does nothing, and no cancel toast is shown.
		if (clickedPos == 8) {
			showLoading();

			new Thread(netTask.takeNextTask()).start();
		}
	}
}
