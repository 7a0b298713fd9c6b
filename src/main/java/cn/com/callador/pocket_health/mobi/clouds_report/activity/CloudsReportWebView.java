/*
 * Shows web search results for one disease in a WebView, with one tab per entry of the
 * disease_web_search string array. setupViews creates the Handler and the tabs, then selects the
 * first tab. Each tab click restyles every tab and reloads the page for the disease name plus that
 * tab's title. Loading is shown before each page load and is cleared only when handleMessage
 * receives what 11.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.MessageWebViewClient;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.net.URLEncoder;

/**
 * 搜索疾病
 * 
 */
public class CloudsReportWebView extends BaseActivity implements Handler.Callback{
	/** Tab项 */
	private LinearLayout[] tabViews;
	
	/**
	 * Created in setupViews before the first tab selection, because tabPage_onClick hands it to
	 * every new MessageWebViewClient.
	 */
	private Handler handler;

	@Override
	protected final int getLayoutId() {
		return R.layout.clouds_report_disease_web;
	}

	@Override
	protected final void fillReturnBundle(Bundle data) {
		// Copies eight extras from the launching intent into the given bundle unchanged: ids,
		// names and the search keyword.
		data.putInt("bodyPartId", getIntent().getExtras().getInt("bodyPartId"));
		data.putInt("items", getIntent().getExtras().getInt("items"));
		data.putInt("symptomId", getIntent().getExtras().getInt("symptomId"));
		data.putInt("diseaseId", getIntent().getExtras().getInt("diseaseId"));
		data.putString("diseaseCode", getIntent().getExtras().getString("diseaseCode"));
		data.putString("symptomName", getIntent().getExtras().getString("symptomName"));
		data.putString("diseaseName", getIntent().getExtras().getString("diseaseName"));
		data.putString("searchKeyword", getIntent().getExtras().getString("searchKeyword"));
	}

	@Override
	protected final void setupViews() {
		handler = new Handler(this);
		String[] tabs = getResources().getStringArray(R.array.disease_web_search);
		tabViews = new LinearLayout[tabs.length];

		LinearLayout tabContainer = (LinearLayout) findViewById(R.id.vw_disease_web_tabs);

		for (int i = 0; i < tabs.length; i++) {
			LinearLayout tab = new LinearLayout(this);
			// A width of 0 with weight 1 gives every tab an equal share of the row, and -2 is
			// WRAP_CONTENT for the height.
			tab.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
			getLayoutInflater().inflate(R.layout.clouds_report_disease_web_tab, tab);

			TextView title = (TextView) tab.findViewById(R.id.txtDiseaseWebTabTitle);
			title.setText(tabs[i]);

			// Only the first tab starts with a selected background; tabPage_onClick below restyles
			// them all anyway.
			if (i == 0) {
				tab.setBackgroundResource(R.drawable.tab_page_left_selected);
			} else if (i == tabs.length - 1) {
				tab.setBackgroundResource(R.drawable.tab_page_right_normal);
			} else {
				tab.setBackgroundResource(R.drawable.tab_page_middle_normal);
			}

			tabContainer.addView(tab);
			tabViews[i] = tab;
		}

		// Passes the tab's first child because tabPage_onClick matches tabs through
		// view.getParent(), which here is the tab itself.
		tabPage_onClick(tabViews[0].getChildAt(0));
	}

	@Override
	protected final void prepareExit() {

	}

	public boolean handleMessage(Message msg) {
		// 10: 开始加载, 11: 加载完成
		if (msg.what == 11) {
			showContent();
		}
		
		return false;
	}

	/**
	 * 疾病搜索Tab切换
	 * 
	 * @param view
	 */
	public void tabPage_onClick(View view) {
		// selected stays 0 when view's parent is none of the tabs, so the plain disease name is
		// loaded.
		int selected = 0;

		for (int i = 0; i < tabViews.length; i++) {
			TextView title = (TextView) tabViews[i].findViewById(R.id.txtDiseaseWebTabTitle);

			if (tabViews[i].hashCode() == view.getParent().hashCode()) {
				title.setTextColor(Color.WHITE);

				if (i == 0) {
					tabViews[i].setBackgroundResource(R.drawable.tab_page_left_selected);
				} else if (i == tabViews.length - 1) {
					tabViews[i].setBackgroundResource(R.drawable.tab_page_right_selected);
				} else {
					tabViews[i].setBackgroundResource(R.drawable.tab_page_middle_selected);
				}

				selected = i;
			} else {
				title.setTextColor(Color.BLACK);

				if (i == 0) {
					tabViews[i].setBackgroundResource(R.drawable.tab_page_left_normal);
				} else if (i == tabViews.length - 1) {
					tabViews[i].setBackgroundResource(R.drawable.tab_page_right_normal);
				} else {
					tabViews[i].setBackgroundResource(R.drawable.tab_page_middle_normal);
				}
			}
		}

		//加载网页
		String[] tabs = getResources().getStringArray(R.array.disease_web_search);
		WebView webView = (WebView) findViewById(R.id.web_view_disease);
		String diseaseName = getIntent().getExtras().getString("diseaseName");
		// Tab 0 searches the disease name alone. A tab i > 0 appends a space and its title, so a
		// second tab titled T gives "name T".
		String search = selected > 0 ? diseaseName + " " + tabs[selected] : diseaseName;
		
		try {
			showLoading();
			// A new MessageWebViewClient is set on each click, all sharing this activity's
			// handler, and JavaScript is enabled before loading.
			webView.setWebViewClient(new MessageWebViewClient(handler));
			webView.getSettings().setJavaScriptEnabled(true);
			// The search text is URL-encoded as UTF-8, so the space and any non-ASCII characters
			// become percent escapes; any exception is only printed.
			webView.loadUrl("" + URLEncoder.encode(search, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
