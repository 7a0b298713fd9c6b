/*
 * Tests the statistics screens over records written straight into the database in setUp: one
 * object, "水杯", and three readings on two days. chooseAndOk drives SurfTempStatStep1Activity to
 * that object and a display mode and returns the intent for the grid or line-chart activity.
 * Exports go under the temporary folder set as the CheckDataHolder title, in "<activity
 * title>/水杯", and after each export an intent wrapping ACTION_VIEW for the file is started. The
 * tap test rebuilds the chart's column and value layout from its scale, range and step to find
 * where today's point is drawn.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.temp.model.TempEntry;
import cn.com.callador.pocket_health.mobi.temp.model.TempRecord;
import cn.com.callador.pocket_health.mobi.temp.widget.TempGridView;
import cn.com.callador.pocket_health.mobi.temp.widget.TempLineChartView;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;

/**
 * 温度统计：已保存的记录按对象和时段查出，显示为表格和曲线图，并导出 Excel / 图片后打开
 */
@RunWith(AppTestRunner.class)
public class TempStatTest {

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so every export
	 * directory starts out empty.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DeviceCheckFixture.start(app);
		// CheckDataHolder is a shared singleton, so any saved state left over from earlier work is
		// cleared before the conditions screen opens.
		CheckDataHolder.getInstance().setSavedState(null);
		// 导出目录（启动时设为存储卡上的应用目录）
		CheckDataHolder.getInstance().setTitle(folder.getRoot().getAbsolutePath());

		DatabaseHelper db = new DatabaseHelper(app);
		TempEntry type = new TempEntry();
		type.setParentTypeId(1);
		type.setTypeName("水杯");
		// The records below use type id 1, which relies on this type being the first row saved.
		db.saveTempTypeConfig(type);
		// 近三天的三条表面温度记录（今天两条）
		save(db, 36.2f, -2, 9);
		save(db, 36.8f, 0, 8);
		save(db, 37.4f, 0, 10);
		db.close();
	}

	private static void save(DatabaseHelper db, float celsius, int dayOffset, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		// Only the hour and minute are set, and the seconds come from now; offset −2 at hour 9
		// comes before today's 8:00 and 10:00, so the order by time is 36.2, 36.8, 37.4.
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		TempRecord r = new TempRecord();
		r.setObjectName("水杯");
		r.setTempTypeId(1);
		r.setParentTypeId(1);
		r.setTemperature(celsius);
		r.setTestDate(c.getTime());
		db.saveTempRecord(r);
	}

	/** 统计条件页：选对象“水杯”、默认时段（最近一周）、所选显示方式 → 确定 */
	private Intent chooseAndOk(String chartType) {
		Intent intent = new Intent(app, SurfTempStatStep1Activity.class);
		intent.putExtras(new Bundle());
		SurfTempStatStep1Activity step1 = Robolectric.buildActivity(SurfTempStatStep1Activity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ExtSpinner types = (ExtSpinner) step1.findViewById(R.id.selTempType);
		assertEquals("水杯", types.getEntries()[1]);
		// Index 1 is the object saved in setUp; the check above makes sure it is there.
		types.setSelection(1);
		((ExtSpinner) step1.findViewById(R.id.selChartType)).selectValue(chartType);
		// 时段“最近一周”填好起止日期
		assertTrue(((TextView) step1.findViewById(R.id.txtEndDate)).getText().length() == 10);
		// OK starts the grid or line-chart activity according to the display mode chosen.
		step1.findViewById(R.id.btnOk).performClick();
		Intent next = shadowOf(step1).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	@Test
	public void gridListsSavedRecordsAndExportsAnExcelFile() throws Exception {
		Intent next = chooseAndOk("grid");
		assertEquals(SurfTempStatGridActivity.class.getName(), next.getComponent().getClassName());
		SurfTempStatGridActivity grid = Robolectric.buildActivity(SurfTempStatGridActivity.class, next).setup().get();

		ListAdapter rows = ((ListView) grid.findViewById(R.id.lstTemperature)).getAdapter();
		// All three records fall within the default last week.
		assertEquals(3, rows.getCount());
		View first = rows.getView(0, null, null);
		assertEquals("1.", ((TextView) first.findViewById(R.id.txtRowIndex)).getText().toString());
		// The first row is the oldest record: 36.2 °C × 9/5 + 32 = 97.16, shown as 97.2 °F.
		assertEquals("97.2", ((TextView) first.findViewById(R.id.txtTemperatureF)).getText().toString());
		assertEquals("36.2", ((TextView) first.findViewById(R.id.txtTemperatureC)).getText().toString());

		shadowOf(grid).clickMenuItem(R.id.menu_chart_export);
		// The export path is the title folder, then the activity title, then the object name.
		File dir = new File(folder.getRoot(), grid.getTitle() + File.separator + "水杯");
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".xls"));
		Workbook book = Workbook.getWorkbook(files[0]);
		Sheet sheet = book.getSheet(0);
		// jxl's getCell takes column first, then row; 4 rows are a header plus three records, and
		// cell (3,3) is the last record's Celsius value.
		assertEquals(4, sheet.getRows());
		assertEquals("37.4", sheet.getCell(3, 3).getContents());
		book.close();
		// 导出后打开文件
		Intent open = shadowOf(grid).getNextStartedActivity();
		// The started intent carries the actual view intent in EXTRA_INTENT.
		Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(files[0]), view.getData());
	}

	@Test
	public void lineChartShowsSavedRecordsAndExportsAPicture() throws Exception {
		Intent next = chooseAndOk("line_chart");
		assertEquals(SurfTempStatLineChartActivity.class.getName(), next.getComponent().getClassName());
		SurfTempStatLineChartActivity line = Robolectric.buildActivity(SurfTempStatLineChartActivity.class, next).setup().get();
		TempLineChartView chart = (TempLineChartView) line.findViewById(R.id.objTempLineChart);
		assertEquals(3, chart.getPoints().size());
		// 范围由记录得出：36.2..37.4 → 36..38
		assertEquals(36f, chart.getMinValue(), 0.001f);
		assertEquals(38f, chart.getMaxValue(), 0.001f);

		// 画到屏幕上后导出图片
		if (chart.getWidth() == 0)
			chart.layout(0, 0, 480, 320);
		// Math.max keeps the bitmap at least 1×1, since createBitmap rejects a zero width or
		// height; the chart is drawn before the export.
		Bitmap screen = Bitmap.createBitmap(Math.max(chart.getWidth(), 1), Math.max(chart.getHeight(), 1), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(screen));
		shadowOf(line).clickMenuItem(R.id.menu_chart_export);
		File[] files = new File(folder.getRoot(), line.getTitle() + File.separator + "水杯").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));
		// The picture file must be non-empty, not just created.
		assertTrue(files[0].length() > 0);
		Intent open = shadowOf(line).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// 菜单切换到表格
		shadowOf(line).clickMenuItem(R.id.menu_temp_grid);
		// The grid menu item starts the grid activity straight from the chart.
		assertEquals(SurfTempStatGridActivity.class.getName(),
				shadowOf(line).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backToConditionsRestoresTheChosenPeriod() throws Exception {
		Intent intent = new Intent(app, SurfTempStatStep1Activity.class);
		intent.putExtras(new Bundle());
		SurfTempStatStep1Activity step1 = Robolectric.buildActivity(SurfTempStatStep1Activity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((ExtSpinner) step1.findViewById(R.id.selTempType)).setSelection(1);
		((ExtSpinner) step1.findViewById(R.id.selDate)).selectValue("30");
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing OK is what records the chosen period of 30 days.
		step1.findViewById(R.id.btnOk).performClick();

		// 再次进入条件页时恢复上次的时段
		SurfTempStatStep1Activity again = Robolectric.buildActivity(SurfTempStatStep1Activity.class, intent).setup().get();
		// A new activity built from the same intent shows "30", so the choice outlives the first
		// activity.
		assertEquals("30", ((ExtSpinner) again.findViewById(R.id.selDate)).getSelectedValue());
	}


	@Test
	public void tappingADayColumnListsEachRecordOfThatDay() throws Exception {
		Intent next = chooseAndOk("line_chart");
		SurfTempStatLineChartActivity line = Robolectric.buildActivity(SurfTempStatLineChartActivity.class, next).setup().get();
		TempLineChartView chart = (TempLineChartView) line.findViewById(R.id.objTempLineChart);
		// Without a layout the chart has zero size, and the touch position below would be
		// meaningless.
		if (chart.getWidth() == 0)
			chart.layout(0, 0, 480, 320);

		// 设置 → 横轴“按天” → 确定：今天的两条记录合为一列
		shadowOf(line).clickMenuItem(R.id.menu_chart_setting);
		View setting = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((ExtSpinner) setting.findViewById(R.id.selXunit)).selectValue("1");
		AppStart.clickButton(ShadowDialog.getLatestDialog(), line.getString(R.string.btn_ok));
		// Choosing x unit "1" sets the chart's mode to 1.
		assertEquals(1, chart.getMode());
		// Drawn at its laid-out size after the mode change and before the touch, the chart shows
		// the day columns.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));

		// 点第二列（今天）的点
		Paint p = new Paint();
		p.setTextSize(16 * chart.getScale());
		float textHeight = p.getFontMetrics().bottom - p.getFontMetrics().top;
		// Columns start at 1.8 text heights and widen to share the width when three columns plus
		// three text-height margins fit: with a 480 px width and a 20 px text height, (480 − 60) /
		// 3 = 140, so x = 40 + 280 = 320.
		float columnWidth = 1.8f * textHeight;
		if (columnWidth * 3 + 3 * textHeight < chart.getWidth())
			columnWidth = (chart.getWidth() - 3 * textHeight) / 3f;
		float plotHeight = chart.getHeight() - 3 * textHeight;
		float realMinY = chart.getMinValue() - chart.getStep();
		float sum = 0;
		sum += 36.8f;
		sum += 37.4f;
		// The y value is today's average, (36.8 + 37.4) / 2 = 37.1, placed on a scale from min −
		// step up to max, with the bottom of the plot at 1.5 text heights plus plotHeight.
		float y = 1.5f * textHeight + plotHeight - (sum / 2 - realMinY) * plotHeight / (chart.getMaxValue() - realMinY);
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2 * textHeight + 2 * columnWidth, y, 0));
		// 提示由后台线程交给主线程显示(别的测试留下的线程也可能弹出提示，只取列出记录的那条)
		String tip = null;
		// Up to 250 rounds of 20 ms, about five seconds, for the background thread to post its
		// toast.
		for (int wait = 0; wait < 250 && tip == null; wait++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			String text = ShadowToast.getTextOfLatestToast();
			// Only a toast that lists the 37.4 record counts, so toasts left by other threads are
			// skipped.
			if (text != null && text.contains("37.4")) {
				tip = text;
			}
		}

		// 提示逐条列出该列的记录（两条，都是今天），各显示自己的温度
		assertNotNull(tip);
		String[] lines = tip.split("\n");
		// One line per record in the day's column, in time order: 8:00 (36.8), then 10:00 (37.4).
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].contains("36.8"));
		assertTrue(lines[1], lines[1].contains("37.4"));
	}

	@Test
	public void clearedSettingFieldLeavesTheChartAsItWas() throws Exception {
		Intent next = chooseAndOk("line_chart");
		SurfTempStatLineChartActivity line = Robolectric.buildActivity(SurfTempStatLineChartActivity.class, next).setup().get();
		TempLineChartView chart = (TempLineChartView) line.findViewById(R.id.objTempLineChart);

		// 设置 → 清空最低值 → 确定：对话框不关，曲线图不变
		shadowOf(line).clickMenuItem(R.id.menu_chart_setting);
		View setting = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((TextView) setting.findViewById(R.id.txtChartMinValue)).setText("");
		// With the minimum field empty, OK leaves the dialog open and the chart keeps its range of
		// 36 to 38.
		AppStart.clickButton(ShadowDialog.getLatestDialog(), line.getString(R.string.btn_ok));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(36f, chart.getMinValue(), 0.001f);
		assertEquals(38f, chart.getMaxValue(), 0.001f);
	}
}
