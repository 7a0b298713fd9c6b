/*
 * SimpleAdapter for the temperature grid that builds rows from temp_grid_list_item and stripes
 * them by position.
 */
package cn.com.callador.pocket_health.mobi.temp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

final class TempGridAdapter extends SimpleAdapter {
	final TempGridView grid;

	public TempGridAdapter(final TempGridView grid, final Context context,
			final List data, final String[] from, final int[] to) {
		super(context, data, R.layout.temp_grid_list_item, from, to);
		this.grid = grid;
	}

	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		// The background is set on every call, since a recycled convertView keeps its old one;
		// positions 0, 2, 4 get row1 and 1, 3, 5 get row0.
		if (position % 2 == 0)
			view.setBackgroundResource(R.drawable.pregnancy_grid_bg_row1);
		else
			view.setBackgroundResource(R.drawable.pregnancy_grid_bg_row0);
		return view;
	}
}
