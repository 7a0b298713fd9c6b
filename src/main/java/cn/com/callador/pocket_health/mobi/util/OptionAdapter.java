/*
 * Supplies list rows for OptionDialog by reading its texts, icons and iconSize fields directly.
 * Each row is a LinearLayout holding an optional icon followed by a text view. Rows are built in
 * code on first use and rebound when the ListView recycles them.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class OptionAdapter extends BaseAdapter {
	final OptionDialog dialog;
	
	OptionAdapter(OptionDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public final int getCount() {
		// A null texts array shows an empty list.
		return dialog.texts==null?0:dialog.texts.length;
	}

	@Override
	public final Object getItem(int position) {
		return dialog.texts[position];
	}

	@Override
	public final long getItemId(int position) {
		return (long)position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout lnlRow;
		TextView tvwOption;
		if (convertView == null) {
			lnlRow = new LinearLayout(dialog.getContext());
			lnlRow.setGravity(Gravity.CENTER_VERTICAL);
			lnlRow.setBackgroundResource(R.drawable.disease_list_item_bg);
			float scale = dialog.getContext().getResources().getDisplayMetrics().density;
			
			if (dialog.icons!=null) {
				ImageView imgOptionIcon = new ImageView(dialog.getContext());
				imgOptionIcon.setImageResource(dialog.icons[position]);
				// The icon is square: 36 dp by default, or iconSize dp once that is set. The icons
				// array needs an entry for every text position.
				imgOptionIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(scale * (dialog.iconSize==0?36:dialog.iconSize)),(int)(scale * (dialog.iconSize==0?36:dialog.iconSize))));
				lnlRow.addView(imgOptionIcon);
			}
			
			tvwOption = new TextView(dialog.getContext());
			tvwOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
			tvwOption.setTextColor(Color.BLACK);
			
			tvwOption.setTextColor(dialog.getContext().getResources().getColorStateList(R.color.disease_list_item_color));
			tvwOption.setGravity(Gravity.CENTER_VERTICAL);
			// Padding is in raw pixels, not dp.
			tvwOption.setPadding(10, 10, 10, 10);
			lnlRow.addView(tvwOption);
		}
		else {
			lnlRow = (LinearLayout)convertView;
			// The text view sits at index 1 when an icon is present and at index 0 otherwise,
			// matching the order in which rows are built above. This relies on icons not switching
			// between null and non-null while rows are being recycled.
			tvwOption = (TextView)lnlRow.getChildAt(dialog.icons!=null?1:0);
			if (dialog.icons!=null) {
				((ImageView)lnlRow.getChildAt(0)).setImageResource(dialog.icons[position]);
			}
		}
		tvwOption.setText(dialog.texts[position]);
		
		return lnlRow;
	}

}
