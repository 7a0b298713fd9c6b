/*
 * Builds a horizontal tab strip from titles. Each tab is a LinearLayout that wraps a TextView.
 * When a FrameLayout container is given, the tab at index i shows only the container's child at
 * index i. Selection restyles every tab and toggles the pages. It can notify an
 * ItemSelectListener, which may veto the change. A veto posts a TabRevertRunnable with the
 * previous index. Taps go through TabClickListener, and setTabs selects the first tab with
 * dispatch on.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class CommonTabPage extends LinearLayout {

	private FrameLayout container;
	/**
	 * -1 means no tab is selected yet, so the first selection of index 0 is not skipped by the
	 * equality check in setSelectedTab.
	 */
	private int selectedIndex = -1;
	private ItemSelectListener listener;

	public CommonTabPage(Context context) {
		super(context);
	}

	public CommonTabPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Matches the view to a tab by comparing hash codes and selects the first match with dispatch
	 * on.
	 */
	private void selectByView(View v) {
		for (int i = 0; i < this.getChildCount(); i++) {
			if (v.hashCode() == getChildAt(i).hashCode()) {
				this.setSelectedTab(i, true);
				break;
			}
		}
	}

	public final ItemSelectListener getListener() {
		return listener;
	}

	/**
	 * Changes the selection without notifying the listener.
	 */
	public final void selectTab(int index) {
		this.setSelectedTab(index, false);
	}

	/**
	 * Every child must be a LinearLayout whose first child is a TextView, as setTabs builds them.
	 * The first and last tabs get left and right end drawables and the others get middle ones.
	 * With a single tab, index 0 takes the left drawable.
	 */
	public final void setSelectedTab(int index, boolean dispatch) {
		if (this.selectedIndex == index) {
			return;
		}

		for (int i = 0; i < this.getChildCount(); i++) {
			final LinearLayout layout = (LinearLayout) getChildAt(i);
			final TextView child = (TextView) layout.getChildAt(0);
			if (i == index) {
				// selected
				if (i == 0) {
					layout.setBackgroundResource(R.drawable.tab_page_left_selected);
				} else if (i == this.getChildCount() - 1) {
					layout.setBackgroundResource(R.drawable.tab_page_right_selected);
				} else {
					layout.setBackgroundResource(R.drawable.tab_page_middle_selected);
				}
				child.setTextColor(Color.WHITE);

				// Pages are matched to tabs by position. A tab beyond the container's child count
				// simply has no page to toggle.
				if (this.container != null && i < this.container.getChildCount()) {
					this.container.getChildAt(i).setVisibility(View.VISIBLE);
				}
			} else {
				// non-selected
				if (i == 0) {
					layout.setBackgroundResource(R.drawable.tab_page_left_normal);
				} else if (i == this.getChildCount() - 1) {
					layout.setBackgroundResource(R.drawable.tab_page_right_normal);
				} else {
					layout.setBackgroundResource(R.drawable.tab_page_middle_normal);
				}
				child.setTextColor(Color.BLACK);

				if (this.container != null && i < this.container.getChildCount()) {
					this.container.getChildAt(i).setVisibility(View.GONE);
				}
			}
		}
		// Without dispatch or a listener, the index is only recorded.
		if (!dispatch || this.listener == null) {
			this.selectedIndex = index;
			return;
		}

		// The index is stored before the callback, so the listener sees the new selection. A false
		// return posts a TabRevertRunnable with the previous index after 40 ms.
		int previousIndex = this.selectedIndex;
		this.selectedIndex = index;

		if (!this.listener.onItemSelect(index)) {
			// revert
			this.postDelayed(new TabRevertRunnable(this, previousIndex), 40);
		}
	}

	public final void setListener(ItemSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Appends one tab per title. Each width is its pixelRatios entry times the screen width: 0.3
	 * on a 1080 px screen gives 324 px. At least one title is expected, since the first child is
	 * selected at the end. That selection dispatches, so a listener set earlier receives
	 * onItemSelect(0).
	 */
	public final void setTabs(String[] tabTitles, float[] pixelRatios, FrameLayout container) {
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		this.container = container;

		for (int i = 0; i < tabTitles.length; i++) {
			final LinearLayout layout = new LinearLayout(getContext());

			int p = (int) ((float) pixelRatios[i] * getResources().getDisplayMetrics().widthPixels);
			LayoutParams lp = new LayoutParams(p, LayoutParams.WRAP_CONTENT);

			layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			layout.setLayoutParams(lp);

			final TextView text = new TextView(this.getContext());
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			text.setText(tabTitles[i]);
			layout.addView(text);
			layout.setOnClickListener(new TabClickListener(this));
			this.addView(layout);
		}

		this.selectByView(this.getChildAt(0));
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}
}
