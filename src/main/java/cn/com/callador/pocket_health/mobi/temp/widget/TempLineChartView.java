/*
 * Draws temperature records as a line chart: a Y axis with ticks from minValue to maxValue, one
 * column per record or per grouped run of records, a line through the column points, and day,
 * hour, month or minute labels under them. setPoints stores TempRecord objects and calls
 * computeRange, which counts columns and, when min, max and step are all zero, derives them from
 * the column averages. onMeasure and updateLayoutSize widen the view when the columns do not fit.
 * onDraw rebuilds markers, which onTouch uses to report a tapped point to the handler; mode should
 * be set before setPoints because computeRange reads it.
 */
package cn.com.callador.pocket_health.mobi.temp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.temp.model.TempRecord;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TempLineChartView extends View implements View.OnTouchListener {

	/**
	 * TempRecord list; it must be non-null before computeRange or onDraw run.
	 */
	private List points;
	private float scale;
	private float maxWidth;
	private int mode;
	private float maxHeight;
	private Handler messageHandler;
	private float minValue, maxValue, step;
	/**
	 * Column points from the latest onDraw, in column order; onTouch indexes into it by column.
	 */
	private List markers = new ArrayList();
	/**
	 * Column highlighted with a red ring; -1 means none, and onTouch sets it.
	 */
	private int selectedIndex = -1;
	/**
	 * Computed in onDraw and reused by onTouch to turn an x position into a column.
	 */
	private float columnWidth;
	private int columnCount = 0;
	private Bitmap cachedBitmap = null;

	/**
	 * Returns tick values from minValue upward in step increments; with 36 to 38 and step 0.2 that
	 * is 11 ticks 36, 36.2, ..., 38. The value is compared after rounding to two decimals, so a
	 * tick that float addition leaves slightly above maxValue, such as 38.00001, still counts.
	 */
	private List buildTicks() {
		final List ticks = new ArrayList();
		if ((this.points == null) || (this.points.size() == 0))
			return ticks;
		for (float i = this.minValue; (Math.round(i * 100) / 100f) <= this.maxValue; i += this.step)
			ticks.add(i);

		return ticks;
	}

	public final List getPoints() {
		return this.points;
	}

	/**
	 * Multiplier for the base text size of 16; it starts at 0, so it must be set before text has
	 * any size.
	 */
	public final void setScale(final float scale) {
		this.scale = scale;
	}

	/**
	 * Width and height read by onMeasure and updateLayoutSize; the width acts as a minimum, the
	 * height is used as given.
	 */
	public final void setSize(final float width, final float height) {
		this.maxHeight = height;
		this.maxWidth = width;
	}

	public final void setMode(final int mode) {
		this.mode = mode;
	}

	public final void setHandler(final Handler handler) {
		this.messageHandler = handler;
	}

	/**
	 * Zeroing min, max and step makes computeRange derive a fresh range from the new points, so a
	 * fixed range must be set after this call.
	 */
	public final void setPoints(final List points) {
		this.points = points;
		this.minValue = 0;
		this.maxValue = 0;
		this.step = 0;
		this.computeRange();
	}

	public final float getScale() {
		return this.scale;
	}

	public final void setMinValue(final float minValue) {
		this.minValue = minValue;
	}

	public final float getMinValue() {
		return this.minValue;
	}

	public final void setMaxValue(final float maxValue) {
		this.maxValue = maxValue;
	}

	public final float getMaxValue() {
		return this.maxValue;
	}

	public final void setStep(final float step) {
		this.step = step;
	}

	public final float getStep() {
		return this.step;
	}

	public final int getMode() {
		return this.mode;
	}

	/**
	 * Passes the cached render to ChartUtils.tileBackground; before the first draw, or after
	 * clearCache, that render is null.
	 */
	public final Bitmap getChartBitmap() {
		return ChartUtils.tileBackground(this.getContext(),
				this.cachedBitmap);
	}

	/**
	 * Overrides View.getHandler to return the handler from setHandler rather than the view's
	 * attached one; it is null until setHandler is called.
	 */
	@Override
	public Handler getHandler() {
		return this.messageHandler;
	}

	/**
	 * Drops the cached render so the next onDraw paints into a new bitmap sized to the current
	 * view.
	 */
	public final void clearCache() {
		this.cachedBitmap = null;
	}

	/**
	 * Counts the columns onDraw will draw and, only when min, max and step are all zero, derives
	 * an axis padded by 10% of the spread. Example: column averages 36.2 and 37.4 give min
	 * floor(36.2 - 0.12) = 36, max ceil(0.12 + 37.4) = 38 and step (38 - 36) * 0.1 = 0.2.
	 */
	public final void computeRange() {
		this.columnCount = 0;
		final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		// Start bounds: any average below 65536 replaces the minimum and any above 0 replaces the
		// maximum.
		float newMinValue = 65536;
		float newMaxValue = 0;
		// In mode 1 consecutive records of the same day are averaged into one
		// column; otherwise every record is a column of its own.
		for (int i = 0; i < this.points.size(); i++) {
			final String ts = sdf.format(((TempRecord) this.points
					.get(i)).getTestDate());
			int endIndex = i;
			// Two records fall in one column when their MM-dd texts match, so the year is not
			// compared.
			for (int k = i + 1; k < this.points.size(); k++) {
				if (this.mode == 0) {
					break;
				}
				if (this.mode == 1) {
					final String newTs = sdf
							.format(((TempRecord) this.points
									.get(k)).getTestDate());
					if (!newTs.equals(ts)) {
						endIndex = k - 1;
						break;
					}
					if (k == (this.points.size() - 1)) {
						endIndex = k;
						break;
					}
				}
				endIndex = i;
			}
			float value = 0;
			int c = 0;
			for (int m = i; m <= endIndex; m++, c++) {
				value += ((TempRecord) this.points.get(m)).getTemperature();
			}
			// c is at least 1 because m starts at i and endIndex is never below i.
			final float avgValue = value / c;
			if (avgValue < newMinValue)
				newMinValue = avgValue;
			if (avgValue > newMaxValue)
				newMaxValue = avgValue;
			this.columnCount++;
			// Skips the records just averaged; the loop's i++ then moves to the first record of
			// the next column.
			i = endIndex;
		}
		// Equal bounds would give a zero spread and step; widening by 1 keeps both nonzero, e.g.
		// all columns at 36.5 give max 37.5 and an axis from floor(36.4) = 36 to ceil(37.6) = 38.
		if (newMinValue == newMaxValue)
			newMaxValue = newMinValue + 1;
		if ((this.minValue == 0) && (this.maxValue == 0) && (this.step == 0)) {
			this.minValue = (float) Math
					.floor(newMinValue - (newMaxValue - newMinValue) * 0.1f);
			this.maxValue = (float) Math
					.ceil((newMaxValue - newMinValue) * 0.1f + newMaxValue);
			this.step = (this.maxValue - this.minValue) * 0.1f;
		}
		Log.i("CHART", "colCount=" + this.columnCount);
	}

	/**
	 * Computes the same width as onMeasure and replaces the layout params with it and maxHeight,
	 * keeping the old margins; the cast requires the parent to give LinearLayout params.
	 */
	public final void updateLayoutSize() {
		final Paint p = new Paint();
		p.setTextSize(16 * this.scale);
		final float textHeight = (p.getFontMetrics().bottom - p
				.getFontMetrics().top);
		int width;
		final int height;
		// Needed width is 2 text heights plus 1.8 text heights for each column and two spare ones.
		// With textHeight 20, 10 columns need 40 + 12 * 36 = 472 px, so a maxWidth of 480 is kept;
		// 20 columns need 832 px and widen the view.
		if ((2 * textHeight + (this.columnCount + 2) * 1.8f * textHeight) < this.maxWidth) {
			width = (int) this.maxWidth;
			height = (int) this.maxHeight;
		} else {
			width = (int) (2 * textHeight + (this.columnCount + 2) * 1.8f * textHeight);
			height = (int) this.maxHeight;
		}
		final LinearLayout.LayoutParams oldLp = (LinearLayout.LayoutParams) this
				.getLayoutParams();
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				width, height);
		lp.setMargins(oldLp.leftMargin, oldLp.topMargin, oldLp.rightMargin,
				oldLp.bottomMargin);
		this.setLayoutParams(lp);
	}

	/**
	 * Draws the axes with arrowheads, tick lines and labels, one dot per column joined by line
	 * segments, vertical grid lines with date labels, and then empty grid lines up to the right
	 * edge. markers is rebuilt on every draw, so touches only resolve after a draw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			super.onDraw(canvas);
			final Canvas screenCanvas = canvas;
			final Paint p = new Paint();
			boolean cacheEnabled = false;
			// Only the draw that creates the bitmap paints into it; later draws go straight to the
			// screen canvas, so the bitmap keeps that first render until clearCache.
			if (this.cachedBitmap == null) {
				this.cachedBitmap = Bitmap.createBitmap(this.getWidth(),
						this.getHeight(), Bitmap.Config.ARGB_8888);
				cacheEnabled = true;
				canvas = new Canvas(this.cachedBitmap);
			}
			this.markers.clear();
			p.setStrokeWidth(3);
			p.setColor(this.getResources().getColor(R.color.report_chart_mark_color));
			p.setTextSize(16 * this.scale);
			p.setStyle(Paint.Style.STROKE);
			final float textHeight = (p.getFontMetrics().bottom - p
					.getFontMetrics().top);
			final Path path = new Path();
			// Columns are at least 1.8 text heights wide and are stretched when they fit: with
			// width 480, textHeight 20 and 5 columns, 36 * 6 + 60 = 276 < 480, so columnWidth =
			// (480 - 60) / 6 = 70.
			this.columnWidth = 1.8f * textHeight;
			if ((this.columnWidth * (this.columnCount + 1) + 3 * textHeight) < this
					.getWidth()) {
				this.columnWidth = (this.getWidth() - 3 * textHeight)
						/ (this.columnCount + 1f);
			}
			// The Y axis sits at x = 2 text heights; the X axis runs along y = height minus 2 text
			// heights.
			canvas.drawLine(2 * textHeight, textHeight, 2 * textHeight,
					this.getHeight() - 2 * textHeight, p);
			canvas.drawLine(2 * textHeight, this.getHeight() - 2 * textHeight,
					this.getWidth() - 10, this.getHeight() - 2 * textHeight, p);
			int colIndex = 0;
			// The drawn range starts one step below minValue, so the lowest tick sits above the X
			// axis rather than on it.
			final float realMinY = this.minValue
					- this.step;
			final float realMaxY = this.maxValue;
			int tickCount, j;
			float plotHeight, plotTop;
			int i;
			float value2 = -1;
			float nextY2 = -1;
			SimpleDateFormat sdf;
			int preDay = -1;
			int preMonth = -1;
			final List ticks = this.buildTicks();
			for (j = 0, tickCount = ticks.size(), plotHeight = this.getHeight()
					- 3 * textHeight, plotTop = 1.5f * textHeight; j < tickCount; j++) {
				final float oneTk = (Float) ticks.get(j);
				if (oneTk < this.minValue)
					continue;
				// Example with height 460 and textHeight 20: plotHeight 400, plotTop 30, range
				// 35.8 to 38, so tick 36 lands at 430 - 0.2 * 400 / 2.2 ≈ 393.6 and tick 38 at 30.
				final float tmpY = plotTop + plotHeight - (oneTk - realMinY)
						* plotHeight / (realMaxY - realMinY);
				if (tmpY < textHeight)
					continue;
				p.setColor(this.getResources().getColor(R.color.report_chart_mark_color));
				// The grid line is drawn only above the X axis, while the label is drawn either
				// way.
				if (tmpY < this.getHeight() - 2 * textHeight) {
					p.setStrokeWidth(1);
					canvas.drawLine(2 * textHeight + 1, tmpY, this.getWidth()
							- 20, tmpY, p);
				}
				p.setStrokeWidth(1);
				p.setTextAlign(Paint.Align.RIGHT);
				p.setColor(this.getResources().getColor(R.color.report_chart_label_color));
				ChartUtils.drawAlignedText(canvas, p,
						ChartUtils.floatToString((float) (Math
								.round(oneTk * 10) / 10.0f)), 2 * textHeight - 3,
						tmpY, 2);
			}
			p.setTextAlign(Paint.Align.LEFT);
			ChartUtils.drawAlignedText(canvas, p, this
					.getResources().getString(R.string.temp_unit),
					textHeight / 2, textHeight / 2, 2);
			p.setStyle(Paint.Style.FILL);
			// Filled triangle forming an arrowhead at the top of the Y axis, 12 px wide and 18 px
			// tall.
			path.moveTo(2 * textHeight - 6, textHeight);
			path.lineTo(2 * textHeight + 6, textHeight);
			path.lineTo(2 * textHeight, textHeight - 18);
			path.lineTo(2 * textHeight - 6, textHeight);
			canvas.drawPath(path, p);
			final Path pathX = new Path();
			// Arrowhead pointing right at the end of the X axis.
			pathX.moveTo(this.getWidth() - 18, this.getHeight() - 2
					* textHeight - 6);
			pathX.lineTo(this.getWidth() - 18, this.getHeight() - 2
					* textHeight + 6);
			pathX.lineTo(this.getWidth(), this.getHeight() - 2 * textHeight);
			pathX.lineTo(this.getWidth() - 18, this.getHeight() - 2
					* textHeight - 6);
			canvas.drawPath(pathX, p);
			sdf = new SimpleDateFormat("MM-dd");
			// Groups records exactly as computeRange does, so colIndex ends at the column count
			// used for sizing; the two loops must be changed together.
			for (i = 0; i < this.points.size(); i++) {
				final String ts = sdf.format(((TempRecord) this.points
						.get(i)).getTestDate());
				int endIndex = i;
				for (int k = i + 1; k < this.points.size(); k++) {
					if (this.mode == 0) {
						break;
					}
					if (this.mode == 1) {
						final String newTs = sdf
								.format(((TempRecord) this.points
										.get(k)).getTestDate());
						if (!newTs.equals(ts)) {
							endIndex = k - 1;
							break;
						}
						if (k == (this.points.size() - 1)) {
							endIndex = k;
							break;
						}
					}
					endIndex = i;
				}
				float value = 0;
				int c = 0;
				for (int m = i; m <= endIndex; m++, c++) {
					value += ((TempRecord) this.points.get(m)).getTemperature();
				}
				final float avgValue = value / c;
				// Labels use the date of the column's first record.
				final Date cd = ((TempRecord) this.points.get(i))
						.getTestDate();
				// Column colIndex is centred at 2 text heights plus (colIndex + 1) column widths,
				// leaving one empty column width after the Y axis.
				final float newX2 = 2 * textHeight + (colIndex + 1)
				* this.columnWidth;
				final float newY2 = plotTop + plotHeight
				- (avgValue - realMinY) * plotHeight
				/ (realMaxY - realMinY);
				p.setColor(this.getResources().getColor(R.color.report_chart_line_color));
				final TempLineChartPoint point = new TempLineChartPoint(
						this, (byte) 0);
				point.setX(newX2);
				point.setY(newY2);
				// 该列包含的记录序号，如 "3,4,5"
				String recordIndexes = "" + i;
				for (int m = i + 1; m <= endIndex; m++)
					recordIndexes += "," + m;
				point.setIndex(recordIndexes);
				point.setValueCount(c);
				point.setValue(avgValue);
				this.markers.add(point);
				// value2 and nextY2 hold the previous point and start at -1, so the first column
				// draws no segment.
				if ((value2 > 0) && (nextY2 > 0)) {
					p.setStrokeWidth(2);
					canvas.drawLine(value2, nextY2, newX2, newY2, p);
				}
				// The column picked by the last touch gets a red ring of radius 8 * scale around
				// its dot.
				if (colIndex == this.selectedIndex) {
					p.setColor(this.getResources().getColor(R.color.red_color));
					p.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(newX2, newY2, 8 * this.scale, p);
				}
				p.setStyle(Paint.Style.FILL);
				p.setColor(this.getResources().getColor(R.color.report_chart_dot_color));
				canvas.drawCircle(newX2, newY2, 5 * this.scale, p);
				p.setColor(this.getResources().getColor(R.color.report_chart_mark_color));
				p.setStrokeWidth(1);
				canvas.drawLine(newX2, textHeight, newX2, this.getHeight()
						- 2 * textHeight, p);
				// draw label
				p.setColor(this.getResources().getColor(R.color.report_chart_label_color));
				String label;
				final int day = cd.getDate();
				// A column with the same day and month as the previous one is labelled by hour,
				// otherwise by day of month, with a leading zero dropped (08 becomes 8). Only the
				// text size chosen in each branch takes effect, since the colour is reset before
				// drawing.
				if ((day == preDay) && (cd.getMonth() == preMonth)) {
					label = new SimpleDateFormat("HH"
							+ this.getResources().getString(
									R.string.lbl_hour)).format(cd);
					if (label.startsWith("0"))
						label = label.substring(1);
					p.setColor(Color.parseColor("#f0f0f0"));
					p.setTextSize(16 * this.scale * 0.9f);
				} else {
					label = new SimpleDateFormat("dd"
							+ this.getResources().getString(
									R.string.lbl_date)).format(cd);
					if (label.startsWith("0"))
						label = label.substring(1);
					p.setColor(this.getResources().getColor(R.color.white));
					p.setTextSize(16 * this.scale);
				}
				final int month = cd.getMonth();
				p.setTextAlign(Paint.Align.CENTER);
				p.setStrokeWidth(1);
				p.setColor(this.getResources().getColor(R.color.report_chart_label_color));
				ChartUtils.drawAlignedText(canvas, p, label, newX2,
						this.getHeight() - 2 * textHeight,
						1);
				// Second label row: the month number when the month changes, +1 because getMonth
				// counts from 0, so January shows 1; otherwise, for a repeated day, the minutes.
				// preMonth starts at -1, so the first column always shows its month.
				if (month != preMonth) {
					p.setColor(this.getResources().getColor(R.color.white));
					p.setTextSize(16 * this.scale);
					label = (month + 1)
									+ this.getResources().getString(
											R.string.lbl_month);
					ChartUtils.drawAlignedText(canvas, p, label, newX2,
							this.getHeight() - textHeight,
							1);
				} else if (preDay == day) {
					label = new SimpleDateFormat("mm"
							+ this.getResources().getString(
									R.string.lbl_minute)).format(cd);
					if (label.startsWith("0"))
						label = label.substring(1);
					p.setColor(Color.parseColor("#f0f0f0"));
					p.setTextSize(16 * this.scale * 0.8f);
					ChartUtils.drawAlignedText(canvas, p, label, newX2,
							this.getHeight() - textHeight,
							1);
				}
				// Keeps this point and date for the next column's segment and label choice, then
				// skips past the grouped records.
				value2 = newX2;
				nextY2 = newY2;
				preDay = day;
				preMonth = month;
				colIndex++;
				i = endIndex;
			}
			// Adds empty grid lines at further column positions until the next one would reach the
			// view's width.
			for (;;) {
				final float newX2 = 2 * textHeight + (colIndex + 1)
				* this.columnWidth;
				if (newX2 >= this.getWidth())
					break;
				p.setStrokeWidth(1);
				p.setColor(this.getResources().getColor(R.color.report_chart_mark_color));
				canvas.drawLine(newX2, 1 * textHeight, newX2, this
						.getHeight()
						- 2 * textHeight, p);
				colIndex++;
			}
			// When this draw went into the new bitmap, that bitmap is copied onto the screen
			// canvas.
			if (cacheEnabled && (this.cachedBitmap != null)) {
				screenCanvas.drawBitmap(this.cachedBitmap, 0, 0, p);
			}
		}
	}

	/**
	 * Uses the same width rule as updateLayoutSize; the measure specs are ignored, so the size
	 * comes only from setSize, scale and columnCount.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final Paint p = new Paint();
		p.setTextSize(16 * this.scale);
		final float textHeight = (p.getFontMetrics().bottom - p
				.getFontMetrics().top);
		if ((2 * textHeight + (this.columnCount + 2) * 1.8f * textHeight) < this.maxWidth) {
			super.setMeasuredDimension((int) this.maxWidth,
					(int) this.maxHeight);
		} else {
			super.setMeasuredDimension((int) (2 * textHeight + (this.columnCount + 2) * 1.8f * textHeight),
					(int) this.maxHeight);
		}
	}

	/**
	 * On a press, subtracts the Y-axis offset and half a column from x, then divides by the column
	 * width. With textHeight 20 and columnWidth 70, x = 185 gives (185 - 40 - 35) / 70 = 1.57, so
	 * column 1, centred at 180. Each column thus takes taps within half a column of its centre,
	 * and truncation toward zero also gives column 0 taps further left.
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final Paint p = new Paint();
			p.setTextSize(16 * this.scale);
			final float textHeight = (p.getFontMetrics().bottom - p
					.getFontMetrics().top);
			final int index = (int) ((event.getX() - 2 * textHeight - 0.5f * this.columnWidth) / this.columnWidth);
			if ((index >= 0) && (index < this.markers.size())) {
				final TempLineChartPoint settings = (TempLineChartPoint) this.markers
						.get(index);
				// The tap must also lie within one text height of the point vertically.
				if (Math.abs(settings.getY() - event.getY()) <= textHeight) {
					final Message message = Message.obtain();
					final Bundle data = new Bundle();
					message.what = 1;
					data.putInt("point_index", index);
					data.putString("index", settings.getIndex());
					data.putFloat("x", settings.getX());
					data.putFloat("y", settings.getY());
					data.putFloat("value", settings.getValue());
					data.putInt("value_count", settings.getValueCount());
					message.setData(data);
					// Sends what = 1 with the column index, record indexes, position, average and
					// record count; setHandler must have been called or this throws
					// NullPointerException.
					this.messageHandler.sendMessage(message);
					this.selectedIndex = index;
					this.postInvalidate();
				}
			}
		}
		// Returns false, so the touch is not consumed here.
		return false;
	}

	public TempLineChartView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The view is its own touch listener, so taps reach onTouch without outside wiring.
		this
				.setOnTouchListener(this);
	}
}
