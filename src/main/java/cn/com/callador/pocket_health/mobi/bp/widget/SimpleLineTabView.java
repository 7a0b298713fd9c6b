/*
 * Draws a row of tab titles across the view, giving each tab a share of the width from tabWeights,
 * and handles taps to change the selected tab. The selected title takes the focus color, and its
 * underline has a notch rising to the title's center. The other titles use a color set through
 * setTab, or white. Separator lines are drawn between tabs. setTabTitles or setTabTitlesAndWeights
 * must run before setTab and before the first draw or tap, because those read tabTitles and
 * tabWeights. A tap that changes the selection notifies the SelectionListener and triggers a
 * redraw.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SimpleLineTabView extends View implements android.view.View.OnTouchListener{

	private int selectedIndex;
	private String[] tabTitles;
	private SelectionListener selectListener;
	private int[] tabColors;
	private float[] tabWeights;
	protected static float defaultTabWeight = 0.05f;

	public SimpleLineTabView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		selectedIndex = 0;
		setOnTouchListener(this);
	}

	/**
	 * Only the highlight changes and the view is redrawn; unlike a tap, the listener is not
	 * called.
	 */
	public final void setSelectedIndex(final int index) {
		final int old = selectedIndex;
		selectedIndex = index;
		postInvalidate();
	}

	/**
	 * tabTitles must already be set; tabColors is created on first use with one slot per title,
	 * and slots left at 0 draw white.
	 */
	public final void setTab(final int index, final String text, final int color) {
		tabTitles[index] = text;
		if (tabColors == null) {
			tabColors = new int[tabTitles.length];
		}
		tabColors[index] = color;
		postInvalidate();
	}

	public final void setSelectListener(final SelectionListener selectListener) {
		this.selectListener = selectListener;
	}

	/**
	 * Every tab gets an equal share, for example 0.25 each for four titles.
	 */
	public final void setTabTitles(final String[] tabTitles) {
		final float[] tabWeights = new float[tabTitles.length];
		for (int i = 0; i < tabWeights.length; ++i) {
			tabWeights[i] = 1.0f / tabWeights.length;
		}
		setTabTitlesAndWeights(tabTitles, tabWeights);
	}

	/**
	 * Each weight is the fraction of the width one tab takes, laid out left to right. The array
	 * needs at least as many entries as there are titles, because onDraw reads one weight per
	 * title.
	 */
	public final void setTabTitlesAndWeights(final String[] tabTitles, final float[] tabWeights) {
		this.tabTitles = tabTitles;
		this.tabWeights = tabWeights;
	}

	public final String[] getTabTitles() {
		return tabTitles;
	}

	public final SelectionListener getSelectListener() {
		return selectListener;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		if (tabTitles != null && tabTitles.length != 0) {
			final Paint paint = new Paint();
			paint.setAntiAlias(true);

			final DisplayMetrics dm = getResources().getDisplayMetrics();
			paint.setTextSize((dm.density * 16));
			// r is the top padding; the titles sit at y = textHeight + r, and the underline sits 8
			// dp below that.
			final float r = dm.density * 3;
			final float textHeight = paint.getFontMetrics().bottom
					- paint.getFontMetrics().top;

			float offset = 0;
			for (int i = 0; i < tabTitles.length; ++i) {
				if (i == selectedIndex) {
					paint.setColor(getResources().getColor(
							R.color.simple_line_tab_focus_color));
				} else {
					// A stored color is used when it is non-zero. 0, which means unset, draws
					// white.
					if (tabColors != null && tabColors[i] != 0) {
						paint.setColor(tabColors[i]);
					} else {
						paint.setColor(-1);
					}
				}
				paint.setTextAlign(Paint.Align.CENTER);
				// p and q are the tab's left and right edges in pixels; with a width of 400 and
				// weights of 0.25, the second tab spans 100..200 and its title is centered at 150.
				final float p = offset * getWidth();
				final float q = (offset + tabWeights[i]) * getWidth();
				ChartUtils.drawAlignedText(canvas, paint, tabTitles[i],(p + q) / 2f,textHeight + r, 3);
				paint.setColor(getResources().getColor(R.color.simple_line_tab_line_color));
				paint.setStrokeWidth(1.5f * dm.density);

				if(i == selectedIndex) {
					// Underline with a small notch pointing at the selected title
					float l = i==0?8 * dm.density:p;
					// The selected tab's underline is drawn as four segments: flat, rising 8 dp to
					// the title's center, falling again, then flat to the tab's right edge.
					canvas.drawLine(l, 8 * dm.density + textHeight + r, (p + q) / 2f - 8 * dm.density, 8 * dm.density + textHeight + r, paint);
					canvas.drawLine((p + q) / 2f - 8 * dm.density, 8 * dm.density + textHeight + r, (p + q) / 2f, textHeight + r, paint);
					canvas.drawLine((p + q) / 2f, textHeight + r, (p + q) / 2f + 8 * dm.density, 8 * dm.density + textHeight + r, paint);
					float le = i==tabTitles.length-1?q - 8 * dm.density:q;
					canvas.drawLine((p + q) / 2f + 8 * dm.density, 8 * dm.density + textHeight + r, le, 8 * dm.density + textHeight + r, paint);
				}else {
					float l = i==0?8 * dm.density:p;
					float le = i==tabTitles.length-1?q - 8 * dm.density:q;
					canvas.drawLine(l, 8 * dm.density + textHeight + r,le, 8 * dm.density
							+ textHeight + r, paint);
				}

				// Every tab after the first gets a 1 px gray line and a 1 px white line at its
				// left edge, running from r down to the underline.
				if(i > 0){
					float preX = p;
					paint.setColor(Color.parseColor("#808080"));
					paint.setStrokeWidth(1f);
					canvas.drawLine(preX, r, preX, 8 * dm.density + textHeight + r, paint);
					paint.setColor(Color.parseColor("#ffffff"));
					paint.setStrokeWidth(1f);
					canvas.drawLine(preX + 1, r, preX + 1, 8 * dm.density + textHeight + r, paint);
				}
				offset = offset + tabWeights[i];
			}
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		final Paint paint = new Paint();
		final DisplayMetrics dm = this.getResources().getDisplayMetrics();
		paint.setTextSize(16.0f * dm.density);
		final float textHeight = paint.getFontMetrics().bottom
				- paint.getFontMetrics().top;
		// The measure specs are ignored: the view is always as wide as the screen and as tall as
		// the text plus 15 dp, which is 30 px at density 2.
		this.setMeasuredDimension(dm.widthPixels,
				(int) (textHeight + (15.0f * dm.density)));
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				if (tabTitles != null && tabTitles.length != 0) {

					final DisplayMetrics dm = this.getResources()
							.getDisplayMetrics();
					int clickIndex = 0;
					float start = 0.0f;

					// Tabs are hit-tested against the screen width, not the view's width, so this
					// matches the drawing only when the view spans the screen, as onMeasure makes
					// it do. With a 1080 px screen and two 0.5 weights, x = 600 selects tab 1; an
					// x matching no tab leaves index 0.
					for (int i = 0; i < tabWeights.length; ++i) {

						if (event.getX() > dm.widthPixels * start
								&& event.getX() <= dm.widthPixels * (tabWeights[i] + start)) {
							clickIndex = i;
							break;
						}
						start = start + tabWeights[i];
					}

					final int oldIndex = selectedIndex;
					// Tapping the tab that is already selected reports onItemSelected only and
					// returns false, with no redraw.
					if (oldIndex == clickIndex) {

						if (selectListener != null) {
							selectListener.onItemSelected(clickIndex);
						}
						return false;
					}
					// On a change, onItemSelected(new) is followed by onRangeSelected(new, old),
					// and then the view is redrawn.
					selectedIndex = clickIndex;
					if (selectListener != null) {
						selectListener.onItemSelected(clickIndex);
						selectListener.onRangeSelected(clickIndex, oldIndex);
					}
					postInvalidate();
					return true;
				}

				return false;
		}

		// Returning true for ACTION_DOWN and ACTION_MOVE keeps the gesture coming to this
		// listener, so the ACTION_UP case above is reached.
		return true;
	}

}
