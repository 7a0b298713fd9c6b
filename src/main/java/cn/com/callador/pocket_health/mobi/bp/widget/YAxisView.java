/*
 * Draws the vertical axis: a white line with an upward arrow, pressure labels at the rows the
 * trend chart's grid uses, and a unit caption at the top. Each label is 1000 × (average − row
 * value) / BpRecordUtil.getCalcFactor(), rounded, and turns level_1_color from 7.5 up, matching
 * the grid's coloring. The average, halfRange, row step and label width come from TrendBaseView.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 纵坐标轴
 * 
 *
 */
public final class YAxisView extends TrendBaseView {
	public YAxisView(Context context) {
		super(context);

	}

	/**
	 * Only the first draw, while the inherited cachedBitmap is null, renders into a new bitmap and
	 * copies it to the screen; later draws render straight onto the screen canvas, so the bitmap
	 * is not reused.
	 */
	@Override
	protected void onDraw(Canvas screenCanvas) {
		synchronized (this) {
			super.onDraw(screenCanvas);

			Canvas canvas;
			boolean isCreateCache = false;
			if (cachedBitmap == null) {
				isCreateCache = true;
				cachedBitmap = Bitmap.createBitmap(this.getWidth(),
						this.getHeight(), Bitmap.Config.ARGB_8888);
				canvas = new Canvas(cachedBitmap);
			} else {
				canvas = screenCanvas;
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			DisplayMetrics display = getResources().getDisplayMetrics();
			//画出标签文字
			paint.setColor(Color.WHITE);
			paint.setTextSize(16.0F * display.density);

			float textHeight = paint.getFontMetrics().bottom
					- paint.getFontMetrics().top;

			float charWidth = paint.measureText("A");

			float labelWidth = getLabelWidth();
			//画出标签线
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0F * display.density);
			canvas.drawLine(labelWidth, textHeight, labelWidth, this.getHeight()
					- textHeight, paint);
			paint.setStyle(Paint.Style.FILL);
			Path path = new Path();
			path.moveTo(labelWidth, textHeight );
			path.lineTo(labelWidth - 6 * display.density , textHeight );
			// Arrow tip 18 dp above the top of the axis line, on a 12 dp wide base.
			path.lineTo(labelWidth, textHeight - 18 * display.density);
			path.lineTo(labelWidth + 6 * display.density, textHeight);
			path.lineTo(labelWidth, textHeight );
			canvas.drawPath(path, paint);
			//画出刻度线
			float rowHeight = getTimeScale();

			// Same 16-row walk as BpTrendChartView's grid, skipping rows beyond halfRange or
			// within half a character of the bottom, so labels line up with those lines.
			for (float time = average - 8 * rowHeight; time < average + 8
					* rowHeight; time += rowHeight) {
				if (time < average - halfRange
						|| time > average + halfRange) {
					continue;
				}
				float y = super.valueToY(time, textHeight);

				if (Math.abs(getHeight() - y) < charWidth * 0.5f) {
					continue;
				}
				paint.setStrokeWidth(1.0f);
				paint.setColor(getResources().getColor(R.color.report_chart_line_color));
				paint.setTextAlign(Paint.Align.RIGHT);
				//draw scale
				float bloodValue = (1000f*(average - time)/BpRecordUtil.getCalcFactor());
				if(bloodValue >= 7.5f ){
					paint.setColor(getResources().getColor(R.color.level_1_color));
				}else{
					paint.setColor(getResources().getColor(R.color.report_chart_line_color));
				}
				
				//刻度标签
				ChartUtils.drawAlignedText(canvas, paint,
						Math.round(bloodValue) + "", charWidth * 3.0F,
						y, 2);
			}
			//画出单位标签
			paint.setTextAlign(Paint.Align.LEFT);
			ChartUtils.drawAlignedText(canvas, paint, this.getResources()
					.getString(R.string.trent_chart_y_unit), charWidth * 4.0F,
					textHeight * 8.0F/9.0f, 3);

			if (isCreateCache && cachedBitmap != null) {
				screenCanvas.drawBitmap(cachedBitmap, 0.0F, 0.0F, paint);
			}
		}
	}

	/**
	 * Width covers four character widths, the inherited label width and the unit caption; height
	 * is chartHeight scaled by density, as in BpTrendChartView.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0.0F;
		Paint paint = new Paint();
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		paint.setTextSize(16.0F * display.density);
		textWidth = paint.measureText(this.getResources().getString(
				R.string.trent_chart_y_unit));
		float w =  paint.measureText("A") * 4.0f + getLabelWidth() + textWidth;

		float h = chartHeight;

		this.setMeasuredDimension((int) w, (int) (h * display.density));
	}

}
