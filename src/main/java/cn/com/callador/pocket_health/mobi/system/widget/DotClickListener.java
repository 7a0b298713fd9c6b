/*
 * Click handler shared by a dot bar's images: it finds the clicked child's index by hash code,
 * selects it, then notifies the bar's listener.
 */
package cn.com.callador.pocket_health.mobi.system.widget;

import android.view.View;

final class DotClickListener implements View.OnClickListener {
	final ProgDottedBarView bar;

	DotClickListener(ProgDottedBarView bar) {
		this.bar = bar;
	}

	@Override
	public final void onClick(View view) {
		int i = 0;
		while (i < this.bar.count) {
			if (view.hashCode() == this.bar.getChildAt(i).hashCode()) {
				this.bar.setSelectedIndex(i);
				this.bar.listener.onDotSelected(i);
				break;
			}
			++i;
		}
	}
}
