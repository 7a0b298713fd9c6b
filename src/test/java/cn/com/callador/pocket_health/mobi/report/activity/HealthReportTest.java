/*
 * Covers the health-data report flow under Robolectric, using the fixture and navigation helpers
 * from ReportTestBase. Each test first writes measurements straight into the database through
 * save, backdating each check date by a given offset. It then walks help page, condition page and
 * grid, and asserts on the row views, the chart, the row menus or the exported files. The
 * date-step tests drive ReportStep1Activity directly, and a local subclass of
 * ReportSelectDateActivity checks which user and date extras are forwarded to the grid.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.ReportChart;
import cn.com.callador.pocket_health.mobi.report.widget.ReportGrid;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 健康数据统计：帮助页 → 选择用户和时间 → 表格（点行：波形、删除；菜单：导出）⇄ 曲线
 */
@RunWith(AppTestRunner.class)
public class HealthReportTest extends ReportTestBase {

	/**
	 * Shorthand for a measurement with no heart-rate rule, so its rule id and health level keep
	 * their defaults.
	 */
	private Measurement save(long ago, int oxygen, int heartRate, float temperature, String wave) {
		return save(ago, oxygen, heartRate, temperature, wave, null);
	}

	/** 如同检测界面保存的一次检测（heartRateRule：检测时评定心率用的规则） */
	private Measurement save(long ago, int oxygen, int heartRate, float temperature, String wave, CheckData heartRateRule) {
		// When a rule is given, its kind is stored as the heart-rate rule id and its precision as
		// the health level. abnormalReadingsAreRed relies on these stored values for the row
		// colors and the conclusion text.
		Measurement m = new Measurement();
		if (heartRateRule != null) {
			m.setHeartRateRuleId(heartRateRule.getKind());
			m.setHealthLevel(heartRateRule.getPrecision());
		}
		m.setUserId(userId);
		m.setCheckDate(new Date(System.currentTimeMillis() - ago));
		m.setOxygen(oxygen);
		m.setHeartRate(heartRate);
		m.setBodyTemperature(temperature);
		m.setWaveFormData(wave);
		DatabaseHelper db = new DatabaseHelper(app);
		// saveHealthCheck returns the new row id as a long. It is narrowed to int here because the
		// update below and the id comparison in rowMenuShowsWaveAndDeletes both need it.
		m.setId((int) db.saveHealthCheck(m));
		// 检测时记下的是当时的时间：把它挪回 ago 之前
		db.getWritableDatabase().execSQL("update health_check_record set check_date=? where _id=?",
				new Object[] { DatabaseHelper.dateToSeconds(m.getCheckDate()), m.getId() });
		// The database must be closed only after the backdating update, so that the update goes
		// through the same open helper.
		db.close();
		return m;
	}

	/**
	 * Builds every row through the adapter's getView with no recycled view, so each row is
	 * inflated fresh. The assertions then read real child TextViews without depending on the list
	 * having been laid out.
	 */
	private static List<View> rows(ReportGridActivity grid) {
		ListView list = (ListView) grid.findViewById(R.id.lstHealthRecord);
		List<View> rows = new java.util.ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	/**
	 * Four records are saved, at 0, 1, 2 and 30 days ago. The default last-week range keeps only
	 * the first three, so 3 rows are expected. The one-day-old record has oxygen 0, which the grid
	 * shows as "-".
	 */
	@Test
	public void savedRecordsAreListedAndCharted() throws Exception {
		save(0, 98, 72, 36.5f, "");
		save(DAY, 0, 80, 0f, "");
		save(2 * DAY, 97, 75, 36.8f, "");
		save(30 * DAY, 96, 70, 36.6f, ""); // 不在最近一周

		ReportGridActivity grid = openHealthGrid();
		List<View> rows = rows(grid);
		assertEquals(3, rows.size());
		// 新的在前；0 值显示为“-”
		LinearLayout first = (LinearLayout) rows.get(0);
		// Child 0 holds the running index with a trailing dot. Children 2, 3 and 4 are oxygen,
		// heart rate and temperature.
		assertEquals("1.", text(first.getChildAt(0)));
		assertEquals("98", text(first.getChildAt(2)));
		assertEquals("72", text(first.getChildAt(3)));
		assertEquals("36.5", text(first.getChildAt(4)));
		assertEquals("-", text(((LinearLayout) rows.get(1)).getChildAt(2)));

		// 选项卡“血氧”打开曲线，只统计这几天的记录
		View oxygenTab = ((LinearLayout) grid.findViewById(R.id.vw_report_tabs)).findViewWithTag("oxygen");
		oxygenTab.performClick();
		ReportChartActivity chart = next(grid, ReportChartActivity.class);
		// The chart receives the same three in-range records as the grid.
		assertEquals(3, ((ReportChart) chart.findViewById(R.id.objReportChart)).getRecords().size());
		assertEquals(chart.getString(R.string.health_report_no_data), text(chart, R.id.txtHealthReportResult));

		// “更多”→“导出图片”：写出 jpg 并分享
		ReportChart view = (ReportChart) chart.findViewById(R.id.objReportChart);
		// Drawing onto a bitmap the size of the view gives the chart rendered content before the
		// export. This is what makes the non-empty jpg check meaningful.
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		clickButton(chart, chart.getString(R.string.btn_report_more));
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp);
		// Item 2 of the "more" dialog is the image export.
		shadowOf(options).performItemClick(2);
		// The started activity is a chooser. Its EXTRA_INTENT is the send intent, whose
		// EXTRA_STREAM Uri points at the written file.
		Intent send = (Intent) shadowOf(chart).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File jpg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(jpg.getName().endsWith(".jpg"));
		assertTrue(jpg.length() > 0);
	}

	/**
	 * A row that has wave data gets three menu options, where index 1 shows the wave. A row
	 * without wave data gets two options, where index 1 deletes the row.
	 */
	@Test
	public void rowMenuShowsWaveAndDeletes() throws Exception {
		save(0, 98, 72, 36.5f, "10,20,30,20,10");
		Measurement other = save(DAY, 95, 90, 37.2f, "");

		final ReportGridActivity grid = openHealthGrid();
		ListView list = (ListView) grid.findViewById(R.id.lstHealthRecord);

		// 第一行有波形：菜单里有“查看波形”
		shadowOf(list).performItemClick(0);
		// Idling lets the option dialog appear before it is fetched as the latest dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp);
		assertEquals(3, options.getAdapter().getCount());
		shadowOf(options).performItemClick(1);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.vw_wave_form).getVisibility());
		assertEquals("98", text(grid, R.id.txtWaveFormOxygenValue));

		// 第二行没有波形：分享、删除
		shadowOf(list).performItemClick(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp);
		assertEquals(2, options.getAdapter().getCount());
		shadowOf(options).performItemClick(1);
		// Flushes the delete and the following list refresh before the counts are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(1, list.getAdapter().getCount());
		DatabaseHelper db = new DatabaseHelper(app);
		// Queries the database directly over the last seven days up to today. This confirms the
		// delete reached storage, not just the adapter, and that the remaining row is not the
		// deleted one.
		String from = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 7 * DAY));
		String to = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Measurement> left = db.listHealthCheckRecords(userId, from, to, null);
		db.close();
		assertEquals(1, left.size());
		assertTrue(left.get(0).getId() != other.getId());
	}

	@Test
	public void abnormalReadingsAreRed() throws Exception {
		// 检测时按规则评定：心率 150 过速，72 正常
		List rules = CheckRulesLoader.findRulesFor("heartRate", 46, 0);
		CheckData fast = CheckRulesLoader.findRule(150, rules);
		CheckData normal = CheckRulesLoader.findRule(72, rules);
		save(DAY, 0, 150, 0f, "", fast);
		save(0, 0, 72, 0f, "", normal);

		ReportGridActivity grid = openHealthGrid();
		List<View> rows = rows(grid);
		int red = grid.getResources().getColor(R.color.red_color);
		int plain = grid.getResources().getColor(R.color.text_color);
		// 新的在前：72 正常，150 标红，结论也标红
		assertEquals(plain, ((android.widget.TextView) ((LinearLayout) rows.get(0)).getChildAt(3)).getCurrentTextColor());
		assertEquals(red, ((android.widget.TextView) ((LinearLayout) rows.get(1)).getChildAt(3)).getCurrentTextColor());
		assertEquals(red, ((android.widget.TextView) ((LinearLayout) rows.get(1)).getChildAt(5)).getCurrentTextColor());
		// 结论：检测时评定的健康等级的结论
		assertEquals("正常", text(((LinearLayout) rows.get(0)).getChildAt(5)));
		assertEquals("轻度异常", text(((LinearLayout) rows.get(1)).getChildAt(5)));
	}

	/**
	 * The date period "0" is the custom one, which makes the date fields editable. A reversed
	 * range must give the date error. The second pair of dates is 94 days apart, which is past the
	 * 93-day limit. Neither click may start the grid.
	 */
	@Test
	public void stepRejectsReversedOrTooLongRanges() throws Exception {
		final ReportStep1Activity step1 = start(ReportStep1Activity.class, intentFor(ReportStep1Activity.class, new Bundle()));
		((ExtSpinner) step1.findViewById(R.id.selDate)).selectValue("0");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Wrapping the click in a Runnable lets nextToast run it and then wait for the toast,
		// which is posted later.
		Runnable ok = new Runnable() {
			public void run() {
				clickButton(step1, step1.getString(R.string.btn_report_ok));
			}
		};
		((android.widget.TextView) step1.findViewById(R.id.txtBeginDate)).setText("2026-11-10");
		((android.widget.TextView) step1.findViewById(R.id.txtEndDate)).setText("2026-11-01");
		assertEquals(step1.getString(R.string.lbl_report_select_date_error), nextToast(ok));
		// 最多 93 天
		((android.widget.TextView) step1.findViewById(R.id.txtBeginDate)).setText("2026-08-01");
		((android.widget.TextView) step1.findViewById(R.id.txtEndDate)).setText("2026-11-03");
		assertEquals(step1.getString(R.string.bp_trent_chart_too_long_period), nextToast(ok));
		assertEquals(null, shadowOf(step1).peekNextStartedActivity());
	}

	@Test
	public void blankDateOpensThePickerOnToday() throws Exception {
		ReportStep1Activity step1 = start(ReportStep1Activity.class, intentFor(ReportStep1Activity.class, new Bundle()));
		((ExtSpinner) step1.findViewById(R.id.selDate)).selectValue("0");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((android.widget.TextView) step1.findViewById(R.id.txtBeginDate)).setText("");
		clickButton(step1, step1.getString(R.string.btn_report_begin_date));
		android.widget.DatePicker picker = ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		java.util.Calendar today = java.util.Calendar.getInstance();
		assertEquals(today.get(java.util.Calendar.YEAR), picker.getYear());
		assertEquals(today.get(java.util.Calendar.MONTH), picker.getMonth());
		assertEquals(today.get(java.util.Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
	}

	/** 按日期范围选条件的报告第一步：条件页的布局，本用户，时段自定义 */
	public static class DateRangeStep extends ReportSelectDateActivity {
		/**
		 * A minimal subclass that supplies only the hooks ReportSelectDateActivity needs: the
		 * condition-page layout and the grid as the target.
		 */
		protected int getLayoutId() {
			return R.layout.report_step1;
		}

		/**
		 * Fills the user spinner with one entry whose value is the user_id extra, and the date
		 * spinner with only the custom period "0". The base class then reads the typed dates
		 * directly.
		 */
		protected void setupViews() {
			((ExtSpinner) findViewById(R.id.selUser)).setEntriesWithExtras(new String[] { "" + getIntent().getIntExtra("user_id", 0) },
					new String[] { "王芳" }, new String[] { "\n0" });
			((ExtSpinner) findViewById(R.id.selDate)).setEntries(new String[] { "0" }, new String[] { "自定义" });
		}

		protected Class getTargetClass() {
			return ReportGridActivity.class;
		}

		/**
		 * Left empty, so the grid's extras checked in dateRangeStepPassesTheChosenUserAndDatesOn
		 * come only from what the base class puts in.
		 */
		protected void fillReturnBundle(Bundle bnd) {
		}

		protected void prepareExit() {
		}
	}

	/**
	 * The picker opens on the date already typed. Month index 10 is the eleventh month because
	 * DatePicker months are zero-based. After OK, the grid intent must carry the user id and both
	 * date strings unchanged.
	 */
	@Test
	public void dateRangeStepPassesTheChosenUserAndDatesOn() throws Exception {
		Bundle extras = new Bundle();
		extras.putInt("user_id", userId);
		DateRangeStep step = start(DateRangeStep.class, intentFor(DateRangeStep.class, extras));
		((android.widget.TextView) step.findViewById(R.id.txtBeginDate)).setText("2026-11-01");
		((android.widget.TextView) step.findViewById(R.id.txtEndDate)).setText("2026-11-10");
		// 开始日期：对话框从已填的日期开始
		AppStart.press(step, R.id.btnBeginDate);
		android.widget.DatePicker picker = ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(2026, picker.getYear());
		assertEquals(10, picker.getMonth());
		assertEquals(1, picker.getDayOfMonth());
		// Dismissing the picker first keeps it from being mistaken for a later dialog.
		ShadowDialog.getLatestDialog().dismiss();

		AppStart.press(step, R.id.btnOk);
		Intent next = shadowOf(step).getNextStartedActivity();
		assertEquals(ReportGridActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(userId, next.getIntExtra("user_id", 0));
		assertEquals("2026-11-01", next.getStringExtra("begin_date"));
		assertEquals("2026-11-10", next.getStringExtra("end_date"));
	}

	/**
	 * The exported sheet is read back with jxl, whose getCell takes column then row. The header
	 * sits on row 1 and the data starts on row 2, newest first, so 4 rows means two leading rows
	 * plus two records. The file's folder must start with the user's nickname.
	 */
	@Test
	public void exportWritesAWorkbookAndSharesIt() throws Exception {
		save(0, 98, 72, 36.5f, "");
		save(DAY, 97, 75, 36.8f, "");

		ReportGridActivity grid = openHealthGrid();
		shadowOf(grid).clickMenuItem(R.id.menu_chart_export);

		Intent chooser = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(uri.getPath());
		assertTrue(file.getName().endsWith(".xls"));
		assertTrue(file.getParentFile().getName().startsWith("王芳"));

		jxl.Workbook book = jxl.Workbook.getWorkbook(file);
		jxl.Sheet sheet = book.getSheet(0);
		assertEquals(grid.getString(R.string.item_report_health_title), sheet.getName());
		assertEquals(grid.getString(R.string.col_date), sheet.getCell(1, 1).getContents());
		assertEquals("98", sheet.getCell(2, 2).getContents());
		assertEquals("75", sheet.getCell(3, 3).getContents());
		assertEquals(4, sheet.getRows());
		// Closing the workbook releases the file.
		book.close();
	}
}
