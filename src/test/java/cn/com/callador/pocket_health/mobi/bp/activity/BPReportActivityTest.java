/*
 * Opens BPReportActivity the way the measuring screen does after a calibrated measurement. A
 * hand-built Record is placed in the shared report, and the test checks the level stored on it,
 * the remark texts and which value views show. Each open replaces the record in CheckDataHolder,
 * so a later open in the same test sees only its own values.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * 单次血压报告：显示本次血压值的范围评述和按 bp_config 得出的等级
 */
@RunWith(AppTestRunner.class)
public class BPReportActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DeviceCheckFixture.start(app);
		// open reads this report's user id for the record.
		DeviceCheckFixture.startReport(DeviceCheckFixture.saveUser(app, "孙丽", 1966, 0));
	}

	private BPReportActivity open(float sbp, float dbp) {
		Record record = new Record();
		record.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
		record.setSbp(sbp);
		record.setDbp(dbp);
		record.setPtt(0.3f);
		// Fixed PTT, status and heart rate, so only the pressures differ between cases.
		record.setStatus(1);
		record.setHeartRate(70);
		record.setCheckDate(new Date());
		CheckDataHolder.getInstance().getReport().setBpRecord(record);
		// 测量界面（初始化模式）测完后这样打开报告
		Intent intent = new Intent(app, BPReportActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean("bpInitFlag", true);
		intent.putExtras(extras);
		BPReportActivity report = Robolectric.buildActivity(BPReportActivity.class, intent).setup().get();
		// Runs the looper so posted work has filled the views before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return report;
	}

	private static String remarks(BPReportActivity report) {
		LinearLayout list = (LinearLayout) report.findViewById(R.id.vw_bp_remark);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only TextView children are joined, one per line; other child views add nothing.
			if (list.getChildAt(i) instanceof TextView) text.append(((TextView) list.getChildAt(i)).getText()).append('\n');
		}
		return text.toString();
	}

	@Test
	public void showsRangeRemarkAndLevelOfTheReading() {
		BPReportActivity report = open(132f, 86f);
		String[] levelRemarks = app.getResources().getStringArray(R.array.arr_bp_level_remark);
		// 132/86：收缩压、舒张压都在正常高值 → 2 级
		assertEquals(2, CheckDataHolder.getInstance().getReport().getBpRecord().getLevel());
		// The level-2 remark and the range 127～137, with its full-width tilde, must both appear.
		String text = remarks(report);
		assertTrue(text, text.contains(levelRemarks[2]));
		assertTrue(text, text.contains("127～137"));
		assertEquals(View.VISIBLE, report.findViewById(R.id.vw_bp_report_value_normal).getVisibility());
		// At level 2 the clouds-report button uses the error text colour.
		assertEquals(app.getResources().getColor(R.color.btn_clouds_report_text_error),
				((Button) report.findViewById(R.id.btnBPCloudsReport)).getCurrentTextColor());
	}

	@Test
	public void normalReadingAndNotInitialisedReading() {
		BPReportActivity normal = open(115f, 75f);
		// 115/75 is stored as level 1.
		assertEquals(1, CheckDataHolder.getInstance().getReport().getBpRecord().getLevel());
		assertTrue(remarks(normal).contains(app.getResources().getStringArray(R.array.arr_bp_level_remark)[1]));

		// 0/0 is the not-initialised case: its own value view shows, the SMS buttons are gone and
		// the not-initialised remark appears.
		BPReportActivity notInited = open(0f, 0f);
		assertEquals(View.VISIBLE, notInited.findViewById(R.id.vw_bp_report_value_not_inited).getVisibility());
		assertEquals(View.GONE, notInited.findViewById(R.id.vw_sms_buttons).getVisibility());
		assertTrue(remarks(notInited).contains(app.getString(R.string.bp_report_not_init)));
	}
}
