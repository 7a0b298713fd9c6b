/*
 * A scrollable text grid that draws a header row and alternating striped data rows into an
 * offscreen bitmap, then copies that bitmap onto the view's canvas. Callers fill it through
 * addHeader, which fixes the column count, and setCell, which grows the row count. onMeasure and
 * onDraw both size columns with measureColumn, so measured and drawn widths agree. Rows share one
 * height: twice the padding plus the font height at 16 times the display density.
 */
package cn.com.callador.pocket_health.mobi.sports.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportsGridView extends View {
	/**
	 * When false, onDraw rebuilds the bitmap even if one exists.
	 */
	private boolean cacheValid;
	/**
	 * One past the highest row index passed to setCell.
	 */
	private int rowCount = 0;
	private Bitmap cacheBitmap = null;

	/**
	 * Header strings, one per column; their count bounds which columns are drawn.
	 */
	private List headers = new ArrayList();
	// cell key is row * 1000 + column
	private Map cells = new HashMap();
	/**
	 * Optional per-cell colour override using the same keys as cells; absent keys fall back to the
	 * text colour resource.
	 */
	private Map cellColors = new HashMap();

	public SportsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SportsGridView(Context context) {
		super(context);
	}

	/**
	 * Tiles the bitmap left to right from x 0 and top to bottom from y, cropping only the last
	 * vertical tile. For example, with tile height 10 and height 25, tiles start at 0 and 10, and
	 * the one at 20 is cut to 10 - (30 - 25) = 5 pixels.
	 */
	private void drawTiledBackground(Canvas canvas, int bgDrawableID, float y, float width, float height, Paint paint) {
		BitmapDrawable bmpDraw = (BitmapDrawable) getResources().getDrawable(bgDrawableID);
		Bitmap bmp = bmpDraw.getBitmap();
		for (int i = 0; i < width; i += bmp.getWidth()) {
			for (int j = 0; j < height; j += bmp.getHeight()) {
				if ((bmp.getHeight() + j) <= height) {
					canvas.drawBitmap(bmp, 0 + i, y + j, paint);
				} else {
					Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight() - (int) (bmp.getHeight() + j - height));
					Rect dst = new Rect(0 + i, (int) y + j, 0 + i + src.right, (int) y + j + src.bottom);
					canvas.drawBitmap(bmp, src, dst, paint);
				}
			}
		}
	}

	/**
	 * Width of a column is its widest text (header or any filled cell) plus padding of 5 * density
	 * on each side; at density 2 a 60 px header with no wider cell gives 80.
	 */
	private float measureColumn(int col) {
		Paint p = new Paint();
		p.setAntiAlias(true);

		float scale = getResources().getDisplayMetrics().density;
		p.setTextSize(16 * scale);

		float cellWidth = 5 * scale;

		float width = p.measureText((String) headers.get(col));
		for (int i = 0; i < rowCount; i++) {
			String text = (String) cells.get(i * 1000 + col);
			if (text != null && text.length() > 0) {
				width = Math.max(width, p.measureText(text));
			}
		}
		width = 2 * cellWidth + width;
		return width;
	}

	public final void addHeader(int textID) {
		this.headers.add(getResources().getString(textID));
	}

	public final void setCell(int row, int col, String text) {
		// Keys stay distinct only while col is under 1000.
		this.cells.put(row * 1000 + col, text);
		// Rows never shrink, so gaps left by skipped rows still take space.
		this.rowCount = Math.max(this.rowCount, row + 1);
	}

	@Override
	public void onDraw(Canvas canvas) {
		synchronized (this) {
			Paint p = new Paint();
			p.setAntiAlias(true);

			if (cacheBitmap == null || !cacheValid) {
				cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas cacheCanvas = new Canvas(cacheBitmap);

				float scale = getResources().getDisplayMetrics().density;

				p.setTextSize(16 * scale);

				float height = p.getFontMetrics().bottom - p.getFontMetrics().top;
				float h1 = p.measureText("A");

				float cellHeight = 5 * scale;
				float cellWidth = 5 * scale;

				float cellX = 0;
				float cellY = 0;

				float[] widths = new float[headers.size()];

				float maxX = 0;

				for (int i = 0; i < widths.length; i++) {
					widths[i] = measureColumn(i);
					maxX = maxX + widths[i];
				}

				// Leftover width is shared equally by all columns: a 480 px view with columns
				// totalling 400 and padding 10 gives 70 spare, or 35 each for two columns.
				float additionalWidth = 0;
				if (maxX + cellWidth < getWidth()) {
					additionalWidth = getWidth() - (maxX + cellWidth);
				}

				drawTiledBackground(cacheCanvas, R.drawable.grid_header_bg_dot, cellY, maxX + additionalWidth, cellHeight
						+ height + cellHeight, p);

				for (int i = 0; i < widths.length; i++) {
					p.setColor(getResources().getColor(R.color.text_color));
					ChartUtils.drawAlignedText(cacheCanvas, p, (String) headers.get(i), cellX + cellWidth, cellY + height
							+ cellHeight, 3);
					cellX = cellX + widths[i] + additionalWidth / widths.length;
				}
				for (int i = 0; i < rowCount; i++) {
					cellX = 0;
					// Data row i sits one row below the header, so it starts at (i + 1) times the
					// row height.
					cellY = (i + 1) * (cellHeight + height + cellHeight);

					drawTiledBackground(cacheCanvas, i % 2 == 0 ? R.drawable.pregnancy_grid_bg_row1
							: R.drawable.pregnancy_grid_bg_row0, cellY, maxX + additionalWidth, cellHeight + height
							+ cellHeight, p);

					for (int j = 0; j < headers.size(); j++) {

						String text = (String) cells.get(i * 1000 + j);
						if (text != null && text.length() > 0) {
							Integer color = (Integer) cellColors.get(i * 1000 + j);
							if (color == null) {
								p.setColor(getResources().getColor(R.color.text_color));
							} else {
								p.setColor(color.intValue());
							}
							ChartUtils.drawAlignedText(cacheCanvas, p, text, cellX + cellWidth, cellY + height + cellHeight,
									3);
						}
						// Advances even past empty cells so later columns stay aligned with their
						// headers.
						cellX = cellX + widths[j] + additionalWidth / widths.length;
					}
				}
			}
			canvas.drawBitmap(cacheBitmap, 0, 0, p);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float scale = getResources().getDisplayMetrics().density;
		float cellHeight = 5 * scale;
		// Assumes the parent is a View.
		int parentWidth = ((View) getParent()).getWidth();

		// A parent not yet laid out reports 0, so the width falls back to the summed column
		// widths, but never less than the screen width.
		if (parentWidth == 0) {
			for (int i = 0; i < headers.size(); i++) {
				parentWidth = (int) (parentWidth + measureColumn(i));
			}
			if (parentWidth < getResources().getDisplayMetrics().widthPixels) {
				parentWidth = getResources().getDisplayMetrics().widthPixels;
			}
		}
		Paint p = new Paint();
		p.setTextSize(16 * getResources().getDisplayMetrics().density);
		// Height covers the header plus rowCount rows, plus one more padding at the bottom.
		float height = (cellHeight + (p.getFontMetrics().bottom - p.getFontMetrics().top) + cellHeight) * (rowCount + 1)
				+ cellHeight;

		Log.i("GRID", parentWidth + "," + height);
		setMeasuredDimension(parentWidth, (int) height);
	}
}
