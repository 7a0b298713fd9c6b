/*
 * Verifies that each row of the report index opens the matching help page, in list order, and that
 * the list has exactly as many rows as the expected pages.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ListView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * 统计报告首页：每一行打开它的报告（先是各自的帮助页）
 */
@RunWith(AppTestRunner.class)
public class ReportIndexActivityTest extends ReportTestBase {

	@Test
	public void eachRowOpensItsReport() {
		Class<?>[] expected = { HealthReportHelpActivity.class, BPReportHelpActivity.class,
				ECGReportHelpActivity.class, SportsGuideReportHelpActivity.class, SurfReportHelpActivity.class,
				EmvReportHelpActivity.class };
		for (int i = 0; i < expected.length; i++) {
			// A fresh index activity is started on each pass, so every click is checked against an
			// empty queue of started activities.
			ReportIndexActivity index = start(ReportIndexActivity.class, intentFor(ReportIndexActivity.class, new Bundle()));
			ListView rows = (ListView) index.findViewById(R.id.lstReportIndex1);
			assertEquals(expected.length, rows.getAdapter().getCount());
			shadowOf(rows).performItemClick(i);
			assertEquals(expected[i].getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
