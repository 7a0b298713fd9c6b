/*
 * Abstract base for a help page shown before moving to the next activity; each subclass supplies
 * the asset page, the subtitle resource and the next activity class. When the global showCheckHelp
 * setting is 0, a per-class HelpConf row decides whether to skip. The first visit records hideHelp
 * = 1 and shows the page, and later visits go straight on. Otherwise the page is always shown, and
 * ticking the checkbox before continuing sets the global setting to 0 and saves it.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class ReportHelpActivity extends BaseActivity {
	protected WebView webView;
	@Override
	protected final int getLayoutId() {
		return R.layout.report_help_activity;
	}
	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}
	@Override
	protected final void setupViews() {
		boolean readHelp;
		// Only in this branch is the per-class record consulted; with any other value the page
		// always shows.
		if (CheckDataHolder.getInstance().getSettings().getShowCheckHelp() == 0) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			HelpConf helpConf = dbHelper.loadHelpConfByName(this.getClass()
					.getName());
			((CheckBox) findViewById(R.id.chkHideCheckHelp)).setChecked(true);
			// A stored 1 means an earlier visit; otherwise the row is marked now, so the page
			// shows on this visit only.
			if (helpConf.getHideHelp() == 1) {
				readHelp = true;
			} else {
				readHelp = false;
				helpConf.setHideHelp(1);
				helpConf.setClassName(this.getClass().getName());
				dbHelper.saveHelpConf(helpConf);
			}
			dbHelper.close();
			dbHelper = null;

			if (readHelp) {
				// 直接跳过帮助界面
				btnBeginCheck_onClick(null);
				return;
			}
		}

		webView = (WebView) findViewById(R.id.web_view_help);
		// The page is loaded from the app's assets folder.
		webView.loadUrl("file:///android_asset/" + getHelpPage());
		webView.setBackgroundColor(Color.TRANSPARENT);

		((TextView) findViewById((R.id.txtReportHelpSubTitle)))
				.setText(getTitleResId());
	}
	protected abstract String getHelpPage();
	protected abstract int getTitleResId();
	protected abstract Class getNextActivity();
	@Override
	protected final void prepareExit() {
	}
	public void btnBeginCheck_onClick(View v) {
		boolean readHelp = ((CheckBox) findViewById(R.id.chkHideCheckHelp))
				.isChecked();

		// A ticked box saves the setting as 0, which turns on the per-class skip logic from then
		// on.
		if (readHelp) {
			// 不再提示
			CheckDataHolder.getInstance().getSettings().setShowCheckHelp(0);

			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.saveAppConf(CheckDataHolder.getInstance().getSettings());
			dbHelper.close();
			dbHelper = null;
		}

		Bundle args = new Bundle();

		navigate(getNextActivity(), args, true);
	}
}
