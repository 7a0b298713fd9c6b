/*
 * Draws a comma-separated series of numbers as one stroked line. setScale supplies unitSize, and
 * setData parses the values and records their min and max. onMeasure, updateLayoutSize and onDraw
 * all size their output from unitSize and the sample count, so both setters must run before the
 * view is laid out or drawn.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class WaveFormView2 extends View {

	private float xScale;
	private float unitSize;
	private float[] values;
	private float maxValue = -Float.MAX_VALUE;
	private float minValue = Integer.MAX_VALUE;

	public WaveFormView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void updateLayoutSize() {
		// Each 200 samples span one unitSize: 1000 samples at unitSize 400 give a view 2000 px
		// wide and 100 px high.
		int width = (int) (unitSize * (values.length / 200f));
		int height = (int) (unitSize * 0.25f);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				width, height);
		this.setLayoutParams(layoutParams);
	}

	public final void setScale(float xScale, float unit) {
		unitSize = unit;
		this.xScale = xScale;
	}

	public final void setData(String data) {
		// Any piece that is not a number makes parseFloat throw NumberFormatException, leaving
		// values only partly filled.
		String[] strData = data.split(",");
		values = new float[strData.length];
		maxValue = -Float.MAX_VALUE;
		minValue = Integer.MAX_VALUE;
		for (int i = 0; i < strData.length; i++) {
			values[i] = Float.parseFloat(strData[i]);
			// The extremes are reset above, so they only reflect the current data.
			maxValue = maxValue < values[i] ? values[i] : maxValue;
			minValue = minValue > values[i] ? values[i] : minValue;
		}
		Log.i("CHART", "data length=" + values.length + "|" + data.length());
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Paint paint = new Paint();
		if (values.length > 0) {

			paint.setColor(getResources().getColor(R.color.health_chart_line));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			Path path = new Path();
			for (int i = 0; i < values.length; i++) {
				float x = unitSize * ((i + 1) / 200f);
				// The max value maps to y 0 and the min to 0.2 of unitSize. At unitSize 400 the
				// min sits at 80, and flat data also draws at 80.
				float y = unitSize
						* 0.2f
						* (maxValue == minValue ? 1 : 1 - (((values[i] - minValue) * 1f) / (maxValue - minValue)));
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			canvas.drawPath(path, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) (unitSize * (values.length / 200f));
		int h = (int) (unitSize * 0.25f);
		setMeasuredDimension(w, h);
	}
}
