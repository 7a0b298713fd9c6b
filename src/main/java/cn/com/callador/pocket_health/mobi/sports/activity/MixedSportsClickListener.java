/*
 * Handles a tap in the mixed sports list. The tapped SportsItem becomes the selected sport, both
 * sport lists are redrawn, and its name is shown in the header.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class MixedSportsClickListener implements AdapterView.OnItemClickListener {
	MixedSportsClickListener(
			SportsArrangeActivity activity, 
			ListView lstNormalSports, ListView lstMixedSports, 
			LinearLayout linHeader) {
		super();	
		
		this.activity = activity;
		this.normalList = lstNormalSports;
		this.mixedList = lstMixedSports;
		this.headerLayout = linHeader;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes activity.mixedSports directly, so that list must stay in the order the
		// ListView displays.
		SportsItem selectedSports = (SportsItem) activity.mixedSports.get(position);
		// Mixed ids are stored shifted by 1000 in the same field that NormalSportsClickListener
		// fills with plain ids, so mixed id 5 becomes 1005.
		activity.selectedSportId = selectedSports.getId() + 1000;
		
		((BaseAdapter) normalList.getAdapter()).notifyDataSetChanged();		
		((BaseAdapter) mixedList.getAdapter()).notifyDataSetChanged();
		((TextView) headerLayout.findViewById(R.id.txtSportsName)).setText(
				selectedSports.getName()
		);	
	}
	
	final SportsArrangeActivity activity;
	private final ListView normalList;
	private final ListView mixedList;
	private final LinearLayout headerLayout;
}
