/*
 * Clears a keyword text box's content when its clear icon is tapped.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.widget;

import android.view.View;

/**
 * 清除图标单击事件
 *
 */
final class ClearClickListener implements View.OnClickListener {

	final KeywordTextBox box;

	ClearClickListener(KeywordTextBox textBox) {
		this.box = textBox;
	}

	@Override
	public void onClick(View v) {
		box.setText("");
	}
}
