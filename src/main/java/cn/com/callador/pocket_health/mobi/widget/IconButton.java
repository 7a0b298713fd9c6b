/*
 * Renders the button label as HTML on every draw: an inline image tag, two non-breaking spaces,
 * then the text. The image source "icon" is resolved by IconImageGetter. The label set by setLabel
 * is used when non-empty. Otherwise the textRes string is used when positive. Attribute slots 0
 * and 1 give the icon and text resource ids, defaulting to 0.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.Button;

import cn.com.callador.pocket_health.attrs.ResourceIds;

public class IconButton extends Button {
	private String text;
	private int textRes;
	int iconRes;

	public IconButton(Context context) {
		super(context);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.iconButtonAttrs);
		this.iconRes = a.getResourceId(0, 0);
		this.textRes = a.getResourceId(1, 0);
		a.recycle();
	}

	public final void setIconRes(int res) {
		this.iconRes = res;
	}

	public final void setLabel(String text) {
		this.text = text;
	}

	public final void setTextRes(int textRes) {
		this.textRes = textRes;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image tag is emitted only for a positive icon resource id. The spacing is added
		// either way.
		String iconContent = this.iconRes > 0 ? "<img src=\"icon\">" : "";
		String textContent = iconContent + "&nbsp;&nbsp;";
		if (this.text != null && this.text.length() > 0) {
			textContent += this.text;
		} else {
			if (this.textRes > 0) {
				textContent += this.getResources().getString(this.textRes);
			}
		}

		final IconImageGetter getter = new IconImageGetter(this);
		Spanned span = Html.fromHtml(textContent, getter, null);

		// setText runs before super.onDraw, so the draw paints the freshly built span.
		this.setText(span);
		super.onDraw(canvas);
	}
}
