/*
 * Both getView and getDropDownView pass the ArrayAdapter's view through applyStyle, so the shown
 * item and the drop-down rows get the same style, font and scaled size.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * ExtSpinner的选项适配器：选项文字使用控件设定的样式、字体(assets路径)和字号比例。
 */
final class EntryAdapter extends ArrayAdapter<String> {
	final ExtSpinner spinner;
	/**
	 * -1 means no style; only positive ids are applied.
	 */
	private int itemStyle = -1;
	private Typeface itemFont;

	EntryAdapter(ExtSpinner spinner, Context context, String[] entries) {
		super(context, android.R.layout.simple_spinner_item, entries);
		this.spinner = spinner;
	}

	final void setItemStyle(int itemStyle) {
		this.itemStyle = itemStyle;
	}

	final void setItemFont(String itemFont) {
		// A null or empty path leaves any earlier font in place rather than clearing it.
		if (itemFont != null && itemFont.length() > 0) {
			this.itemFont = Typeface.createFromAsset(getContext().getAssets(), itemFont);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return applyStyle(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return applyStyle(super.getDropDownView(position, convertView, parent));
	}

	private View applyStyle(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (itemStyle > 0) {
				text.setTextAppearance(getContext(), itemStyle);
			}
			if (itemFont != null) {
				text.setTypeface(itemFont);
			}
			// Read from the spinner on each call, so a changed scale shows on the next row that is
			// rebuilt.
			if (spinner.textScale > 0) {
				// 重用的视图已缩放过，按首次的字号计算
				if (text.getTag() == null) {
					// The tag keeps the unscaled px size: at 20 px and scale 1.5, a reused view
					// gets 30 px again, not 45.
					text.setTag(Float.valueOf(text.getTextSize()));
				}
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Float) text.getTag()).floatValue() * spinner.textScale);
			}
		}
		return view;
	}
}
