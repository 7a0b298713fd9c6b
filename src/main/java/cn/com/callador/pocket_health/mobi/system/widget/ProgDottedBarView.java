/*
 * Row of dot images in which at most one dot shows the active image. setCount adds ImageView
 * children up to the count. If a listener is already set, setCount also gives each dot a handler
 * that selects it and reports it. Handlers are attached only there, so setListener must come
 * before setCount for taps to work.
 */
package cn.com.callador.pocket_health.mobi.system.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class ProgDottedBarView extends LinearLayout {
	private int activeImageRes = R.drawable.dot_on;
	private int inactiveImageRes = R.drawable.dot_off;
	int count;
	/**
	 * -1 means no dot is selected; an out-of-range index is stored but highlights nothing.
	 */
	private int selectedIndex = -1;
	DotSelectionListener listener;

	public ProgDottedBarView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		super.setGravity(Gravity.CENTER);
	}

	public final int getCount() {
		return this.count;
	}

	public final void setCount(int count) {
		this.count = count;
		int numDot = super.getChildCount();
		// Only grows: a smaller count keeps the existing children.
		for (int i = numDot; i < this.count; ++i) {
			ImageView iv = new ImageView(super.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 1, 5, 1);
			iv.setLayoutParams(params);
			iv.setImageResource(this.inactiveImageRes);
			super.addView(iv);
		}
		for (int i = 0; this.listener != null && i < this.count; ++i) {
			ImageView iv = (ImageView)super.getChildAt(i);
			iv.setOnClickListener(new DotClickListener(this));
		}
	}

	public final void setListener(DotSelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Changing an image affects only dots updated afterwards; dots already drawn keep their
	 * current image.
	 */
	public final void setActiveImage() {
		this.activeImageRes = R.drawable.main_dotted_on;
	}

	public final void setSelectedIndex(int index) {
		// Re-selecting the current index returns early, with no repaint.
		if (this.selectedIndex == index) {
			return;
		}
		if (this.selectedIndex >= 0 && this.selectedIndex < super.getChildCount()) {
			ImageView iv = (ImageView)super.getChildAt(this.selectedIndex);
			iv.setImageResource(this.inactiveImageRes);
			iv.postInvalidate();
		}
		this.selectedIndex = index;
		if (this.selectedIndex >= 0 && this.selectedIndex < super.getChildCount()) {
			ImageView iv = (ImageView)super.getChildAt(this.selectedIndex);
			iv.setImageResource(this.activeImageRes);
			iv.postInvalidate();
		}
	}

	public final void setInactiveImage() {
		this.inactiveImageRes = R.drawable.main_dotted_off;
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}
}
