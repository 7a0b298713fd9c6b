/*
 * Loads two marker bitmaps from drawable resources into protected fields for subclasses to draw:
 * rightMarker from at_here1 and leftMarker from at_here2. loadMarkers must run before a subclass
 * measures or draws, because CommonBarView reads rightMarker's size in both onMeasure and onDraw.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class BaseBarView extends View {
	protected Bitmap leftMarker;
	protected Bitmap rightMarker;

	public BaseBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Both copies use the same matrix. Its scale is newWidth divided by the source width, and
	 * newWidth is taken from that same width, so the scale works out to 1 and each copy keeps its
	 * source size.
	 */
	public final void loadMarkers() {
		Bitmap origin = ((BitmapDrawable) getResources().getDrawable(R.drawable.at_here1)).getBitmap();
		Matrix matrix = new Matrix();
		float newWidth = origin.getWidth();
		float scale = newWidth / origin.getWidth();
		matrix.setScale(scale, scale);
		this.rightMarker = Bitmap.createBitmap(origin, 0, 0, (int) origin.getWidth(), (int) origin.getHeight(), matrix,
				false);

		origin = ((BitmapDrawable) getResources().getDrawable(R.drawable.at_here2)).getBitmap();
		this.leftMarker = Bitmap.createBitmap(origin, 0, 0, (int) origin.getWidth(), (int) origin.getHeight(), matrix,
				false);
	}
}
