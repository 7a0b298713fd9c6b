/*
 * SimpleAdapter for report summary rows that colours each row by its health_level entry and
 * renders HTML values.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

final class SummaryListAdapter extends SimpleAdapter {

	private final BaseCheckReport report;

	public SummaryListAdapter(BaseCheckReport report, Context context, List data, String[] from, int[] to) {
		super(context, data, R.layout.report_summary_list_item, from, to);
		this.report = report;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Each item map must hold an integer text under health_level, or parseInt throws.
		int level = Integer.parseInt(((Map) this.getItem(position)).get("health_level").toString());
		TextView nameView = (TextView) view.findViewById(R.id.txtSummaryListItemName);
		TextView valueView = (TextView) view.findViewById(R.id.txtSummaryListItemValue);
		TextView levelView = (TextView) view.findViewById(R.id.txtSummaryListItemLevel);

		String value = ((Map) this.getItem(position)).get("item_value").toString();
		// The value is parsed as HTML only when it contains both '<' and '>'; otherwise the text
		// bound by SimpleAdapter stays as it is.
		if (value.indexOf("<") != -1 && value.indexOf(">") != -1) {
			valueView.setText(Html.fromHtml(value));
		}
		// With details hidden, every row uses the neutral colour and the level text is cleared;
		// otherwise a nonzero level is red and 0 uses the good colour.
		if (!report.showDetails) {
			nameView.setTextColor(report.getResources().getColor(R.color.text_color));
			valueView.setTextColor(report.getResources().getColor(R.color.text_color));
			levelView.setTextColor(report.getResources().getColor(R.color.text_color));
			levelView.setText("");
		} else if (level != 0) {
			nameView.setTextColor(report.getResources().getColor(R.color.red_color));
			valueView.setTextColor(report.getResources().getColor(R.color.red_color));
			levelView.setTextColor(report.getResources().getColor(R.color.red_color));
		} else {
			nameView.setTextColor(report.getResources().getColor(R.color.good_color));
			valueView.setTextColor(report.getResources().getColor(R.color.good_color));
			levelView.setTextColor(report.getResources().getColor(R.color.good_color));
		}

		return view;
	}
}
