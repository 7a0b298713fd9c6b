/*
 * Builds a compound search field from the keyword_text_box layout: a search icon, an edit field
 * and a clear icon. Tapping the search icon calls the ActionListener set through
 * setActionListener, and tapping the clear icon empties the field; getText and setText pass
 * straight through to the inner EditText.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 关键词文本框
 *
 */
public class KeywordTextBox extends LinearLayout {

	private ImageView searchIcon;
	private EditText editText;
	private ImageView clearIcon;

	/**
	 * Package-private so that IconClickListener can read it; stays null until setActionListener is
	 * called.
	 */
	ActionListener listener;

	public KeywordTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 加载布局
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		LinearLayout linearLayout = new LinearLayout(context);
		// The layout is inflated into a fresh wrapper, which is then added to this view, adding
		// one level of nesting.
		layoutInflater.inflate(R.layout.keyword_text_box, linearLayout);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
		        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// 添加布局
		this.addView(linearLayout);

		// Children are found by position, so the layout's first child must be a LinearLayout
		// holding icon, EditText and icon in that order, or the casts fail.
		LinearLayout frame = (LinearLayout) linearLayout.getChildAt(0);

		this.searchIcon = (ImageView) frame.getChildAt(0);
		this.editText = (EditText) frame.getChildAt(1);
		this.clearIcon = (ImageView) frame.getChildAt(2);

		searchIcon.setOnClickListener(new IconClickListener(this));
		clearIcon.setOnClickListener(new ClearClickListener(this));

		editText.setHint(getResources().getString(R.string.keyword_text_box_tip));
	}

	public void setActionListener(ActionListener actionListener) {
		this.listener = actionListener;
	}

	public CharSequence getText() {
		return this.editText.getText();
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}

	public void setText(String text) {
		editText.setText(text);
	}
}
