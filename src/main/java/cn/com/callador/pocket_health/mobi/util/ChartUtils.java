/*
 * Helpers for chart drawing: color parsing and formatting, tiling a dot pattern under a background
 * image, and drawing one colored segment of a segmented bar with its value text centered inside.
 * drawBar picks a left, middle or right image for the segment's position and scales slices of it
 * onto the canvas. It then calls drawAlignedText in mode 2 to center the label.
 * createHtmlImageGetter hands out an HtmlImageGetter for callers of Html.fromHtml.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public final class ChartUtils {
	//按系数缩放颜色的各分量
	public static int darkenHexColor(String c, float factor) {
		if (c.startsWith("#")) {
			c = c.substring(1);
		}
		// Expects six hex digits after an optional '#'. For "#804020" with factor 0.5, the
		// components 128, 64 and 32 become 64, 32 and 16.
		int red = Integer.parseInt(c.substring(0, 2), 16);
		int green = Integer.parseInt(c.substring(2, 4), 16);
		int blue = Integer.parseInt(c.substring(4, 6), 16);
		return Color.rgb((int)(red * factor), (int)(green * factor), (int)(blue * factor));
	}
	
	//将背景图铺平显示处理
	public static Bitmap tileBackground(Context context, Bitmap sourceImage) {
		// The result has the source's size. Dots are tiled across it first and the source is drawn
		// over them, so only the source's transparent areas show the pattern. The dot bitmap is
		// recycled here, but the source is left to the caller.
		Bitmap bmpResult = Bitmap.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpResult);
		
		Bitmap bmpDot = BitmapFactory.decodeResource(context.getResources(), R.drawable.wave_form_bg_dot);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		//x,y方向上进行重复绘制
		for(int x=0; x<bmpResult.getWidth(); x+=bmpDot.getWidth()) {
			for(int y=0; y<bmpResult.getHeight(); y+=bmpDot.getHeight()) {
				canvas.drawBitmap(bmpDot, x, y, paint);
			}
		}
		
		//绘制原始背景图
		canvas.drawBitmap(sourceImage, 0, 0, paint);
		bmpDot.recycle();
		return bmpResult;
	}
	
	//创建Html中的使用图像资源的处理
	public static final Html.ImageGetter createHtmlImageGetter(final Context context) {
		return new HtmlImageGetter(context);
	}
	
	//将float类型转化为字符串
	public static String floatToString(float value) {
		// For example 3.0f becomes "3.0" and then "3", while 2.5f stays "2.5".
		return stripTrailingZero("" + value);
	}
	
	//将色彩值转化为16进制色彩字符串
	public static String colorToHex(int color) {
		// Alpha is dropped and each component is padded to two lowercase digits, so 0x0A0B0C gives
		// "#0a0b0c".
		String r = Integer.toString((color&0xff0000)>>16,16);
		String g = Integer.toString((color&0xff00)>>8,16);
		String b = Integer.toString((color&0xff),16);
		String hex = "#" + (r.length()==2?"":"0") + (r + (g.length()==2?"":"0") + g) + (b.length()==2?"":"0") + b;
		return hex;
	}
	
	//去掉结尾的0
	public static String stripTrailingZero(String value) {
		// Only a literal ".0" suffix is removed: "12.0" becomes "12", while "12.50" is unchanged.
		if(value.endsWith(".0")) {
			value = value.substring(0, value.length() - 2);
		}
		return value;
	}
	
	//绘制进度条的处理
	public static void drawBar(Canvas canvas, Context context, Paint paint, float left, float top, float width, float height, float index, float total, String color, String showValue) {
		//确定进度条图片
		int bitmapId = 0;
		// By Java precedence each test reads (starts with '#' and parses to the resource color) or
		// (equals that color's int written in decimal), so both forms are accepted. A color
		// matching none of the three tests falls to the red set. A single-segment bar (total 1)
		// takes the left image, because index 0 is tested first.
		if (color.startsWith("#") && Color.parseColor(color)==context.getResources().getColor(R.color.good_color) || color.equals(""+context.getResources().getColor(R.color.good_color))) {
			if(index == 0) {
				bitmapId = R.drawable.bar_green_left;
			}
			else if(index == total - 1) {
				bitmapId = R.drawable.bar_green_right;
			}
			else {
				bitmapId = R.drawable.bar_green_middle;
			}
		}
		else if (color.startsWith("#") && Color.parseColor(color)==context.getResources().getColor(R.color.level_1_color) || color.equals(""+context.getResources().getColor(R.color.level_1_color))) {
			if(index == 0) {
				bitmapId = R.drawable.bar_orange_left;
			}
			else if(index == total - 1) {
				bitmapId = R.drawable.bar_orange_right;
			}
			else {
				bitmapId = R.drawable.bar_orange_middle;
			}
		}
		else if (color.startsWith("#") && Color.parseColor(color)==context.getResources().getColor(R.color.level_2_color) || color.equals(""+context.getResources().getColor(R.color.level_2_color))) {
			if(index == 0) {
				bitmapId = R.drawable.bar_light_red_left;
			}
			else if(index == total - 1) {
				bitmapId = R.drawable.bar_light_red_right;
			}
			else {
				bitmapId = R.drawable.bar_light_red_middle;
			}
		}
		else {
			if(index == 0) {
				bitmapId = R.drawable.bar_red_left;
			}
			else if(index == total - 1) {
				bitmapId = R.drawable.bar_red_right;
			}
			else {
				bitmapId = R.drawable.bar_red_middle;
			}
		}
		
		if(bitmapId != 0) {
			
			Drawable drawable = context.getResources().getDrawable(bitmapId);
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			//端部图片所占宽度比例
			float leftEndRate = 0.21186441f;
			float leftEndWidth = bitmap.getWidth() * leftEndRate;
			if(index == 0) {
				
				Matrix m = new Matrix();  
		        // The cap is scaled by the same factor on both axes, so it keeps its shape at the
		        // bar's height.
		        float sx = (float)height /(float)bitmap.getHeight();  
		        float sy = (float)height /(float)bitmap.getHeight();
		        m.setScale(sx, sy);  
		        Bitmap endBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)leftEndWidth, bitmap.getHeight(), m, false);
		        canvas.drawBitmap(endBitmap, left, top, paint);
				    
				// A 10-pixel slice just after the cap is stretched across the remaining width.
				// With width 100 and a scaled cap 20 pixels wide, sx is 8 and the slice covers 80
				// pixels.
				sx = (float)(width - endBitmap.getWidth()) / 10f;
				sy = (float)height /(float)bitmap.getHeight();  
				m.setScale(sx, sy);  
				Bitmap middleBitmap = Bitmap.createBitmap(bitmap, (int)leftEndWidth, 0, 10, bitmap.getHeight(), m, false);
				canvas.drawBitmap(middleBitmap, left + endBitmap.getWidth(), top, paint);
				
			}
			else if(index == total - 1) {
				
				Matrix m = new Matrix();  
		        float sx = (float)height /(float)bitmap.getHeight();  
		        float sy = (float)height /(float)bitmap.getHeight();
		        m.setScale(sx, sy);  
		        // The right cap is cut from the image's right edge and drawn flush with the
		        // segment's right side. The fill slice comes from x 0 and is divided by 9.9 rather
		        // than 10, so it ends slightly wider than the gap and reaches under the cap.
		        Bitmap endBitmap = Bitmap.createBitmap(bitmap, (int)(bitmap.getWidth() - leftEndWidth), 0, (int)leftEndWidth, bitmap.getHeight(), m, false);
		        canvas.drawBitmap(endBitmap, left + width - endBitmap.getWidth(), top, paint);
				
				sx = (float)(width - endBitmap.getWidth()) / 9.9f;
				sy = (float)height /(float)bitmap.getHeight();  
				m.setScale(sx, sy);  
				Bitmap middleBitmap = Bitmap.createBitmap(bitmap, 0, 0, 10, bitmap.getHeight(), m, false);
				canvas.drawBitmap(middleBitmap, left, top, paint);
					
			}
			else {
				Matrix m = new Matrix();  
		        // Middle segments stretch the whole image to the width plus 4 pixels, so
		        // neighbouring segments overlap by a few pixels.
		        float sx = (float)(width + 4) /(float)bitmap.getWidth();  
		        float sy = (float)height /(float)bitmap.getHeight();  
		        m.setScale(sx, sy);  
		        Bitmap endBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
		        canvas.drawBitmap(endBitmap, (float)left, (float)top, paint);
			}
			
			//draw text
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			drawAlignedText(canvas, paint, showValue, (float)left + ((float)width)/2f, (float)top + ((float)height) / 2f, 2);
		}
	}
	
	//绘制文字的处理
	public static void drawAlignedText(Canvas c, Paint paint, String textMessage, float px, float py, int topAlignment) {
		// topAlignment decides what py means: 1 puts the text's top at py, 2 centers the text on
		// py, and 3 puts its bottom at py. Any other value leaves the baseline at y 0. fm.top is
		// negative, so subtracting it moves the baseline down. Null text draws nothing.
		float topValue = 0;
		if(textMessage != null) {
			Paint.FontMetrics fm = paint.getFontMetrics();
			float height = fm.bottom - fm.top + 1;
			if(topAlignment == 2) {
				topValue = py + height / 2f - fm.bottom;
			}
			else if(topAlignment == 1) {
				topValue = py - fm.top;
			}
			else if(topAlignment == 3) {
				topValue = py - fm.bottom;
			}
			paint.setStyle(Paint.Style.FILL);
			c.drawText(textMessage, px, topValue, paint);
		}
	}
}
