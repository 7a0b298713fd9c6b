/*
 * Adapts the report index list to report_index_list_item rows and gives alternate rows different
 * backgrounds; the activity reference is kept but not used here.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

final class ReportIndexAdapter extends SimpleAdapter {

	final ReportIndexActivity activity;
	public ReportIndexAdapter(final ReportIndexActivity activity,
			Context context, List data, String[] from, int[] to) {
		super(context, data, R.layout.report_index_list_item, from, to);
		this.activity = activity;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Even positions (0, 2, ...) get the row1 background and odd ones row0; it is set on every
		// call, so a recycled view never keeps its old row's background.
		if ((position % 2) == 0) {
			view.setBackgroundResource(R.drawable.list_item_bg_row1);
		} else {
			view.setBackgroundResource(R.drawable.list_item_bg_row0);
		}

		return view;
	}
}
