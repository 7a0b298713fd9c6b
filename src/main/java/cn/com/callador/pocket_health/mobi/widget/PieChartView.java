/*
 * Draws a pseudo-3D pie chart with a legend into an offscreen bitmap, then copies that bitmap to
 * the screen. Slices are added as parallel name, value and color lists. The pie fills the left 46%
 * of the view and the legend boxes start just right of the middle. The bitmap is drawn once and
 * reused unless disableCache was called. Setters called after the first draw have no visible
 * effect while the bitmap is kept. A selected index adds a leader line from that slice to its
 * legend row.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {
	private int selectedIndex = -1;
	/**
	 * Offscreen rendering, sized to the view at the first draw after it was cleared.
	 */
	private Bitmap cache = null;
	private float textSizeDp;
	private boolean keepCache;
	private String unit;
	private boolean showValues;

	private List<Float> values;
	private List<String> names;
	private List<String> colors;

	public PieChartView(Context context) {
		super(context);
		this.textSizeDp = 16;
		this.showValues = true;
		this.keepCache = true;
		this.names = new ArrayList<String>();
		this.values = new ArrayList<Float>();
		this.colors = new ArrayList<String>();
	}

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.textSizeDp = 16;
		this.showValues = true;
		this.keepCache = true;
		this.names = new ArrayList<String>();
		this.values = new ArrayList<Float>();
		this.colors = new ArrayList<String>();
	}

	public final void hideValues() {
		this.showValues = false;
	}

	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	public final void addSlice(int nameRes, float value, int colorRes) {
		this.addSlice(getResources().getString(nameRes), value, getResources().getString(colorRes));
	}

	public final void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * The color is stored with a leading '#' so that Color.parseColor accepts it.
	 */
	public final void addSlice(String name, float value, String color) {
		this.names.add(name);
		this.values.add(value);
		this.colors.add(color.startsWith("#") ? color : ("#" + color));
	}

	public final void disableCache() {
		this.keepCache = false;
	}

	public final void enlargeText() {
		this.textSizeDp = 17;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (this) {
			Paint p = new Paint();
			p.setAntiAlias(true);

			// clear cache
			if (!this.keepCache && this.cache != null) {
				this.cache.recycle();
				this.cache = null;
			}

			// draw to cache
			if (this.cache == null) {
				this.cache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(this.cache);

				p.setTextSize(this.textSizeDp * getResources().getDisplayMetrics().density);
				float height = p.getFontMetrics().bottom - p.getFontMetrics().top;

				// delta is the pie's thickness, 0.6 of a text line. The top face rect spans 0 to
				// 46% of the width and from the top down to the height minus delta. boundingRect
				// is the same ellipse moved down by delta and forms the bottom face. On a 1000x400
				// view with a 20 px line, delta is 12, the top face is 460x388, and the bottom
				// face lies at y 12 to 400.
				float delta = height * 0.6f;
				RectF rect = new RectF();
				rect.set(0, 0, getWidth() * 2.3f / 5.0f, getHeight() - delta);

				RectF boundingRect = new RectF();
				boundingRect.set(rect.left, rect.top + delta, rect.right, rect.bottom + delta);
				float centerX = (boundingRect.left + boundingRect.right) / 2.0f;
				float centerY = (boundingRect.top + boundingRect.bottom) / 2.0f;
				float xCircleRadius = (boundingRect.right - boundingRect.left) / 2.0f;
				float yCircleRadius = (boundingRect.bottom - boundingRect.top) / 2.0f;

				float density = getResources().getDisplayMetrics().density;

				float total = 0;
				for (int i = 0; i < this.values.size(); i++) {
					total += this.values.get(i);
				}

				// Each legend row is one line plus 5dp. The column is centered vertically when it
				// fits in the view, otherwise it starts at the top.
				float boxesHeight = (height + 5.0f * density) * this.values.size();
				float boxYFrom = 0;
				if (boxesHeight < getHeight()) {
					boxYFrom = (getHeight() - boxesHeight) / 2.0f;
				}

				// First pass: the darkened bottom face, plus each slice's legend box and text.
				// Angles follow Android's convention of starting at 3 o'clock and running
				// clockwise. Values 30 and 10 sweep 270 and 90 degrees and are labelled 75% and
				// 25%.
				float fromAngle = 0;
				for (int i = 0; i < this.values.size(); i++) {
					p.setStrokeWidth(1.0f);
					p.setStyle(Paint.Style.FILL);
					float v = this.values.get(i);
					p.setColor(ChartUtils.darkenHexColor(this.colors.get(i), 0.6f));
					float sweepAngle = 360.0f * v / total;

					float boxX = getWidth() / 2 + 10.0f * density;
					float boxY = boxYFrom + i * ((height + 5.0f * density));
					float rectWidth = (height * 0.8f);

					c.drawArc(boundingRect, fromAngle, sweepAngle, true, p);
					fromAngle += sweepAngle;

					// legend
					p.setColor(Color.parseColor(this.colors.get(i)));
					p.setStyle(Paint.Style.FILL);
					c.drawRect(boxX, boxY, boxX + rectWidth, boxY + rectWidth, p);
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.STROKE);
					c.drawRect(boxX, boxY, boxX + rectWidth, boxY + rectWidth, p);

					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.FILL);
					ChartUtils
							.drawAlignedText(
									c,
									p,
									this.names.get(i)
											+ (this.showValues ? ChartUtils.floatToString(v) : "")
											+ (this.unit == null ? "" : this.unit)
											+ "("
											+ ChartUtils.floatToString((float) Math.round(100.0f * v / total))
											+ "%)", boxX + rectWidth + 10.0f * density, boxY, 1);
				}

				// Second pass: side walls. Only angles from 0 to 180, the lower half of the
				// ellipse, face the viewer. A slice crossing 180 is clipped there, and each wall
				// is a quad joining the bottom edge to the same edge raised by delta.
				fromAngle = 0;
				for (int i = 0; i < this.values.size(); i++) {
					p.setStrokeWidth(1.0f);
					p.setStyle(Paint.Style.FILL);
					p.setColor(ChartUtils.darkenHexColor(this.colors.get(i), 0.6f));
					float v = this.values.get(i) * 360.0f / total;

					if (fromAngle < 180.0f) {
						float fromAngle2 = fromAngle + v;
						if (fromAngle2 > 180.0f) {
							fromAngle2 = 180.0f;
						}
						float fromX = (float) (centerX + xCircleRadius * Math.cos(Math.toRadians(fromAngle)));
						float fromY = (float) (centerY + yCircleRadius * Math.sin(Math.toRadians(fromAngle)));
						float toX = (float) (centerX + xCircleRadius * Math.cos(Math.toRadians(fromAngle2)));
						float toY = (float) (centerY + yCircleRadius * Math.sin(Math.toRadians(fromAngle2)));
						Path path = new Path();
						path.moveTo(fromX, fromY);
						path.lineTo(fromX, fromY - delta);
						path.lineTo(toX, toY - delta);
						path.lineTo(toX, toY);
						path.lineTo(fromX, fromY);
						c.drawPath(path, p);
					}

					fromAngle += v;
				}

				// Third pass: the top face in full colors on the upper ellipse, covering the
				// insides of the lower layers.
				fromAngle = 0;
				for (int i = 0; i < this.values.size(); i++) {
					p.setStrokeWidth(1.0f);
					p.setStyle(Paint.Style.FILL);
					p.setColor(Color.parseColor(this.colors.get(i)));
					float v = this.values.get(i) * 360.0f / total;
					c.drawArc(rect, fromAngle, v, true, p);
					fromAngle += v;
				}

				// For the selected slice, a line runs from halfway between the top face's center
				// and its edge, along the slice's middle angle, to the bottom-left of its legend
				// row. A second line underlines the row. Its length is the line height plus text
				// measured with "10" in place of the real numbers.
				if (this.selectedIndex >= 0) {
					fromAngle = 0;
					for (int i = 0; i < this.values.size(); i++) {
						float v = this.values.get(i) * 360.0f / total;
						float boxX = getWidth() / 2 + 10.0f * density;
						float boxY = boxYFrom + i * ((height + 5.0f * density));
						if (i == this.selectedIndex) {
							p.setColor(Color.WHITE);
							c.drawLine(
									(float) ((rect.left + rect.right) / (float) 2 + (rect.left + rect.right) / 4.0f
											* Math.cos(Math.toRadians(fromAngle + v / 2.0f))),
									(float) ((rect.top + rect.bottom) / (float) 2 + (rect.top + rect.bottom) / 4.0f
											* Math.sin(Math.toRadians(fromAngle + v / 2.0f))), boxX, boxY + height, p);
							c.drawLine(boxX, boxY + height, boxX + height
									+ p.measureText(this.names.get(i) + (this.showValues ? "10" : "") + "(10)%"), boxY
									+ height, p);
						}
						fromAngle += v;
					}
				}
			}

			canvas.drawBitmap(this.cache, 0, 0, p);
		}
	}
}
