/*
 * Makes a ListView measure as tall as all of its rows instead of scrolling within a bounded
 * height.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListView extends ListView {

	public NoScrollListView(Context context) {
		super(context);
	}

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec packs the mode into its top two bits, so Integer.MAX_VALUE >> 2 is the
		// largest size that fits. An AT_MOST spec of that size makes ListView add up the heights
		// of all its rows.
		int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
}
