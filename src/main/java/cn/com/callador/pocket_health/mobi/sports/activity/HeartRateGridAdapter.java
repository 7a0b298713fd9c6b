/*
 * SimpleAdapter for the morning heart rate grid; it binds rows from the
 * sports_heart_rate_grid_item layout and alternates their backgrounds.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

final class HeartRateGridAdapter extends SimpleAdapter {
	public HeartRateGridAdapter(MorningHeartRateActivity activity, Context context,
			List<? extends Map<String, ?>> data, String[] from, int[] to) {
		super(context, data, R.layout.sports_heart_rate_grid_item, from, to);
		this.activity = activity;
	}
	
	@Override
	public final View getView(int position, 
            View convertView, 
            ViewGroup parent) {	
		
		View view = super.getView(position, convertView, parent);
		
		// Even positions get row1 and odd positions get row0, so rows 0, 1 and 2 read row1, row0,
		// row1. The background is set on every call because a recycled view keeps the previous
		// row's background.
		if (position % 2 == 0) {
			view.setBackgroundResource(R.drawable.pregnancy_grid_bg_row1);
		} else {
			view.setBackgroundResource(R.drawable.pregnancy_grid_bg_row0);
		}
				
		return view;
	}

	final MorningHeartRateActivity activity;
}
