/*
 * A TextView whose XML constructor reads the first attribute of ResourceIds.htmlTextViewAttrs as a
 * string resource id, parses that string as HTML with an image getter from ChartUtils, and shows
 * the result. A missing attribute gives id 0 and leaves the text as the layout set it.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.com.callador.pocket_health.attrs.ResourceIds;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;

/**
 * 显示解析好的HTML的内容
 * 
 * <p/>该视图用于展示HTML格式的字符串资源
 */
public class HtmlTextView extends TextView {
	
	/**
	 * 构造函数
	 */
	public HtmlTextView(Context context) {
		// Created from code, the view gets no HTML text.
		super(context);
	}
	
	/**
	 * 构造函数
	 */
	public HtmlTextView(Context context, AttributeSet attrs) {
		// 调用父类方法
		super(context, attrs);
		
		// 获取相关属性值
		TypedArray style=context.obtainStyledAttributes(attrs, ResourceIds.htmlTextViewAttrs);
		
		// 获取HTML字符串资源的id
		int id=style.getResourceId(0, 0);
		
		// 有效的id
		if(id>0) {
			// 文本内容
			String text=getResources().getString(id);
			
			// 解析为HTML
			Spanned spannedText=Html.fromHtml(text,
					ChartUtils.createHtmlImageGetter(context), null);
			
			// 将文本填充到视图
			setText(spannedText);
		}
		
		// 释放属性数组
		style.recycle();
	}

}
