/*
 * Resolves img sources from Html.fromHtml into drawables. A source may carry "?width=..&height=.."
 * in dp, and a known short name selects a bundled drawable. Any other source is loaded as an asset
 * path through BitmapLoader. Bounds come from the query sizes when given, otherwise from the
 * image's intrinsic size.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class HtmlImageGetter implements Html.ImageGetter {
	private final Context context;
	
	HtmlImageGetter(Context context) {
		this.context = context;
	}
	
	//获取图片资源
	@Override
	public final Drawable getDrawable(String source) {
		BitmapDrawable wrapper = null;
		int resourceId = 0;
		String src = source;
		int endIndex = src.indexOf("?");
		int width = 0;
		int height = 0;
		
		if(endIndex != -1) {
			src = src.substring(0, endIndex);
			String properties = source.substring(endIndex + 1);
			String[] pc = properties.split("&");
			
			for(int index = 0;index < pc.length;index ++) {
				if(pc[index].startsWith("width=")) {
					// Query sizes are in dp and scaled by screen density, so width=20 at density
					// 1.5 gives 30 pixels. A non-numeric value throws NumberFormatException out of
					// getDrawable.
					width = (int)((float)Integer.parseInt(pc[index].substring(6)) * context.getResources().getDisplayMetrics().density);
				}
				if(pc[index].startsWith("height=")) {
					height = (int)((float)Integer.parseInt(pc[index].substring(7)) * context.getResources().getDisplayMetrics().density);
				}
			}
		}
		
		if(src.equals("icon_btn_plus")) {
			resourceId = R.drawable.icon_btn_plus;
		}
		else if(src.equals("icon_btn_multi_select")) {
			resourceId = R.drawable.icon_btn_multi_select;
		}
		else if(src.equals("info")) {
			resourceId = R.drawable.info;
		}
		else if(src.equals("bp_info_icon")) {
			resourceId = R.drawable.info_icon_normal;
		}
		else if(src.equals("fld1")) {
			resourceId = R.drawable.fld1;
		}
		else if(src.equals("fld2")) {
			resourceId = R.drawable.fld2;
		}
		else if(src.equals("file")) {
			resourceId = R.drawable.file;
		}
		else if(src.equals("lamp")) {
			resourceId = R.drawable.tip_lamp;
		}
		else if(src.equals("js_alert_info")) {
			resourceId = R.drawable.js_alert_info;
		}
		else if(src.startsWith("assets://")) {
			src = src.substring(9);
		}
		if(resourceId > 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			wrapper = new BitmapDrawable(bitmap);
			// Without explicit sizes, bundled drawables get their intrinsic size times density
			// divided by 1.5. A 48-pixel intrinsic width at density 2 therefore gives 64.
			wrapper.setBounds(0, 0,
					width == 0 ? (int)(context.getResources().getDisplayMetrics().density * wrapper.getIntrinsicWidth() / 1.5f) : width,
					height == 0 ? (int)(context.getResources().getDisplayMetrics().density * wrapper.getIntrinsicHeight() / 1.5f) : height);
		}
		else {
			Bitmap bitmap = BitmapLoader.loadAsset(context, src);
			wrapper = new BitmapDrawable(bitmap);
			wrapper.setAntiAlias(true);
			// Asset images keep their intrinsic size unless the query overrides it.
			wrapper.setBounds(0, 0,
					width == 0 ? wrapper.getIntrinsicWidth() : width,
					height == 0 ? wrapper.getIntrinsicHeight() : height);
		}
		return wrapper;
	}
}
