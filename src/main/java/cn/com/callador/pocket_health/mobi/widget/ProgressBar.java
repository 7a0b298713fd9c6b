/*
 * Shows a percentage bar from two stacked rows of left, center and right images: a background
 * track and a value fill inset by 1dp. setProgress sizes the track's middle to the given width. It
 * then sizes the fill's middle to the computed percentage of that width, capped at 100 and rounded
 * to one decimal place.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class ProgressBar extends FrameLayout {
	private float progress;

	public ProgressBar(Context context) {
		super(context);
		this.buildLayers(context);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.buildLayers(context);
	}

	private void buildLayers(Context context) {
		final int[][] resArray = { {R.drawable.percent_pb_bg_left, R.drawable.percent_pb_bg_center,
				R.drawable.percent_pb_bg_right},
				{R.drawable.percent_pb_value_left, R.drawable.percent_pb_value_center, R.drawable.percent_pb_value_right}};

		// 1dp converted to pixels and rounded. At density 2 this gives int(2.5) = 2 px.
		int marginDp = (int) (1.0f * getResources().getDisplayMetrics().density + 0.5f); 

		for (int i = 0; i < resArray.length; i++) {
			LinearLayout layout = new LinearLayout(context);
			if (i == 1) {
				layout.setPadding(marginDp, marginDp, marginDp, 0);
			}
			for (int j = 0; j < resArray[i].length; j++) {
				ImageView iv = new ImageView(context);
				iv.setBackgroundDrawable(null);
				iv.setImageResource(resArray[i][j]);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				// Only the track's middle piece gets weight 1, so it stretches between the end
				// caps.
				if (i == 0 && j == 1) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					iv.setLayoutParams(lp);
				} 
				layout.addView(iv);
			}
			this.addView(layout);
		}
	}

	public final float getProgress() {
		return this.progress;
	}

	/**
	 * A width of zero or less falls back to 96% of the current view width. A max of 0 is treated
	 * as 1 to avoid dividing by zero. For value 45 and max 60, progress is 75.0, and with width
	 * 500 the fill's middle becomes 375 px.
	 */
	public final void setProgress(float width, float value, float max) {
		if (width <= 0) {
			width = (float) getWidth() * 0.96f;
		}

		View c = ((LinearLayout) getChildAt(0)).getChildAt(1);
		int w = (int) width;
		c.setLayoutParams(new LinearLayout.LayoutParams(w, c.getLayoutParams().height));

		this.progress = (value * 100) / (max == 0 ? 1 : max);
		// round to one decimal place
		this.progress = Math.round(this.progress * 10.0f) / 10.0f;
		if (this.progress > 100) {
			this.progress = 100.0f;
		}

		c = ((LinearLayout) getChildAt(1)).getChildAt(1);
		c.setLayoutParams(new LinearLayout.LayoutParams((int) (this.progress * width / 100.0f), c.getLayoutParams().height));
	}
}
