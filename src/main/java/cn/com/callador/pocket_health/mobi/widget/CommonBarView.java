/*
 * Draws a horizontal row of labelled bars across the full screen width, with a marker above the
 * bar whose range holds the current value. setData supplies the parallel arrays and setValue the
 * value to mark. onMeasure and onDraw both take sizes from display metrics and from the marker
 * bitmap loaded by BaseBarView.loadMarkers, so that call must come first. With showValue set, each
 * bar's lower boundary is printed at its left edge, with the unit appended if one is set.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;

public class CommonBarView extends BaseBarView {
	private float[] boundaries;
	private boolean showValue;
	private String[] labels;
	private float[] ratios;
	private float value;
	private String unit;

	private int[] values;
	private boolean showFirstValue = false;

	private boolean highlight = false;

	public CommonBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setValue(float value) {
		this.value = value;
	}

	public final void setUnit(String unit) {
		this.unit = unit;
	}

	public final void setShowValue(boolean showValue) {
		this.showValue = showValue;

	}

	/**
	 * labels, ratios and values are read by the same index i. boundaries is read at i and i + 1,
	 * so it needs one more entry than labels. Ratios are fractions of the screen width.
	 */
	public final void setData(final String[] labels, final float[] boundaries, final float[] ratios, int[] values) {
		this.boundaries = boundaries;
		this.labels = labels;
		this.ratios = ratios;
		this.values = values;
	}

	public final float getValue() {
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (labels == null || labels.length == 0) {
			return;
		}

		final Paint p = new Paint();
		p.setTextSize(16 * getResources().getDisplayMetrics().density);
		float startY = 36 * getResources().getDisplayMetrics().density;
		final float height = p.getFontMetrics().bottom - p.getFontMetrics().top;

		// The ratios' sum is the fraction of the width that all the bars cover together.
		float total = 0.0f;
		for (int i = 0; i < ratios.length; i++) {
			total += ratios[i];
		}
		p.measureText("0");
		final int availableWidth = getResources().getDisplayMetrics().widthPixels;
		// Centers the bars on the screen. For example, ratios summing to 0.8 give startX = 0.1, so
		// the bars span 10% to 90% of the screen width.
		float startX = (1.0f - total) / 2.0f;

		float ratioPos = 0;
		for (int i = 0, len = labels.length; i < len; i++) {
			ChartUtils.drawBar(canvas, getContext(), p, availableWidth * startX, rightMarker.getHeight(),
					availableWidth * ratios[i], (int) (startY + 2), i, labels.length, "" + values[i], labels[i]);

			// Bar i covers values in [boundaries[i], boundaries[i+1]). A matching bar sets
			// ratioPos to its midpoint as a width fraction. With startX 0.1 and ratio 0.2, that is
			// 0.2. If no bar matches, ratioPos keeps its last value, starting at 0.
			ratioPos = value >= boundaries[i] && value < boundaries[i + 1] ? startX + ratios[i] / 2 : ratioPos;

			// draw text on bar boundaries
			if (showValue) {
				// The first bar's lower bound is left unlabelled unless showFirstValue is set.
				if (i > 0 || showFirstValue) {
					p.setTextAlign(Paint.Align.CENTER);
					ChartUtils.drawAlignedText(
							canvas,
							p,
							ChartUtils.floatToString(boundaries[i]) + (unit == null ? "" : unit),
							availableWidth * startX,
							rightMarker.getHeight() + height / 4 + startY + 2, 1);
				}
			}

			startX += ratios[i];
		}
		// A ratioPos of 0 means no bar matched, so no marker is drawn. At or past the screen's
		// middle, rightMarker is placed so that its right edge meets the point. Before the middle,
		// leftMarker starts at the point, which keeps the marker on screen.
		if (ratioPos > 0) {
			if (ratioPos >= 0.5) {
				canvas.drawBitmap(rightMarker, ratioPos * availableWidth - rightMarker.getWidth(), height / 4, p);
			} else {
				canvas.drawBitmap(leftMarker, ratioPos * availableWidth, height / 4, p);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored. Width is the full screen width. Height is the 36dp top
		// offset plus the marker height, one text line at 16dp and a 10dp margin.
		final int availableWidth = getResources().getDisplayMetrics().widthPixels;
		final float startY = 36 * getResources().getDisplayMetrics().density;

		Paint p = new Paint();
		p.setTextSize(16 * getResources().getDisplayMetrics().density);
		float height = p.getFontMetrics().bottom - p.getFontMetrics().top;
		setMeasuredDimension(availableWidth, (int) (startY + rightMarker.getHeight() + height + 10
				* getResources().getDisplayMetrics().density));
	}
}
