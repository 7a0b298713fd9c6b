/*
 * Base class for report screens that share a tab strip. setupTabs hides the common titles, puts in
 * the report title bar and sizes the tabs. It marks the tab named by the intent extra tab_title,
 * or the first tab if none is named. When selectDataType is given, it hides every other tab except
 * the first. reportTabs_onClick opens the grid or chart screen for a different tab and carries the
 * intent extras forward. Both methods expect the intent to have extras.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 检测结果统计主界面
 */
public abstract class ReportActivity extends BaseActivity {
	
	/**
	 * 初始化Tabs
	 */
	public final void setupTabs() {
		// 不显示标题
		findViewById(R.id.txtCommonTitle1).setVisibility(View.GONE);
		findViewById(R.id.txtCommonTitle2).setVisibility(View.GONE);

		// The paged title area is emptied, its background is cleared, and it is given the report
		// title layout instead.
		LinearLayout defaultTitle = (LinearLayout) getLayoutInflater().inflate(
				R.layout.report_grid_title, null);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.vw_paged_title);
		titleLayout.setBackgroundColor(0);
		titleLayout.setBackgroundDrawable(null);
		titleLayout.removeAllViews();
		titleLayout.addView(defaultTitle);

		// 取选择的tab页
		String tab = getIntent().getExtras().getString("tab_title");

		// 计算tab的宽度
		LinearLayout layoutTabs = (LinearLayout) findViewById(R.id.vw_report_tabs);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The tab strip takes 70% of the screen width; for example, 1080 px gives 756 px.
		layoutTabs.setLayoutParams(new LinearLayout.LayoutParams((int) (dm.widthPixels * 0.7F),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// 默认选中第一个tab
		if (tab == null)
			tab = layoutTabs.getChildAt(0).getTag().toString();

		String selectDataType = getIntent().getExtras().getString("selectDataType");// 用户选择的数据类型，其它tab隐藏
		for (int i = 0, count = layoutTabs.getChildCount(); i < count; i++) {
			LinearLayout child = (LinearLayout) layoutTabs.getChildAt(i);
			TextView tv = (TextView) child.getChildAt(0);

			// The selected tab gets the left, right or middle "selected" background by position,
			// with white text. All others get the matching "normal" background with black text.
			if (child.getTag().toString().equals(tab)) {
				if (i == 0)
					child.setBackgroundResource(R.drawable.tab_page_left_selected);
				else if (i == layoutTabs.getChildCount() - 1)
					child.setBackgroundResource(R.drawable.tab_page_right_selected);
				else
					child.setBackgroundResource(R.drawable.tab_page_middle_selected);

				tv.setTextColor(Color.WHITE);
			} else {
				if (i == 0)
					child.setBackgroundResource(R.drawable.tab_page_left_normal);
				else if (i == layoutTabs.getChildCount() - 1)
					child.setBackgroundResource(R.drawable.tab_page_right_normal);
				else
					child.setBackgroundResource(R.drawable.tab_page_middle_normal);

				tv.setTextColor(Color.BLACK);
			}
			// The first tab always stays visible. For tabs A, B and C with selectDataType set to
			// C, only B is hidden.
			if ((selectDataType != null) && (i != 0) && (!child.getTag().toString().equals(selectDataType)))
				child.setVisibility(View.GONE);
		}
	}

	/**
	 * tab页点击事件
	 */
	public void reportTabs_onClick(View v) {
		String tabTitle = v.getTag().toString();

		Bundle bundle = new Bundle();
		bundle.putString("tab_title", tabTitle);
		// The mode flag, the data-type filter and the cache flag are copied forward so the next
		// screen behaves the same. readOnlineDataFromCache defaults to false.
		bundle.putBoolean("isForResult", this.getIntent().getExtras()
				.getBoolean("isForResult"));
		bundle.putString("selectDataType", this.getIntent().getExtras().getString("selectDataType"));
		bundle.putBoolean("readOnlineDataFromCache",this.getIntent().getExtras()
				.getBoolean("readOnlineDataFromCache", false));
		
		// 取选择的tab页
		String tab = getIntent().getExtras().getString("tab_title");

		LinearLayout layoutTabs = (LinearLayout) findViewById(R.id.vw_report_tabs);
		// 默认选中第一个tab
		if (tab == null)
			tab = layoutTabs.getChildAt(0).getTag().toString();

		// Clicking the tab that is already selected does nothing.
		if (!tab.equals(v.getTag().toString())) // 重新选择了tab页
		{
			// The tag "report" opens the grid view; any other tag opens the chart view.
			if (v.getTag().toString().equals("report"))
				navigate(ReportGridActivity.class, bundle, true);
			else
				navigate(ReportChartActivity.class, bundle, true);
		}

	}
}
