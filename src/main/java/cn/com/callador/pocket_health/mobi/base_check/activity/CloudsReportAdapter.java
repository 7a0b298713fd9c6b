/*
 * Binds each report row from its map with SimpleAdapter, then adjusts the row by hand: it shows
 * either the checked or the not-checked view, fills the custom progress bar from "percent" and
 * colours the percent text by "health_level". The colours come from the resources of the owning
 * CloudsCheckReport.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

final class CloudsReportAdapter extends SimpleAdapter {
	/**
	 * Used only to look up the colour resources in getView, so it must be non-null.
	 */
	final CloudsCheckReport report;

	public CloudsReportAdapter(CloudsCheckReport report, Context context,
			List<? extends Map<String, ?>> data, String[] from, int[] to) {
		super(context, data, R.layout.clouds_report_list_item, from, to);
		this.report = report;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// The superclass binds the from/to columns first, so the percent TextView already holds
		// its bound value when the '%' sign is appended below.
		View view = super.getView(position, convertView, parent);

		Map<?, ?> map = (Map<?, ?>) getItem(position);
		// Every item map must hold all three keys. A missing key throws NullPointerException on
		// toString, and a non-numeric value throws NumberFormatException.
		int resultId = Integer.parseInt(map.get("result_id").toString());
		float percent = Float.parseFloat(map.get("percent").toString());
		int healthLevel = Integer.parseInt(map.get("health_level").toString());

		// -1 表示未检测
		if (resultId != -1) {
			view.findViewById(R.id.vw_item_checked).setVisibility(View.VISIBLE);
			view.findViewById(R.id.vw_item_no_check).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.vw_item_checked).setVisibility(View.GONE);
			view.findViewById(R.id.vw_item_no_check).setVisibility(
					View.VISIBLE);
		}
		ProgressBar bar = (ProgressBar) view
				.findViewById(R.id.vw_summary_percent);
		// The first argument is the list width scaled by 100/130, so a 390 px list gives 300. The
		// percent is passed against a maximum of 100.
		bar.setProgress(parent.getWidth() * 100f / 130f, percent, 100f);
		TextView textView = (TextView) view.findViewById(R.id.txtItemPercent);
		String value = textView.getText().toString();
		// This relies on txtItemPercent being one of the bound to ids, so a recycled row gets its
		// text reset before the sign is added again.
		textView.setText(value + "%");
		// Level 2 is red and level 1 uses level_1_color. Every other value, including 0 or
		// negatives, uses good_color.
		if (healthLevel == 2) {
			textView.setTextColor(report.getResources().getColor(
					R.color.red_color));
		} else if (healthLevel == 1) {
			textView.setTextColor(report.getResources().getColor(
					R.color.level_1_color));
		} else {
			textView.setTextColor(report.getResources().getColor(
					R.color.good_color));
		}

		return view;
	}
}
