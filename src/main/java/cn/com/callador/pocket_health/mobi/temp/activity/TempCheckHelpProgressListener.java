/*
 * Forwards each progress change to a ProgDottedBarView, so the dot whose index equals the reported
 * screen number is shown as the selected one.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;

final class TempCheckHelpProgressListener implements ProgressChangeListener
{
	final TempCheckHelpActivity activity;
	private final ProgDottedBarView progressBar;
	
	TempCheckHelpProgressListener(TempCheckHelpActivity activity, ProgDottedBarView progressBar)
	{
		this.activity = activity;
		this.progressBar = progressBar;
	}
	
	@Override
	public final void onProgressChanged(int screen)
	{
		progressBar.setSelectedIndex(screen);
	}
	
}
