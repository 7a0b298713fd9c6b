/*
 * Result bar for the color vision test. onDraw paints two labelled color bands side by side and
 * places a marker over one of them, chosen by mode. onMeasure sizes the view to the full screen
 * width and to a height that fits the bar and the marker.
 */
package cn.com.callador.pocket_health.mobi.color_vision.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.widget.BaseBarView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class ColorVisionBar extends BaseBarView 
{

	public ColorVisionBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public final void setMode(int mode) 
	{
		this.mode = mode;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		float barHeight = 36 * getResources().getDisplayMetrics().density;
		float textHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
		String labels[] = getResources().getStringArray(R.array.color_vision_result);
		int scrWidth = getResources().getDisplayMetrics().widthPixels;
		// The first band starts at 5% of the screen width and spans 50%. The second starts at 55%
		// and spans 40%. Both sit just below the right marker's height and are 36dp + 2px tall.
		ChartUtils.drawBar(canvas,
				getContext(),
				paint,
				0.05F * (float)scrWidth,
				rightMarker.getHeight(),
				0.5F * (float)scrWidth,
				(int)(barHeight + 2),
				0.0F,
				2.0F,
				String.valueOf(getResources().getColor(R.color.good_color)),
				labels[0]);
		ChartUtils.drawBar(canvas, 
						getContext(), 
						paint, 
						0.55F * (float)scrWidth,
						rightMarker.getHeight(),
						0.4F * (float)scrWidth,
						(int)(barHeight + 2),
						1.0F,
						2.0F,
						String.valueOf(getResources().getColor(R.color.level_3_color)),
						labels[1]);
		// Mode 0, the default, puts the left marker at 30% of the screen width. Any other mode
		// puts the right marker with its right edge at 75%.
		if(mode == 0)
			canvas.drawBitmap(leftMarker, (0.5F*0.6F)*scrWidth, textHeight/4, paint);
		else
			canvas.drawBitmap(rightMarker, 0.75F*(float)scrWidth - (float)rightMarker.getWidth(), textHeight/4, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		float f = 36 * getResources().getDisplayMetrics().density;
		int i = rightMarker.getHeight();
		// The height is 36dp of bar, plus the right marker's height, plus 10dp. For example, at
		// density 2 with a 40px marker, that is 72 + 40 + 20 = 132px. The incoming measure specs
		// are ignored.
		int j = (int)((f + i) + 10 * getResources().getDisplayMetrics().density);
		super.setMeasuredDimension(getResources().getDisplayMetrics().widthPixels, j);
	}
	
	private int mode;
}
