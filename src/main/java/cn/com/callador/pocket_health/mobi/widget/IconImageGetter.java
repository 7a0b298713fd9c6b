/*
 * Ignores the image source name and always returns button.iconRes, scaled to the text height.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * 把按钮文字中的"icon"图片解析为按钮的图标资源，高度与文字一致
 */
final class IconImageGetter implements Html.ImageGetter {
	final IconButton button;

	IconImageGetter(IconButton button) {
		this.button = button;
	}

	@Override
	public final Drawable getDrawable(String source) {
		Drawable drawable = button.getResources().getDrawable(button.iconRes);
		int height = (int) button.getTextSize();
		// The width keeps the aspect ratio, so a 48x24 icon at 30 px text becomes 60x30; a
		// drawable with no intrinsic height becomes a square.
		int width = drawable.getIntrinsicHeight() > 0
				? drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight() : height;
		drawable.setBounds(0, 0, width, height);
		return drawable;
	}
}
