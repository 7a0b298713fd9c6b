/*
 * Supplies the rows of a plan list held in activity.simpleSports, reading the list on each call so
 * that count, items and ids follow its current contents. Each row is built from scratch with a
 * fixed-size icon slot and the plan name. The icon shows a check image only for the plan whose id
 * equals activity.selectedSportId.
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

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ArrangePlanAdapter extends BaseAdapter {
	private ArrangePlanAdapter(SportsArrangeActivity activity) {
		this.activity = activity;
	}

	// The byte parameter only tells this constructor apart from the private one.
	ArrangePlanAdapter(SportsArrangeActivity activity, byte flag) {
		this(activity);
	}

	final SportsArrangeActivity activity;

	@Override
	public final int getCount() {
		return activity.simpleSports.size();
	}

	@Override
	public final Object getItem(int position) {
		return activity.simpleSports.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return activity.simpleSports.get(position).getId();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout = new LinearLayout(activity);

		ImageView iconSelect = new ImageView(activity);
        // Density converts the 36 dp icon size to pixels, so density 2.0 gives 72 px. The
        // ImageView keeps this size even when no image is set, so names stay aligned whether or
        // not a row is marked.
        float pixelScale = activity.getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)(36 * pixelScale), (int)(36 * pixelScale));
		iconSelect.setLayoutParams(params);
		
		if (activity.simpleSports.get(position).getId() == activity.selectedSportId) {
			iconSelect.setImageResource(R.drawable.bt_init_success);
		}
		
		layout.addView(iconSelect);

		TextView planName = new TextView(activity);
		planName.setText(activity.simpleSports.get(position).getName());
		planName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		planName.setTextColor(activity.getResources().getColor(
				R.color.button_text_black));

		layout.addView(planName);

		layout.setBackgroundResource(R.drawable.disease_list_item_bg);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		return layout;
	}
}
