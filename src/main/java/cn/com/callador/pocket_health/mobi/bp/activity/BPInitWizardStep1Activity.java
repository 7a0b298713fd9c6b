/*
 * Shows the first step of BP initialisation as an HTML page in a WebView and closes with result 12
 * for No or 11 for Yes.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cn.com.callador.pocket_health.mobi.session.HelpLoader;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 血压入门－详细说明
 *
 */
public class BPInitWizardStep1Activity extends BaseActivity {
	public void btnNo_onClick(View clickedView) {
		finishWithResult(12);
	}

	public void btnYes_onClick(View clickedView) {
		finishWithResult(11);
	}

	@Override
	protected final void fillReturnBundle(Bundle bundle) {
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.bp_init_wizard_step1;
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	protected final void setupViews() {
		new HelpLoader();
		// The page name is resolved by HelpLoader; the view must exist in the bp_init_wizard_step1
		// layout.
		HelpLoader.loadPage(this, (WebView) findViewById(R.id.web_view_help), "bp_wizard_init_step1.htm");
	}

	/**
	 * The result code is set before finish so the calling activity receives it in
	 * onActivityResult.
	 */
	private void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}
}
