/*
 * Custom view that draws a battery gauge: a fill bar sized by the level, a scaled backdrop with an
 * overlay below it, and the level as centred percentage text. All sizes are laid out for display
 * density 1.5 and multiplied by density/1.5. The constructor's matrix, onDraw's rectangles and
 * onMeasure all use that same factor. setLevel only stores the value and does not invalidate the
 * view.
 */
package cn.com.callador.pocket_health.mobi.system.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class BatteryInfoView extends View {
	private Bitmap background = null;
	private Bitmap overlay = null;
	private Bitmap lowLevelBitmap = null;
	private Bitmap midLevelBitmap = null;
	private Bitmap highLevelBitmap = null;
	/**
	 * Scales any image to 286x108 units. For example, at density 3.0 the factor is 2, so the image
	 * becomes 572x216 pixels whatever its native size.
	 */
	private Matrix scaleMatrix;
	private int level;

	public BatteryInfoView(Context context, AttributeSet attributes) {
		super(context, attributes);
		Bitmap background = ((BitmapDrawable)getResources().getDrawable(R.drawable.battery_bg1)).getBitmap();
		this.scaleMatrix = new Matrix();
		this.scaleMatrix.setScale(286.0f * (getResources().getDisplayMetrics().density / 1.5f) / (float)background.getWidth(), 108.0f * (getResources().getDisplayMetrics().density / 1.5f) / (float)background.getHeight());
		this.background = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), this.scaleMatrix, false);
		Bitmap overlay = ((BitmapDrawable)getResources().getDrawable(R.drawable.battery_bg2)).getBitmap();
		this.overlay = Bitmap.createBitmap(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), this.scaleMatrix, false);
		this.lowLevelBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.battery_level_20)).getBitmap();
		this.midLevelBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.battery_level_30)).getBitmap();
		this.highLevelBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.battery_level_80)).getBitmap();
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap levelBitmap = null;
		// Levels below 10 use the low image, 10 to 19 the mid image, and 20 or more the high
		// image; the chosen image is rescaled on every draw.
		if (this.level < 10) {
			levelBitmap = Bitmap.createBitmap(this.lowLevelBitmap, 0, 0, this.lowLevelBitmap.getWidth(), this.lowLevelBitmap.getHeight(), this.scaleMatrix, false);
		} else if (this.level < 20) {
			levelBitmap = Bitmap.createBitmap(this.midLevelBitmap, 0, 0, this.midLevelBitmap.getWidth(), this.midLevelBitmap.getHeight(), this.scaleMatrix, false);
		} else {
			levelBitmap = Bitmap.createBitmap(this.highLevelBitmap, 0, 0, this.highLevelBitmap.getWidth(), this.highLevelBitmap.getHeight(), this.scaleMatrix, false);
		}
		float scale = (float)getResources().getDisplayMetrics().density / 1.5f;
		// The bar is built from three slices of the level image. Source x 0..9 units fills target
		// x 5..14. The 2-unit strip at 15..17 is stretched across paddingX. The last 15 units form
		// the right cap. Zero or negative levels draw no bar.
		if (this.level > 0) {
			canvas.drawBitmap(levelBitmap, new Rect(0, 0, (int)(scale * 9.0f), levelBitmap.getHeight()), new Rect((int)(5.0f * scale), (int)(2.0f * scale), (int)(scale * 14.0f), (int)(2.0f * scale) + levelBitmap.getHeight()), paint);
			// For example, at scale 1 and level 40, paddingX is 255*0.4 = 102, so the right cap
			// spans x 116 to 131.
			int paddingX = (int)(scale * 255.0f * ((float)this.level / 100.0f));
			canvas.drawBitmap(levelBitmap, new Rect((int)(scale * 15.0f), 0, (int)(scale * 17.0f), levelBitmap.getHeight()), new Rect((int)(scale * 14.0f), (int)(2.0f * scale), paddingX + (int)(scale * 14.0f), (int)(2.0f * scale) + levelBitmap.getHeight()), paint);
			canvas.drawBitmap(levelBitmap, new Rect(levelBitmap.getWidth() - (int)(scale * 15.0f), 0, levelBitmap.getWidth(), levelBitmap.getHeight()), new Rect((int)(scale * 14.0f) + paddingX, (int)(2.0f * scale), paddingX + (int)(scale * 29.0f), (int)(2.0f * scale) + levelBitmap.getHeight()), paint);
		}
		// Drawn after the bar, so the backdrop is painted over it; the overlay sits directly below
		// the backdrop.
		canvas.drawBitmap(this.background, 0.0f, 0.0f, paint);
		canvas.drawBitmap(this.overlay, 0.0f, this.background.getHeight(), paint);
		paint.setTextSize(scale * 48.0f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);
		// The text is anchored at the centre of the backdrop, not of the whole view.
		ChartUtils.drawAlignedText(canvas, paint, String.valueOf(this.level) + "%", this.background.getWidth() / 2, this.background.getHeight() / 2, 2);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always reports 290x128 units, for example 580x256
		// pixels at density 3.0.
		super.setMeasuredDimension((int)(290.0f * ((float)getResources().getDisplayMetrics().density / 1.5f)), (int)(128.0f * ((float)getResources().getDisplayMetrics().density / 1.5f)));
	}
}
