/*
 * Binds the row maps built by ReportGrid.setRecords to report_grid_list_item views through
 * SimpleAdapter, then recolors each row. Even and odd rows get different backgrounds. Each reading
 * is shown in the normal text color only when its stored color equals good_color; otherwise it is
 * shown in red_color.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

final class RecordAdapter extends SimpleAdapter {
	final ReportGrid grid;

	public RecordAdapter(ReportGrid grid, Context context, List data,
			String[] from, int[] to) {
		super(context, data, R.layout.report_grid_list_item, from, to);
		this.grid = grid;
	}

	@SuppressWarnings("unchecked")
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (position % 2 == 0) {
			view.setBackgroundResource(R.drawable.pregnancy_grid_bg_row1);
		} else {
			view.setBackgroundResource(R.drawable.pregnancy_grid_bg_row0);
		}
		// The map must hold Integer values under the three color keys and under healthLevel; a
		// missing key fails on unboxing.
		Map data = (Map) getItem(position);
		int valueColor = (Integer) data.get("oxygenColor");
		int abnormalColor = grid.getResources().getColor(R.color.red_color);
		int normalColor = grid.getResources().getColor(R.color.text_color);
		// This is an exact int comparison: any stored value other than the good_color resource
		// value turns the text red.
		int oxygenColor = valueColor == grid.getResources().getColor(
				R.color.good_color) ? normalColor : abnormalColor;
		((TextView) view.findViewById(R.id.txtOxygen)).setTextColor(oxygenColor);
		valueColor = (Integer) data.get("heartRateColor");
		int heartRateColor = valueColor == grid.getResources().getColor(
				R.color.good_color) ? normalColor : abnormalColor;
		((TextView) view.findViewById(R.id.txtHeartRate))
				.setTextColor(heartRateColor);
		valueColor = (Integer) data.get("bodyTemperatureColor");
		int bodyTemperatureColor = valueColor == grid.getResources().getColor(
				R.color.good_color) ? normalColor : abnormalColor;
		((TextView) view.findViewById(R.id.txtBodyTemperature))
				.setTextColor(bodyTemperatureColor);
		// The remark is normal only for healthLevel 0; every other level, positive or negative,
		// shows red.
		int remarkColor = (Integer) data.get("healthLevel") == 0 ? normalColor
				: abnormalColor;
		((TextView) view.findViewById(R.id.txtRemark)).setTextColor(remarkColor);
		return view;
	}
}
