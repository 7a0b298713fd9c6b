/*
 * Handles a tap in the normal sports list. The tapped SportsSummary's id becomes selectedSportId,
 * both sport lists are told to redraw, and the sport's name goes into the header.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class NormalSportsClickListener implements AdapterView.OnItemClickListener {
	// 继承OnItemClickListener的类，通过构造函数传递参数，结合position参数直接更改Activity的成员参数
	NormalSportsClickListener(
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
		SportsSummary selectedSports = (SportsSummary) activity.simpleSports.get(position);
		// Normal ids are stored unshifted, while MixedSportsClickListener adds 1000 to its ids in
		// the same field, so normal id 5 stays 5 but mixed id 5 becomes 1005.
		activity.selectedSportId = selectedSports.getId();
		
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
