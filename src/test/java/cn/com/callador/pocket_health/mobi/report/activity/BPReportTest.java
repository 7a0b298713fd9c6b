/*
 * Tests the blood pressure report screens built on ReportTestBase. saveBp writes records straight
 * into the local database, openBpGrid opens the grid, and openLineChart switches to the chart tab
 * and waits for it. drawnPoints renders the chart off screen to read the points it computed.
 * Touching a point is checked through the selected-point text, and the More and Setting menus are
 * driven through the latest dialog's lstPlanMoreOp list. The SMS test installs a proxy ISms
 * service so the send path can run.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.BPLineChartReportView;
import cn.com.callador.pocket_health.mobi.report.widget.CommonGrid;
import cn.com.callador.pocket_health.mobi.report.widget.ReportRecord;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 血压统计：帮助页 → 选择统计方式、用户和时间 → 表格（详情页、短信分享）⇄ 曲线
 */
@RunWith(AppTestRunner.class)
public class BPReportTest extends ReportTestBase {

	/**
	 * ago is in milliseconds before now; 0 means now.
	 */
	private void saveBp(long ago, float sbp, float dbp) {
		saveBp(new Date(System.currentTimeMillis() - ago), sbp, dbp);
	}

	private void saveBp(Date date, float sbp, float dbp) {
		Record r = new Record();
		r.setUserId(userId);
		r.setCheckDate(date);
		r.setSbp(sbp);
		r.setDbp(dbp);
		r.setHeartRate(70);
		r.setStatus(1);
		r.setEcgPoints("");
		r.setPulsePoints("1,3,2,4");
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveBpRecord(r);
		db.close();
	}

	@Test
	public void savedRecordsShowInGridAndLineChart() throws Exception {
		saveBp(DAY, 140, 95);
		saveBp(60 * 1000, 120, 80);
		saveBp(0, 130, 90);
		// Twenty days back is outside the default one-week range, so the grid shows three rows.
		saveBp(20 * DAY, 150, 100); // 不在最近一周

		BPReportGridActivity grid = openBpGrid();
		ListView list = ((CommonGrid) grid.findViewById(R.id.grdBPRecord)).getListView();
		assertEquals(3, list.getAdapter().getCount());
		LinearLayout row = (LinearLayout) list.getAdapter().getView(0, null, list);
		assertEquals("1.", text(row.getChildAt(0)));

		// 标题栏的“曲线”选项卡
		BPReportLineChartActivity chart = openLineChart(grid);

		// 点今天的点：按天统计，两次测量取平均
		BPLineChartReportView view = (BPLineChartReportView) chart.findViewById(R.id.vw_bp_line_chart);
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		// 画出的点（最右边是今天）：点它
		List<?> points = drawnPoints(view);
		assertEquals(2, points.size());
		// Points are one per day, oldest first. Yesterday's 140/95 is one point, and today's
		// 120/80 and 130/90 average to 125/85 over 2 readings, which the selected text must show.
		ReportRecord today = (ReportRecord) points.get(1);
		// The point's getBodyTemperature and getBloodSugar values serve as the touch x and y, so
		// the touch lands on that point.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, today.getBodyTemperature(), today.getBloodSugar(), 0);
		view.dispatchTouchEvent(down);
		String selected = text(chart, R.id.txtSelectedPoint);
		assertTrue(selected, selected.contains("125") && selected.contains("85") && selected.contains("2"));
		assertEquals(View.VISIBLE, chart.findViewById(R.id.vw_floating_toolbar).getVisibility());
	}

	/** 打开曲线并等它画好 */
	private BPReportLineChartActivity openLineChart(BPReportGridActivity grid) throws Exception {
		// Clears earlier broadcasts so waitForChart reacts only to the one sent for this chart.
		shadowOf(app).clearBroadcastIntents();
		// The tab page's second child is the chart tab.
		findTabs(grid.getWindow().getDecorView()).getChildAt(1).performClick();
		BPReportLineChartActivity chart = next(grid, BPReportLineChartActivity.class);
		waitForChart();
		return chart;
	}

	/** 曲线的设置菜单里选显示方式（2 按周，3 按月），等曲线重画 */
	private void showBy(BPReportLineChartActivity chart, int item) throws Exception {
		shadowOf(app).clearBroadcastIntents();
		clickButton(chart, chart.getString(R.string.btn_report_setting));
		ListView options = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp);
		shadowOf(options).performItemClick(item);
		waitForChart();
	}

	private void waitForChart() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 曲线画好时放一声提示音
				return !shadowOf(app).getBroadcastIntents().isEmpty();
			}
		}, 10000);
		// After the broadcast, idling the main looper runs any work still queued before the points
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<?> drawnPoints(BPLineChartReportView view) {
		// Drawing onto a bitmap the size of the view fills its private dataPoints list, which is
		// then read by reflection. The view must already have a non-zero size.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return (List<?>) ReflectionHelpers.getField(view, "dataPoints");
	}

	@Test
	public void monthModeCoversWholeCalendarMonths() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The reading on the previous month's last day must be left out. The two in-month readings
		// average (120+130)/2 = 125 and (80+90)/2 = 85, giving one point with count 2.
		saveBp(f.parse("2026-10-31 12:00"), 150, 100); // 上个月最后一天
		saveBp(f.parse("2026-11-01 08:00"), 120, 80);
		saveBp(f.parse("2026-11-30 20:00"), 130, 90);

		// The grid range is one week inside the month, yet month mode widens it to the whole
		// calendar month.
		BPReportLineChartActivity chart = openLineChart(openBpGrid("2026-11-10", "2026-11-16"));
		// 菜单“按月显示”：统计 11 月 1 日到 30 日
		showBy(chart, 3);

		BPLineChartReportView view = (BPLineChartReportView) chart.findViewById(R.id.vw_bp_line_chart);
		List<?> points = drawnPoints(view);
		assertEquals(1, points.size());
		ReportRecord month = (ReportRecord) points.get(0);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, month.getBodyTemperature(), month.getBloodSugar(), 0));
		String selected = text(chart, R.id.txtSelectedPoint);
		assertTrue(selected, selected.contains("125") && selected.contains("85") && selected.contains("2"));
	}

	@Test
	public void weekModeStartsEachWeekAtLocalSundayMidnight() throws Exception {
		// The default zone is JVM-wide, so it is saved and restored in finally to leave other
		// tests unaffected.
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// 夏令时的时区：星期六深夜和星期日凌晨各测一次
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Two readings 90 minutes apart, on either side of local Sunday midnight, must fall in
			// separate weeks, giving two points.
			saveBp(f.parse("2026-07-04 23:00"), 120, 80);
			saveBp(f.parse("2026-07-05 00:30"), 140, 90);

			BPReportLineChartActivity chart = openLineChart(openBpGrid("2026-07-04", "2026-07-05"));
			// 菜单“按周显示”：两次测量在不同的两周
			showBy(chart, 2);

			assertEquals(2, drawnPoints((BPLineChartReportView) chart.findViewById(R.id.vw_bp_line_chart)).size());
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pointColourFollowsTheHigherOfSbpAndDbpLevel() throws Exception {
		saveBp(0, 165, 75); // 收缩压偏高（3 级），舒张压正常（1 级）

		BPReportLineChartActivity chart = openLineChart(openBpGrid());
		List<?> points = drawnPoints((BPLineChartReportView) chart.findViewById(R.id.vw_bp_line_chart));
		ReportRecord point = (ReportRecord) points.get(0);
		// For 165/75, the point carries levels 3 and 1 in getOxygenLevel and getHeartRateLevel;
		// the colour level below must take the higher one, 3.
		assertEquals(3, point.getOxygenLevel());
		assertEquals(1, point.getHeartRateLevel());
		// 点的颜色取 bp_ext_report_levels 的这一项
		assertEquals(3, point.getTemperatureLevel());
	}

	@Test
	public void moreMenuOpensOnlyWhenAskedFor() throws Exception {
		saveBp(0, 128, 84);

		BPReportGridActivity grid = openBpGrid();
		// 打开表格时不弹菜单
		assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
		clickButton(grid, grid.getString(R.string.btn_report_more));
		ListView options = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp);
		// The menu has two entries; index 1 starts the restore page for a result.
		assertEquals(2, options.getAdapter().getCount());
		// “恢复已删除数据”打开恢复页
		shadowOf(options).performItemClick(1);
		assertEquals(BPDataRestoreActivity.class.getName(),
				shadowOf(grid).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void recordDetailIsSharedBySms() throws Exception {
		saveBp(0, 128, 84);

		BPReportGridActivity grid = openBpGrid();
		ListView list = ((CommonGrid) grid.findViewById(R.id.grdBPRecord)).getListView();
		// Clicking the row fills the grid's detail fields with that record.
		shadowOf(list).performItemClick(0);
		assertEquals("128", text(grid, R.id.txtSbp));
		assertEquals("84", text(grid, R.id.txtDbp));

		clickButton(grid, grid.getString(R.string.btn_report_sms));
		Intent smsIntent = shadowOf(grid).getNextStartedActivityForResult().intent;
		SharedBySMSActivity sms = start(SharedBySMSActivity.class, smsIntent);
		String content = text(sms, R.id.txtSMSContent);
		// The message text must name the chosen user and both readings.
		assertTrue(content, content.contains("王芳") && content.contains("128") && content.contains("84"));

		// 手机里有 SIM 卡，可以发短信
		simCardForSms();
		((EditText) sms.findViewById(R.id.txtSMSReceiver)).setText("王丽(13800138000)");
		clickButton(sms, sms.getString(R.string.btn_sms_send));
		clickButton(org.robolectric.shadows.ShadowDialog.getLatestDialog(), sms.getString(R.string.btn_yes));

		// Only the number inside the receiver text's parentheses becomes the destination, and the
		// body is the previewed content unchanged.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertNotNull(sent);
		assertEquals("13800138000", sent.getDestinationAddress());
		assertEquals(content, sent.getText());
	}

	/** 手机的短信服务：首选 SIM 卡为 1 号 */
	private static void simCardForSms() {
		// The dynamic proxy answers getPreferredSmsSubscription with 1, and asBinder with the
		// binder registered as isms. Every other call gets a default: false, 0 or 0L for primitive
		// returns, where a null would throw, and null for objects.
		Object sms = java.lang.reflect.Proxy.newProxyInstance(BPReportTest.class.getClassLoader(),
				new Class<?>[] { com.android.internal.telephony.ISms.class }, new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
						if (m.getName().equals("getPreferredSmsSubscription"))
							return 1;
						if (m.getName().equals("asBinder"))
							return android.os.ServiceManager.getService("isms");
						Class<?> t = m.getReturnType();
						return t == boolean.class ? Boolean.FALSE : t == int.class ? 0 : t == long.class ? 0L : null;
					}
				});
		// The proxy is registered as the isms binder service in the shadow service manager.
		org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class,
				(android.os.IInterface) sms);
	}

	private static CommonTabPage findTabs(View v) {
		// Searches depth-first and returns the first CommonTabPage found, or null.
		if (v instanceof CommonTabPage)
			return (CommonTabPage) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CommonTabPage t = findTabs(((ViewGroup) v).getChildAt(i));
				if (t != null)
					return t;
			}
		return null;
	}
}
