/*
 * Checks the report help pages under Robolectric. Pressing "begin" on each page must start that
 * report's own first step. After help is switched off, each kind of report shows its help page one
 * more time and then skips it. The tests share the CheckDataHolder settings singleton and the
 * settings saved in the database, so each test first sets help display back on.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.temp.activity.EmvTempStatStep1Activity;
import cn.com.callador.pocket_health.mobi.temp.activity.SurfTempStatStep1Activity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * 统计帮助页：“开始”进入各自的下一步；关掉帮助后，每种报告的帮助页只再显示一次
 */
@RunWith(AppTestRunner.class)
public class ReportHelpActivityTest extends ReportTestBase {

	/**
	 * Starts the help page and presses "begin", then returns the class name of the activity it
	 * launched. getNextStartedActivity removes that intent from the queue.
	 */
	private String begin(Class<? extends Activity> page) {
		return shadowOf(clickBegin(page)).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void beginOpensTheNextStep() {
		// With help display set to 1, the help pages stay open instead of skipping straight to
		// their next step.
		CheckDataHolder.getInstance().getSettings().setShowCheckHelp(1);
		assertEquals(ReportStep1Activity.class.getName(), begin(HealthReportHelpActivity.class));
		assertEquals(BPStatSelectUserActivity.class.getName(), begin(BPReportHelpActivity.class));
		assertEquals(ECGStatSelectUserActivity.class.getName(), begin(ECGReportHelpActivity.class));
		assertEquals(SportsGuideReportStep1.class.getName(), begin(SportsGuideReportHelpActivity.class));
		assertEquals(SurfTempStatStep1Activity.class.getName(), begin(SurfReportHelpActivity.class));
		assertEquals(EmvTempStatStep1Activity.class.getName(), begin(EmvReportHelpActivity.class));
	}

	@Test
	public void afterHelpIsTurnedOffEachPageShowsOnceMore() {
		CheckDataHolder.getInstance().getSettings().setShowCheckHelp(1);
		HealthReportHelpActivity help = start(HealthReportHelpActivity.class, intentFor(HealthReportHelpActivity.class, new Bundle()));
		((CheckBox) help.findViewById(R.id.chkHideCheckHelp)).setChecked(true);
		clickButton(help, help.getString(R.string.btn_report_begin));
		assertEquals(ReportStep1Activity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		// 设置已保存：下次启动时读出的是“不显示”
		DatabaseHelper db = new DatabaseHelper(app);
		// Reloads the settings from the database the way startup does. This proves the 0 value was
		// stored and not just set in memory.
		CheckDataHolder.getInstance().setSettings(db.loadAppConf(app));
		db.close();
		assertEquals(0, CheckDataHolder.getInstance().getSettings().getShowCheckHelp());

		// 血压的帮助页还没看过：显示一次
		Activity bp = start(BPReportHelpActivity.class, intentFor(BPReportHelpActivity.class, new Bundle()));
		// The blood-pressure help page has not been seen yet, so it stays open and starts nothing.
		// Starting it a second time skips ahead.
		assertNull(shadowOf(bp).getNextStartedActivity());
		// 再来时直接进入下一步
		bp = start(BPReportHelpActivity.class, intentFor(BPReportHelpActivity.class, new Bundle()));
		assertEquals(BPStatSelectUserActivity.class.getName(), shadowOf(bp).getNextStartedActivity().getComponent().getClassName());
	}
}
