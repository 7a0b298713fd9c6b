/*
 * Supplies rows for the sports items in activity.mixedSports. Each row shows a selection icon slot
 * beside a vertical column with the item name and a plan text built by activity.sportsRepository.
 * Count, items and ids come from the list on each call, and every getView builds a new row rather
 * than reusing convertView.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ArrangeRecordAdapter extends BaseAdapter {
	private ArrangeRecordAdapter(SportsArrangeActivity activity) {
		this.activity = activity;
	}

	// The byte parameter only tells this constructor apart from the private one.
	ArrangeRecordAdapter(SportsArrangeActivity activity, byte flag) {
		this(activity);
	}

	final SportsArrangeActivity activity;

	@Override
	public final int getCount() {
		return activity.mixedSports.size();
	}

	@Override
	public final Object getItem(int position) {
		return activity.mixedSports.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return activity.mixedSports.get(position).getId();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final LinearLayout layout = new LinearLayout(activity);
		final SportsItem item = activity.mixedSports.get(position);
		final ImageView iconSelect = new ImageView(activity);
        // 36 dp becomes pixels through the display density, so at density 1.5 the slot is 54 by 54
        // px.
        float pixelScale = activity.getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)(36 * pixelScale), (int)(36 * pixelScale));
		iconSelect.setLayoutParams(params);
		
		// Item ids are offset by 1000 before the comparison, so an item with id 5 gets the check
		// image only when selectedSportId is 1005.
		if (item.getId()  + 1000 == activity.selectedSportId) {
			iconSelect.setImageResource(R.drawable.bt_init_success);
		}

		layout.addView(iconSelect);

		// The name and plan text stack in their own vertical layout, so both sit to the right of
		// the icon in the horizontal row.
		LinearLayout infoLayout = new LinearLayout(activity);
		infoLayout.setOrientation(LinearLayout.VERTICAL);

		TextView sportsName = new TextView(activity);
		sportsName.setText(activity.mixedSports.get(position).getName());
		sportsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		sportsName.setTextColor(activity.getResources().getColor(
				R.color.button_text_black));

		infoLayout.addView(sportsName);

		TextView sportsDesc = new TextView(activity);
		sportsDesc.setText(activity.sportsRepository.buildPlanText(item, -1, -1));
		sportsDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		sportsDesc.setTextColor(activity.getResources().getColor(
				R.color.button_text_black));

		infoLayout.addView(sportsDesc);

		layout.addView(infoLayout);

		layout.setBackgroundResource(R.drawable.disease_list_item_bg);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		return layout;
	}
}
