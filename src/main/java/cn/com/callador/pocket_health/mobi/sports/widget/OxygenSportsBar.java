/*
 * Draws a horizontal exercise timeline. It starts with a green warm-up block, followed by one
 * block for each started ten minutes of totalMinutes, and each of those blocks is split into two
 * differently coloured parts. Minute labels sit under the bar and a pointer bitmap sits above the
 * current position. The chosen part gets a white outline and a note showing heart-rate bounds.
 * Callers set startMinute, intensity, totalMinutes and selectedIndex before a draw; selectedIndex
 * places the pointer and, through setSelectedIndex, the outline as well. A touch inside the bar
 * row moves only the outline and note, by rewriting selectedSegment and running, and then redraws.
 * All horizontal positions are fractions of the screen width in pixels, which is why onMeasure
 * claims that full width.
 */
package cn.com.callador.pocket_health.mobi.sports.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Calendar;

public class OxygenSportsBar extends View implements View.OnTouchListener {
	/**
	 * Block that gets the outline and note, where 0 is the warm-up block and -1 draws neither. It
	 * is paired with running: true marks the first part of the block and false the second part, or
	 * the whole block for warm-up.
	 */
	private int selectedSegment = -1;
	private boolean running;
	private Bitmap leftPointer;
	private Bitmap rightPointer;
	/**
	 * Only the value 1 raises the lower heart-rate bound from 60% to 70% of the reserve figure
	 * used in onDraw.
	 */
	private int intensity;
	private int totalMinutes;
	/**
	 * Minute printed under the first ten-minute block; each later block adds 10 to it.
	 */
	private int startMinute = 15;
	/**
	 * Pointer position: 0 is warm-up, an odd n is the first part of block (n+1)/2, and an even n
	 * above 0 is the second part of block n/2.
	 */
	private int selectedIndex;

	public OxygenSportsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		Bitmap sourceBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.at_here1)).getBitmap();
		Matrix matrix = new Matrix();
		// Dividing the width by itself gives a scale of 1, so both pointer bitmaps keep the source
		// size.
		float scale = sourceBitmap.getWidth();
		matrix.setScale(scale / sourceBitmap.getWidth(), scale
				/ sourceBitmap.getWidth());
		rightPointer = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap
				.getWidth(), sourceBitmap.getHeight(), matrix, false);
		sourceBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.at_here2)).getBitmap();
		leftPointer = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap
				.getWidth(), sourceBitmap.getHeight(), matrix, false);
	}

	public final void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	public final void setIntensity(int intensity) {
		this.intensity = intensity;
	}

	/**
	 * Keeps the outline in step with the pointer. For example, index 3 gives block 2 with running
	 * true (first part), index 4 gives block 2 second part, and 0 gives the whole warm-up block.
	 */
	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		if (this.selectedIndex == 0) {
			this.selectedSegment = 0;
			this.running = false;
		} else if (this.selectedIndex % 2 == 1) {
			this.selectedSegment = (this.selectedIndex + 1) / 2;
			this.running = true;
		} else {
			this.selectedSegment = this.selectedIndex / 2;
			this.running = false;
		}
	}

	/**
	 * None of these setters invalidates the view, so new values show only on the next draw.
	 */
	public final void setTotalMinutes(int totalMinutes) {
		this.totalMinutes = totalMinutes;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		// The height of one 18dp text line sets the bar thickness and the line spacing. onMeasure
		// and onTouch repeat this computation, so all three must stay identical.
		paint.setTextSize(18 * getResources().getDisplayMetrics().density);
		float stringHeight = paint.getFontMetrics().bottom
				- paint.getFontMetrics().top;
		paint.setAntiAlias(true);
		Rect rect = new Rect();

		// Draw the progress bar
		int width = getResources().getDisplayMetrics().widthPixels;
		// One block per started ten minutes plus warm-up. For example, 25 minutes gives (25-5)/10
		// = 2, then 3 for the remainder, then 4 with warm-up.
		int segments = (totalMinutes - (totalMinutes % 10)) / 10;
		if (totalMinutes % 10 != 0)
			segments++;
		segments++; //add warm-up
		// The blocks share 95% of the width, leaving 2.5% margins on both sides. With 4 blocks,
		// each is 0.2375 of the width.
		float segWidth = 0.95f / segments;
		float gap = 0.025f;
		// The bar sits directly below the pointer bitmap and is one text line tall.
		int barHeight = rightPointer.getHeight();
		int barBottom = barHeight + (int) stringHeight;
		float focusXPos = 0;

		//Draw The pointer
		if (selectedIndex == 0)
			focusXPos = 0 + gap + segWidth / 2;
		else if (selectedIndex % 2 == 1)
			focusXPos = 0 + gap + segWidth * ((selectedIndex + 1) / 2)
					+ segWidth * 0.33f / 2;
		else
			focusXPos = 0 + gap + segWidth * (selectedIndex / 2)
					+ segWidth * 0.665f;

		// Past the middle, the right-side pointer is used and shifted left by most of its width;
		// otherwise the other bitmap is shifted by a small fraction. This keeps the bitmap on
		// screen near either edge.
		if (focusXPos >= 0.5f) {
			canvas.drawBitmap(rightPointer, 
					focusXPos * width - 0.8842975f * rightPointer.getWidth(), 0, paint);
		} else {
			canvas.drawBitmap(leftPointer, focusXPos * width - 0.11570248f
					* rightPointer.getWidth(), 0, paint);
		}

		// Draw track info grid and bar
		rect.set((int) (gap * width), barHeight, (int) ((gap + segWidth) * width),
				barBottom);
		paint.setStyle(Paint.Style.FILL);

		int color = Color.parseColor("#34aa14");
		float ratio = 0.85f;
		int innerColor = ChartUtils.darkenHexColor("#34aa14", ratio);
		// Vertical gradient from the base colour to a copy darkened by ChartUtils with ratio 0.85,
		// and back again, across the rectangle from top to bottom.
		paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
				rect.bottom, new int[] { color, innerColor, color }, null,
				Shader.TileMode.REPEAT));
		canvas.drawRect(rect, paint);
		paint.setColor(Color.WHITE);
		paint.setShader(null);
		paint.setTextSize(
				14.400001f * getResources().getDisplayMetrics().density);
		ChartUtils.drawAlignedText(
				canvas,
				paint,
				"0" + getResources()
						.getString(R.string.lbl_minutes), rect.left, barBottom
						+ stringHeight, 3);

		int minute = 1;
		// Runs once per started ten minutes, where minute is the block index counted from 1. This
		// matches segments minus warm-up, and no blocks follow warm-up when totalMinutes is 0.
		for (int i = 0; i < totalMinutes; i += 10, minute++) {
			// Draw the first segment.
			color = Color.parseColor("#fde152");
			ratio = 0.85f;
			innerColor = ChartUtils.darkenHexColor("#fde152", ratio);
			// The shader is built from the previous rectangle before rect moves. The gradient is
			// vertical and every rectangle shares top barHeight and bottom barBottom, so the
			// result is the same.
			paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
					rect.bottom, new int[] { color, innerColor, color }, null,
					Shader.TileMode.REPEAT));

			// First part of block minute, from its left edge to 33% of its width.
			rect.set((int) ((gap + minute * segWidth) * width),
					barHeight, (int) ((gap + (minute + 0.33f)
							* segWidth) * width), barBottom);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rect, paint);

			// Draw the second segment.
			color = Color.parseColor("#ef878e");
			ratio = 0.85f;
			innerColor = ChartUtils.darkenHexColor("#ef878e", ratio);
			paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
					rect.bottom, new int[] { color, innerColor, color }, null,
					Shader.TileMode.REPEAT));

			// Second part, from 33% of the block to its right edge.
			rect.set((int) ((gap + (minute + 0.33f) * segWidth) * width),
					barHeight, (int) ((gap + (minute + 1.0f)
							* segWidth) * width), barBottom);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rect, paint);

			// Draw texts for time.
			paint.setColor(Color.WHITE);
			paint.setShader(null);
			paint.setTextSize(
					14.400001f * getResources().getDisplayMetrics().density);
			// The label sits at the left edge of the second part, because rect was last set there.
			// With startMinute 15, the blocks read 15, 25, 35.
			ChartUtils.drawAlignedText(
					canvas,
					paint,
					(startMinute + ((minute - 1) * 10))
							+ getResources().getString(R.string.lbl_minutes), rect.left, barBottom
							+ stringHeight, 3);
		}

		// Draw description
		if (this.selectedSegment != -1) {
			// For running, the outline runs from the block start to 33%. Otherwise it runs from
			// 33% to the end, except block 0, which is outlined from 0 to the full width.
			rect
					.set((int) ((gap + this.selectedSegment
							* segWidth + ((this.selectedSegment != 0) && !this.running ? 0.33f
							: 0)
							* segWidth)
							* width), barHeight, (int) ((gap
							+ this.selectedSegment * segWidth + (this.running ? 0.33f
							: 1)
							* segWidth)
							* width), barBottom);
			paint.setColor(Color.WHITE);
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(
					2 * getResources().getDisplayMetrics().density);
			canvas.drawRect(rect, paint);

			// Draw segment note.
			CheckRecord record = CheckDataHolder.getInstance().getReport();
			Calendar now = Calendar.getInstance();
			// Age is the difference of years plus one. For example, a difference of 39 gives 40,
			// and 220 - 40 = 180.
			int age = now.get(Calendar.YEAR)
					- record.getUser().getYearOfBirth() + 1;
			// Continuing the example, the maximum is 0.8 × 180 = 144. The minimum is 0.7 × 180 =
			// 126 when intensity is 1, otherwise 0.6 × 180 = 108.
			int maxValue = (int) (0.8f * (220 - age));
			int minValue = (this.intensity == 1 ? (int) (0.7f * (220 - age))
					: (int) (0.6f * (220 - age)));
			
			// Warm-up block, running part and second part each pick their own resource text.
			// ${MIN} and ${MAX} are then replaced with the bounds.
			String noteText = (selectedSegment == 0 ? getResources().getString(
					R.string.lbl_warm_up_remark) : running ? getResources().getString(
					R.string.lbl_sports_oxygen_check) : getResources().getString(
					R.string.lbl_sports_oxygen_running_remark));
			noteText = noteText.replace("${MIN}", 
					"" + minValue);
			noteText = noteText.replace("${MAX}", 
					"" + maxValue);

			paint.setTextSize(16.199999f * this.getResources().getDisplayMetrics().density);
			// The note goes two text lines below the bar, under the minute labels.
			ChartUtils.drawAlignedText(canvas,
					paint,
					noteText,
					gap * width, 
					barBottom	+ 2 * stringHeight, 
					3);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint paint = new Paint();
		paint.setTextSize(18 * getResources().getDisplayMetrics().density);
		float stringHeight = paint.getFontMetrics().bottom
				- paint.getFontMetrics().top;
		int width = getResources().getDisplayMetrics().widthPixels;
		// 3.2 text lines plus the pointer height gives room for the pointer, the one-line bar, the
		// labels and the note. The spec arguments are ignored.
		setMeasuredDimension(width, (int) ((1.6f + 1.6f) * stringHeight)
				+ rightPointer.getHeight());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Paint paint = new Paint();
			paint.setTextSize(18 * getResources().getDisplayMetrics().density);
			float stringHeight = paint.getFontMetrics().bottom
					- paint.getFontMetrics().top;
			int barHeight = rightPointer.getHeight();
			int width = getResources().getDisplayMetrics().widthPixels;
			float gap = 0.025f;
			// Only touches inside the bar row, between the pointer area and one text line below
			// it, change the selection.
			if ((event.getY() > barHeight)
					&& (event.getY() < (int) stringHeight + barHeight)) {
				// Same block count and width as onDraw, so touch hit areas line up with drawn
				// blocks only while both formulas match.
				int segments = (totalMinutes - (totalMinutes % 10)) / 10;
				if (totalMinutes % 10 != 0)
					segments++;
				segments++;
				float segWidth = 0.95f / segments;
				float x = event.getX();
				if ((x >= (0 + gap) * width)
						&& (x < (0 + gap + segWidth) * width)) {
					this.selectedSegment = 0;
					this.running = false;
					// postInvalidate schedules onDraw, which redraws the outline and note from the
					// new selectedSegment and running.
					this.postInvalidate();
				} else {
					// Each block after warm-up is split at a quarter of its width. The left
					// quarter selects the running part and the rest selects the second part. A
					// touch in a margin matches nothing and leaves the selection as it was.
					for (int i = 1; i < segments; i++) {
						if ((x >= (0 + gap + i * segWidth) * width)
								&& (x < (0 + gap + i * segWidth + segWidth
										* 0.25) * width)) {
							this.selectedSegment = i;
							this.running = true;
							this.postInvalidate();
							break;
						} else if ((x >= (0 + gap + i * segWidth + segWidth
								* 0.25) * width)
								&& (x < (0 + gap + (i + 1) * segWidth) * width)) {
							this.selectedSegment = i;
							this.running = false;
							this.postInvalidate();
							break;
						}
					}
				}
			}
		}
		// If you return false, the system will think that you didn't finish
		// processing the touch event
		// and therefore as not call ACTION_MOVE, ACTION_UP.
		return false;
	}
}
