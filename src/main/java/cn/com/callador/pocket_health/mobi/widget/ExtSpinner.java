/*
 * Extends Spinner so that each row holds a stored value, a displayed entry and an optional extra
 * string, kept in parallel arrays indexed by the selected position. Lists come from string-array
 * resources in "value,entry[,extra]" form or from arrays passed in directly. The lists are shown
 * through an EntryAdapter styled with the item style and font read from layout attributes. Lookups
 * return an empty string when nothing is selected.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Spinner;

import cn.com.callador.pocket_health.attrs.ResourceIds;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class ExtSpinner extends Spinner {
	private int itemStyle;
	private String itemFont;
 	private String[] values;
	private String[] entries;
	private String[] extras;
	float textScale;

	public ExtSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attribute slot 0 is the item style resource id, defaulting to -1. Slot 1 is the item
		// font, and slot 2 is the text scale, defaulting to 0.
		final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.extSpinnerAttrs);
		this.itemStyle = a.getResourceId(0, -1);
		this.itemFont = a.getString(1);
		this.textScale = a.getFloat(2, 0.0f);
		a.recycle();
	}

	private static final String ITEM_SEP = ",";

	public final String getSelectedValue() {
		if (this.values == null || this.values.length <= 0 || this.getSelectedItemPosition() < 0) {
			return "";
		}
		return this.values[this.getSelectedItemPosition()];
	}

	/**
	 * Parses each item at its first two commas. "1,Male,m" gives value "1", entry "Male" and extra
	 * "m", and the extra keeps any later commas. Every item needs at least one comma, or
	 * substring(0, -1) throws. The extras array is created only if some item has an extra. Items
	 * without one then leave null in it.
	 */
	public final void setEntriesFromResource(int resid) {
		final String[] items = this.getResources().getStringArray(resid);
		final String[] values = new String[items.length];
		final String[] entries = new String[items.length];
		String[] extras = null;
		for (int i = 0; i < items.length; i++) {
			int pos = items[i].indexOf(ITEM_SEP.charAt(0));
			int pos2 = items[i].indexOf(ITEM_SEP, pos + 1);

			entries[i] = pos2 != -1 ? items[i].substring(pos + 1, pos2) : items[i].substring(pos + 1);

			if (pos2 != -1) {
				if (extras == null) {
					extras = new String[items.length];
				}
				values[i] = items[i].substring(0, pos);
				pos2++;
				extras[i] = items[i].substring(pos2);
			} else {
				values[i] = items[i].substring(0, pos);
			}
		}
		this.setEntriesWithExtras(values, entries, extras);
	}

	/**
	 * Selects the first position whose value equals the argument. If there is no match, or no
	 * values are set, it falls back to position 0.
	 */
	public final void selectValue(String value) {
		for (int i = 0; this.values != null && i < this.values.length; i++) {
			if (this.values[i].equals(value)) {
				this.setSelection(i);
				return;
			}
		}
		this.setSelection(0);
	}

	public final void setEntries(String[] values, String[] entries) {
		this.setEntriesWithExtras(values, entries, null);
	}

	/**
	 * Replaces all three arrays and rebuilds the adapter from the entries. The prompt text depends
	 * on whether any entries exist.
	 */
	public final void setEntriesWithExtras(String[] values, String[] entries, String[] extras) {
		this.values = values;
		this.entries = entries;
		this.extras = extras;

		final EntryAdapter adapter = new EntryAdapter(this, this.getContext(), entries);
		adapter.setItemStyle(this.itemStyle);
		adapter.setItemFont(this.itemFont);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setAdapter(adapter);
		this.setPromptId(entries.length == 0 ? R.string.ext_spinner_no_data : R.string.ext_spinner_please_select);
	}

	/**
	 * Returns "" when there are no entries or no selection.
	 */
	public final String getSelectedEntry() {
		if (this.entries == null || this.getSelectedItemPosition() < 0) {
			return "";
		}
		return this.entries[this.getSelectedItemPosition()];
	}

	/**
	 * Returns "" when no extras were supplied or nothing is selected. The element itself may be
	 * null for items that had no extra.
	 */
	public final String getSelectedExtra() {
		if (this.extras == null || this.extras.length <= 0 || this.getSelectedItemPosition() < 0) {
			return "";
		}
		return this.extras[this.getSelectedItemPosition()];
	}

	public final String[] getValues() {
		return this.values;
	}

	public final String[] getEntries() {
		return this.entries;
	}
}
