/*
 * Backs a CommonGrid list. Each position is one row, built as a horizontal LinearLayout that holds
 * one TextView per ColumnSpec, in column order. Cell text and color come from grid.cells, keyed by
 * row*100+column, and rows alternate between two background drawables.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

final class GridAdapter extends BaseAdapter {
	final CommonGrid grid;

	private GridAdapter(CommonGrid grid) {
		this.grid = grid;
	}

	// Package-level entry point used by CommonGrid.
	GridAdapter(CommonGrid grid, byte unused) {
		this(grid);
	}

	public final int getCount() {
		// lastRow is the zero-based index of the last row, so lastRow 4 gives 5 rows and -1 gives
		// none.
		return grid.lastRow + 1;
	}

	public final Object getItem(int position) {
		return position;
	}

	public final long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			DisplayMetrics dm = grid.getResources().getDisplayMetrics();
			Context context = grid.getContext();
			layout = new LinearLayout(context);
			// 3 dp converted to pixels; at density 2 this is 6 px.
			int padding = (int) (3 * dm.density);
			layout.setPadding(padding, padding, padding, padding);
			for (ColumnSpec column : (List<ColumnSpec>) grid.columns) {
				TextView tv = new TextView(grid.getContext());
				// Column width in pixels is the ratio times the full screen width, not the
				// parent's width.
				int width = (int) (dm.widthPixels * column.getWidthRatio());
				ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
						width, LinearLayout.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(params);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
				padding = (int) (3 * dm.density);
				tv.setPadding(padding, padding, padding, padding);
				layout.addView(tv);
			}

			convertView = layout;
		} else {
			layout = (LinearLayout) convertView;
		}

		// Recycled rows are assumed to hold as many TextViews as there are columns now. Row 2,
		// column 3 reads key 203, so keys stay distinct only while column indexes are below 100.
		for (int i = 0; i < grid.columns.size(); i++) {
			TextView txtCell = (TextView) layout.getChildAt(i);
			GridCell cell = (GridCell) grid.cells.get(position * 100 + i);
			if (cell == null) {
				txtCell.setText("");
			} else {
				txtCell.setText(cell.getText());
				txtCell.setTextColor(cell.getColor());
			}
		}
		if (position % 2 == 0) {
			layout.setBackgroundResource(R.drawable.pregnancy_grid_bg_row1);
		} else {
			layout.setBackgroundResource(R.drawable.pregnancy_grid_bg_row0);
		}
		return convertView;
	}

}
