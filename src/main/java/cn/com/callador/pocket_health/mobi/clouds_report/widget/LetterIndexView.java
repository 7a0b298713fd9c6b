/*
 * Draws the letters A to Z in a vertical column and turns a tap on it into a letter index. The
 * colours come from two styled attributes, with black and red as defaults. A tap marks the letter,
 * redraws the view and reports the new index to the IndexListener; drawing, measuring and
 * hit-testing all use the same 16dp text size, so the rows line up.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.callador.pocket_health.attrs.ResourceIds;

/**
 * 字母表索引视图
 *
 */
public class LetterIndexView extends View implements View.OnTouchListener {

	private IndexListener listener;
	/**
	 * Starts at -1 so no letter is highlighted and the first tap on any letter counts as a change.
	 */
	private int selectedIndex = -1;// 高亮字母的索引
	private float downY;
	private int normalColor;
	private int selectedColor;

	public LetterIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context
		        .obtainStyledAttributes(attrs, ResourceIds.letterIndexViewAttrs);
		// Index 0 and 1 are positions in ResourceIds.letterIndexViewAttrs; a missing attribute
		// yields -1 and falls back to the default colour.
		normalColor = a.getResourceId(0, -1);
		if (normalColor == -1) {
			normalColor = Color.BLACK;
		}
		else {
			normalColor = getResources().getColor(normalColor);
		}
		selectedColor = a.getResourceId(1, -1);
		if (selectedColor == -1) {
			selectedColor = Color.RED;
		}
		else {
			selectedColor = getResources().getColor(selectedColor);
		}
		a.recycle();

		this.setOnTouchListener(this);
	}

	public void setIndexListener(IndexListener indexListener) {
		this.listener = indexListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		// 16 is scaled by density, so on a density-2 screen the text is 32px tall.
		paint.setTextSize(16 * this.getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		// Row height is the full font span from top to bottom, and onMeasure and onTouch use the
		// same figure.
		float fontHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;

		for (int i = 0; i < 26; i++) {
			if (i == selectedIndex) {
				paint.setColor(selectedColor);
			}
			else {
				paint.setColor(normalColor);
			}
			String letter = "" + (char) ('A' + i);
			// Letter i's baseline sits at (i + 1) row heights, centred horizontally; with 20px
			// rows, "C" is drawn at y = 60.
			canvas.drawText(letter, this.getWidth() / 2, (i + 1) * fontHeight, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Paint paint = new Paint();
		paint.setTextSize(16 * this.getResources().getDisplayMetrics().density);
		float letterWidth = paint.measureText("A");
		float fontHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;

		// The measure specs are ignored: width is one letter plus 16dp and height is 26 rows plus
		// 8dp, whatever the parent offers.
		super.setMeasuredDimension(
		        (int) (letterWidth + 16 * this
		                .getResources().getDisplayMetrics().density),
		        (int) (26 * fontHeight + 8 * this.getResources().getDisplayMetrics().density));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only the text size is needed here, to get the same row height as drawing.
		Paint paint = new Paint();
		paint.setTextSize(16 * this.getResources().getDisplayMetrics().density);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only a tap whose up point is within 10px of its down point selects; the row is y
			// divided by font height, capped at the last letter. Every event is consumed.
			if (Math.abs(event.getY() - downY) > 10) {// 滑动事件不处理
				return true;
			}
			float fontHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
			// With 20px rows, an up at y = 57 gives 2 ("C"); y = 600 gives 30, capped to 25 ("Z");
			// the cast truncates toward zero, so a small negative y gives 0.
			int letterIndex = Math.min((int) (event.getY() / fontHeight), 25);
			// Tapping the already highlighted letter neither redraws nor notifies.
			if (letterIndex != this.selectedIndex) {
				selectedIndex = letterIndex;
				this.postInvalidate();
				if (this.listener != null) {
					this.listener.onIndexChanged(letterIndex);
				}
			}
		}
		return true;
	}
}
