/*
 * Sets the view's bitmap at construction time to an asset loaded by BitmapLoader.loadAsset, using
 * the path read from attribute slot 0 of imageViewExAttrs.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.com.callador.pocket_health.attrs.ResourceIds;
import cn.com.callador.pocket_health.mobi.util.BitmapLoader;

public class ImageViewEx extends ImageView {
	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.imageViewExAttrs);
		this.setImageBitmap(BitmapLoader.loadAsset(context, a.getString(0)));
		a.recycle();
	}
}
