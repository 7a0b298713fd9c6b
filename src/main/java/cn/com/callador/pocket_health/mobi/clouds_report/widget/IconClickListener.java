/*
 * Runs the owning text box's action listener when its search icon is tapped.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.widget;

import android.view.View;

/**
 * 图标单击时的监听
 *
 */
final class IconClickListener implements View.OnClickListener {

	final KeywordTextBox box;

	IconClickListener(KeywordTextBox textBox) {
		this.box = textBox;
	}

	@Override
	public void onClick(View v) {

		// The box may have no listener set yet, in which case the tap does nothing.
		if (this.box.listener != null) {
			box.listener.onAction();
		}
	}
}
