/*
 * Base for the four BP report tabs, built on AudioActivity. initTabs builds the shared tab bar,
 * maps each tab position to an activity class and selects the tab of the running class. It hides
 * the bar when the held report has no BP record. prepareExit clears generating and stops audio
 * before the base exit, and subclasses supply playReportAudio and onReportReady.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.view.View;

import cn.com.callador.pocket_health.mobi.base_check.report.ReportHelper;
import cn.com.callador.pocket_health.mobi.ecg.activity.ECGReportActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.system.activity.AudioActivity;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class BPReportBaseTab extends AudioActivity {

	/**
	 * True while a report is being produced; cleared in prepareExit.
	 */
	protected boolean generating;

	public final void initTabs() {
		stopMusic();
		// Class order must match the tab titles and the four widths; a class missing from this
		// array gets no tab selected.
		Class[] clazzs = new Class[]{BPTrendReportActivity.class, BPReportActivity.class, ECGReportActivity.class, BPHeartRateReportActivity.class};

		CommonTabPage tabs = (CommonTabPage) findViewById(R.id.vw_tab_page);
		tabs.setTabs(getResources().getStringArray(R.array.bp_report_tabs), new float[]{0.25f, 0.25f, 0.22f, 0.22f} , null);
		tabs.setListener(new TabSwitchListener(this, clazzs));

		for (int i = 0; i < clazzs.length; i++) {
			if (clazzs[i].equals(this.getClass())) {
				tabs.selectTab(i);
				break;
			}
		}

		// With no held report the tabs stay visible and the loading text is not set.
		if (CheckDataHolder.getInstance().getReport() != null) {
			if (CheckDataHolder.getInstance().getReport().getBpRecord() == null) {
				tabs.setVisibility(View.GONE);
			}
			setLoadingText(R.string.tip_generating_report);
		}
	}

	@Override
	protected final void onAudioStart(String file) {
	}

	@Override
	protected final void onAudioEnd(String file) {
	}

	@Override
	protected void prepareExit() {
		generating = false;
		stopMusic();
		super.prepareExit();
	}

	public void btnOnlineInquiry_onClick(View view) {
		new ShareUtils();
		// Shares the report text built by ReportHelper through ShareUtils.
		ShareUtils.share(this, ReportHelper.buildReportText(this), null);
	}

	protected abstract void playReportAudio();

	// 切换到其他报告页之前调用
	protected abstract void onReportReady();
}
