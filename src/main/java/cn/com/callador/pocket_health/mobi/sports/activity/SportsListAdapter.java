/*
 * Adapter for the sport selection list. It merges SportsDataManager's walk and run sports, its
 * details and the tail of its sports into one sequence. getItem maps each position to its source,
 * and getView inflates or reuses a row, heads each group with a category label and picks the icon
 * and remark by item.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class SportsListAdapter extends BaseAdapter {	
	// 获取总数量函数
	public final int getCount() {
		// The count is details plus sports minus one, because walk and run take two rows and the
		// tail starts at sports index 3. So 2 details and 6 sports give 2 + 2 + 3 = 7 rows.
		return activity.sportsDataManager.getDetails().size() + activity.sportsDataManager.getSports().size() - 1;
	}

	// 获取项目函数，通过SportsDataManager接入。按两个范畴和另一个的顺序访问。
	// walk和run从常见项目计算，但插入在第一个和第二个的位置
	public final Object getItem(int index) {
		if (index == 0) {
			return activity.sportsDataManager.findSportByName("walk");
		}
		if (index == 1) {
			return activity.sportsDataManager.findSportByName("run");
		}
		if (index < activity.sportsDataManager.getDetails().size() + 2) {
			return activity.sportsDataManager.getDetails().get(index - 2);
		}
		// With 2 details, positions 2 and 3 return details 0 and 1, and position 4 returns sports
		// entry 4 - 2 - 2 + 3 = 3. Sports entries 0 to 2 are never reached through this offset.
		return activity.sportsDataManager.getSports().get(
				index - activity.sportsDataManager.getDetails().size() - 2 + 3
		);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View view,
			ViewGroup viewGroup) {
		LinearLayout itemView;
		// A recycled row is reused as it is, so every branch below sets visibility both ways to
		// clear the previous row's state.
		if (view == null) {
			itemView = (LinearLayout) activity.getLayoutInflater().inflate(
					R.layout.sports_guide_select_sports_item, null
			);
		} else {
			itemView = (LinearLayout) view;
		}
		
		TextView txtCategory = (TextView) itemView.findViewById(
				R.id.txtSportsCategory
		);
		// Headers open the normal group at 0, the mixed group at 2 and the other group just after
		// the details. With no details that last position is also 2, and the mixed header wins
		// there.
		if (position == 0) {
			txtCategory.setVisibility(View.VISIBLE);
			txtCategory.setText(R.string.txt_category_normal_sports);
		} else if (position == 2) {
			txtCategory.setVisibility(View.VISIBLE);
			txtCategory.setText(R.string.txt_category_mixed_sports);
		} else if (position == activity.sportsDataManager.getDetails().size() + 2) {
			txtCategory.setVisibility(View.VISIBLE);
			txtCategory.setText(R.string.txt_category_other_sports);
		} else {
			txtCategory.setVisibility(View.GONE);
		}
		
		final SportsSummary item = (SportsSummary) getItem(position);
		final ImageView iconView = (ImageView) itemView.findViewById(
				R.id.img_sports_icon
		);
		// The note is checked before the type, so walk and run keep their own icons whatever class
		// they are.
		if ("walk".equals(item.getNote())) {
			iconView.setImageResource(R.drawable.sport_walking);
			iconView.setVisibility(View.VISIBLE);
		} else if ("run".equals(item.getNote())) {
			iconView.setImageResource(R.drawable.sport_running);
			iconView.setVisibility(View.VISIBLE);
		} else if (item instanceof SportsItem) {
			iconView.setImageResource(R.drawable.sport_mixed);
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.GONE);
		}
		TextView txtSportsName = (TextView) itemView.findViewById(
				R.id.txtSportsName
		);
		TextView txtSportsRemark = (TextView) itemView.findViewById(
				R.id.txtSportsRemark
		);
		txtSportsName.setText(item.getName());
		// Only SportsItem rows get a remark line, and SportsDataManager builds that text from the
		// item.
		if (item instanceof SportsItem) {
			txtSportsRemark.setText(
					activity.sportsDataManager.buildPlanText((SportsItem) item, -1, -1)
			);
			txtSportsRemark.setVisibility(View.VISIBLE);
		} else {
			txtSportsRemark.setVisibility(View.GONE);
		}
		
		return itemView;
	}
	
	SportsListAdapter(SelectSportsActivity activity) {
		super();
		this.activity = activity;
	}

	SportsListAdapter(SelectSportsActivity activity, byte marker) {
		this(activity);
	}

	final SelectSportsActivity activity;
}
