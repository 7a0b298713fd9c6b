/*
 * Page-change handler for the init wizard that moves the dotted bar to the new page and picks
 * which of three start buttons shows. Only the last page, index getCount() - 1, hides button 1;
 * there it shows button 2 or button 3 depending on whether audio is playing.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.view.View;
import android.widget.Button;

import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class WizardProgressListener implements ProgressChangeListener {
	WizardProgressListener(BPTrendInitActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(int page) {
		ProgDottedBarView dottedBar = (ProgDottedBarView) this.activity
				.findViewById(R.id.vwDottedBar);
		dottedBar.setSelectedIndex(page);
		Button startButton1 = (Button) this.activity.findViewById(R.id.btnStartBpInit1);
		Button startButton2 = (Button) this.activity.findViewById(R.id.btnStartBpInit2);
		Button startButton3 = (Button) this.activity.findViewById(R.id.btnStartBpInit3);
		// With 4 dots, page 3 is the last page, and pages 0 to 2 take the else branch.
		if (page == dottedBar.getCount() - 1) {
			startButton1.setVisibility(View.GONE);
			// audioPlaying is read only when the page changes, so a later change in playback does
			// not update the buttons until the next page change.
			if (this.activity.audioPlaying) {
				startButton2.setVisibility(View.VISIBLE);
				startButton3.setVisibility(View.GONE);
			} else {
				startButton2.setVisibility(View.GONE);
				startButton3.setVisibility(View.VISIBLE);
			}
		} else {
			// On earlier pages only button 1 shows.
			startButton1.setVisibility(View.VISIBLE);
			startButton2.setVisibility(View.GONE);
			startButton3.setVisibility(View.GONE);
		}

	}
	
	final BPTrendInitActivity activity;
}
