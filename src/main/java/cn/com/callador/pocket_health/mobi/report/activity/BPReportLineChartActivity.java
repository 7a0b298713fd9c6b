/*
 * Shows blood pressure history as a line chart whose points are averages of readings grouped by
 * day, week or month, or one point per reading in other modes. setupViews builds the legend and
 * calls changeMode, which clears the chart and queues a BPReportDataLoader behind a network check.
 * setRecords groups the incoming records into chartData according to the shared mode field.
 * handleMessage then hands mode and chartData to the chart on message 1. formatLabel and
 * formatValue turn a group's date into the first and last day of its week or month for display.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.report.widget.BPLineChartReportView;
import cn.com.callador.pocket_health.mobi.report.widget.ReportRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.plan.FadeViewController;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BPReportLineChartActivity extends BPHistoryReportBaseActivity {
	
	/**
	 * Holds "day", "week", "month", "record" or "point"; changeMode sets it, and setRecords,
	 * formatLabel, formatValue and showMenu read it.
	 */
	String mode = "day";
	BPLineChartReportView chartView;
	FadeViewController fadeController;
	/**
	 * Read in point mode by formatLabel and formatValue, and by showMenu for the point-detail menu
	 * entry.
	 */
	ReportRecord reportRecord;
	
	/**
	 * Rebuilt by setRecords and pushed to the chart when message 1 is handled.
	 */
	private List chartData;
	
	@Override
	protected final int getReportType() {
		return 0;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.bp_report_line_chart;
	}

	@Override
	protected final void onDataReady() { }

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {  }

	@Override
	protected final void setupViews() {
		// The handler is built with this activity as its callback, so its messages reach
		// handleMessage.
		handler = new Handler(this);
		dataLoader = new NetworkPrompt();
		chartView = (BPLineChartReportView)findViewById(R.id.vw_bp_line_chart);
		((HorizontalScrollView)chartView.getParent()).getViewTreeObserver().addOnGlobalLayoutListener(new LineChartLayoutListener(this));
		chartView.setSelectionListener(new LineChartPointListener(this));
		initTabPage(1);
		fadeController = new FadeViewController(this, findViewById(R.id.vw_floating_toolbar), handler);
		
		// 底部图例：每项为"颜色,说明"
		LinearLayout bottomPanel = (LinearLayout)findViewById(R.id.vw_bp_report_bottom);
		String[] colors = getResources().getStringArray(R.array.bp_ext_report_levels);
		float bpDensity = getResources().getDisplayMetrics().density;
				
		for (int i = 0; i < colors.length; i++) {
			// Each entry is split at its first comma, e.g. "#FF0000,High" gives a #FF0000 swatch
			// labelled "High"; an entry without a comma makes substring throw.
			String color = colors[i].substring(0, colors[i].indexOf(','));
			String colorText = colors[i].substring(colors[i].indexOf(',') + 1);
			TextView text = new TextView(this);
			// Sizes are in dp converted by density, so at density 2.0 the swatch is 24 by 24 px.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(12 * bpDensity), (int)(12 * bpDensity));
			params.setMargins((int)(10 * bpDensity), 0, (int)(8 * bpDensity), 0);
			text.setLayoutParams(params);
			text.setBackgroundColor(Color.parseColor(color));
			bottomPanel.addView(text);
			text = new TextView(this);
			text.setText(colorText);
			text.setTextColor(getResources().getColor(R.color.text_color));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			bottomPanel.addView(text);
		}
		
		// The first load starts only after the chart and legend exist.
		changeMode("day");
		
	    LinearLayout bpReportBottom = (LinearLayout)findViewById(R.id.vw_bp_report_bottom);
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screens under 800 px wide get the legend wrapped in a 40 dp high HorizontalScrollView so
		// it scrolls sideways; the wrapper is added as the last child of the old parent.
		if (metrics.widthPixels < 800) {
			ViewGroup parent = (ViewGroup)bpReportBottom.getParent();
			parent.removeView(bpReportBottom);
			int scanboxHeight = (int)(40 * getResources().getDisplayMetrics().density);
			HorizontalScrollView bpReportBottomParent = new HorizontalScrollView(this);
			bpReportBottomParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, scanboxHeight));
			bpReportBottomParent.addView(bpReportBottom);
			// FrameLayout params are used because the legend's new parent is a scroll view.
			bpReportBottom.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, scanboxHeight));
			bpReportBottomParent.setBackgroundResource(R.drawable.sub_title_bg);
			parent.addView(bpReportBottomParent);
		} else {
			bpReportBottom.setBackgroundResource(R.drawable.sub_title_bg);
		}
	}

	@Override
	protected final void prepareExit() {  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the general menu without the point-detail entry and consumes the
		// event.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 means the data is ready: the chart gets the mode before the data, is resized
		// to fit, redrawn, and a tick sound is requested by broadcast.
		if (msg.what == 1) {
			showContent();
			chartView.setMode(mode);
			chartView.setData(chartData);
			refreshChartSize();
			chartView.postInvalidate();
			Intent intent = new Intent(getPackageName() + ".AddMusicQueue");
			intent.putExtra("resId", R.raw.tick_01);
			sendBroadcast(intent);
		} else if (msg.what == 101) {
			fadeController.fadeOut();
		}
		return false;
	}

	@Override
	protected final void setRecords(List records) {
		this.chartData = new ArrayList();
		
		Date datePrefix = null;
		float weightTotal = 0.0f;
		float heightTotal = 0.0f;
		float bmiTotal = 0.0f;
		int recordCount = 0;
		int traceCount = 0;
		BpRangeConfig rangeConfig = new BpRangeConfig(this);
		for (int i = 0; i < records.size(); i++) {
			Record record = (Record)records.get(i);
			if (datePrefix == null) {
				datePrefix = record.getCheckDate();
			}
			// The last record has no successor, so fallen stays true and it always closes the open
			// group.
			boolean hasNext = i < records.size() - 1;
			boolean fallen = true; // 是否结束当前统计周期
			boolean append = false; // 曲线连续性
			if (hasNext) {
				Record nextRecord = (Record)records.get(i + 1);
				boolean samePeriod;
				// Day mode groups records whose date keys match.
				if (mode.equals("day")) {
					samePeriod = DateTimeUtil.diffDateKeys(record.getCheckDate(), nextRecord.getCheckDate()) == 0;
				} else if (mode.equals("week")) {
					// weekStart is local midnight of the most recent Sunday, since getDay is 0 on
					// Sunday.
					Date now = new Date();
					long weekStart = localSeconds(new Date(now.getTime() - now.getDay() * 86400000L));
					weekStart = weekStart - weekStart % 86400L;
					long recordDay = localSeconds(record.getCheckDate());
					recordDay = recordDay - recordDay % 86400L;
					long nextDay = localSeconds(nextRecord.getCheckDate());
					nextDay = nextDay - nextDay % 86400L;
					// Both days are turned into week indexes relative to weekStart, e.g. six days
					// before it gives floor(-6/7) = -1 and eight days before gives floor(-8/7) =
					// -2, so those two fall in different groups.
					samePeriod = (int)(Math.floor((recordDay - weekStart) * 1.0 / 86400.0 / 7.0)
							- Math.floor((nextDay - weekStart) * 1.0 / 86400.0 / 7.0)) == 0;
				} else {
					// Both the month number and the year are compared.
					samePeriod = mode.equals("month") && record.getCheckDate().getMonth() == nextRecord.getCheckDate().getMonth()
							&& record.getCheckDate().getYear() == nextRecord.getCheckDate().getYear();
				}
				// Any mode other than day, week or month leaves samePeriod false, so each record
				// becomes its own point.
				fallen = !samePeriod;
				// append ignores the mode and is true only when the next record shares the date
				// key; it drives traceCount.
				append = DateTimeUtil.diffDateKeys(record.getCheckDate(), nextRecord.getCheckDate()) == 0;
			}
			
			// Only readings with positive sbp and dbp enter the sums; weightTotal takes sbp,
			// heightTotal dbp and bmiTotal ptt.
			if (record.getSbp() > 0 &&
    				record.getDbp() > 0) {
				weightTotal += record.getSbp();
				heightTotal += record.getDbp();
				bmiTotal += record.getPtt();
				recordCount++;
			}
			
			if (fallen) {
				ReportRecord dataPoint = new ReportRecord();
				// Averages over the valid readings, e.g. 120/80 and 130/90 in one day give 125 and
				// 85.
				dataPoint.setOxygen(weightTotal/recordCount);
				dataPoint.setHeartRate(heightTotal/recordCount);
				dataPoint.setWeight(bmiTotal/recordCount);
				// Id, user and sample date come from the group's last record, while the check date
				// is its first record's date.
				dataPoint.setId(record.getId());
				dataPoint.setRemoteId(record.getUserId());
				dataPoint.setCheckDate(datePrefix);
				dataPoint.setSampleDate(record.getCheckDate());
				dataPoint.setOxygenLevel(rangeConfig.findRangeByValue(dataPoint.getOxygen(), 1).getConfidence());
				dataPoint.setHeartRateLevel(rangeConfig.findRangeByValue(dataPoint.getHeartRate(), 2).getConfidence());
				// The combined level is the higher of the two levels, e.g. 2 and 3 give 3, but 0
				// whenever either level is 0.
				int yAxisRangeMax = Math.max(dataPoint.getOxygenLevel(), dataPoint.getHeartRateLevel());
				if (dataPoint.getOxygenLevel() == 0 || dataPoint.getHeartRateLevel() == 0) {
					yAxisRangeMax = 0;
				}
				dataPoint.setTemperatureLevel(yAxisRangeMax);
				dataPoint.setRemarkLevel(recordCount);
				// traceCount is read before this record updates it, so it counts only earlier
				// readings.
				dataPoint.setHealthLevel(traceCount);
				chartData.add(dataPoint);
				weightTotal = 0.0f;
				heightTotal = 0.0f;
				bmiTotal = 0.0f;
				recordCount = 0;
				// Clearing datePrefix makes the next record start a new group.
				datePrefix = null;
			}
			
			if (record.getSbp() > 0 &&
    				record.getDbp() > 0) {
				// traceCount grows while valid readings are followed by a same-day record and
				// resets otherwise; invalid readings leave it unchanged.
				if (append) {
					traceCount++;
				} else {
					traceCount = 0;
				}
			}
		}
		
	}
	
	private static long localSeconds(Date date) {
		// Adding the default zone's offset makes the modulo by 86400 land on local midnight, e.g.
		// 28800000 ms is added in UTC+8.
		return (date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / 1000L;
	}
	
	@Override
	protected final String formatLabel(String label) {
		try {
			SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Point mode ignores the label and shows the selected record's check date.
			if (mode.equals("point")) {
				label = dateOnlyFormat.format(reportRecord.getCheckDate());
			} else if (mode.equals("week")) {
				// The label, parsed as yyyy-MM-dd, is moved back to Sunday, e.g. a Wednesday
				// (getDay 3) goes back 3 days; a parse failure returns the label unchanged.
				Date datetime = dateTimeFormat.parse(label + " 00:00:00");
				label = dateOnlyFormat.format(new Date(datetime.getTime() - datetime.getDay() * 24L * 60L * 60L * 1000L));
			} else if (mode.equals("month")) {
				Date datetime = dateTimeFormat.parse(label + " 00:00:00");
				// Moves back getDate - 1 days to the first of the month.
				label = dateOnlyFormat.format(new Date(datetime.getTime() - (datetime.getDate() - 1) * 24L * 60L * 60L * 1000L));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return label;
	}
	
	@Override
	protected final String formatValue(String value) {
		try {
			SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (mode.equals("point")) {
				value = dateOnlyFormat.format(reportRecord.getSampleDate());
			} else if (mode.equals("week")) {
				Date datetime = dateTimeFormat.parse(value + " 00:00:00");
				// Moves forward to Saturday, e.g. a Wednesday goes forward 3 days.
				value = dateOnlyFormat.format(new Date(datetime.getTime() + (6 - datetime.getDay()) * 24L * 60L * 60L * 1000L));
			} else if (mode.equals("month")) {
				Date datetime = dateTimeFormat.parse(value + " 00:00:00");
				Date begin = new Date(datetime.getTime() - (datetime.getDate() - 1) * 24L * 60L * 60L * 1000L);
				Calendar cal = Calendar.getInstance();
				cal.setTime(begin);
				// The first of the month plus one month minus one day gives the month's last day,
				// e.g. day 30 in a 30-day month.
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.DATE, -1);
				value = dateOnlyFormat.format(cal.getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	final void changeMode(String mode) {
		// The old bitmap and selection are dropped before the new data arrives.
		chartView.releaseBitmap(); chartView.clearSelection();
		// mode is set before the loader is queued, so setRecords groups by the new mode.
		this.mode = mode;
		dataLoader.addPendingTask(new BPReportDataLoader(this));
		dataLoader.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}
	
	final void refreshChartSize() {
		// The chart computes its own width and height; FrameLayout params match its scroll view
		// parent.
		int[] chartSize = chartView.computeMeasuredSize();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(chartSize[0], chartSize[1]);
		chartView.setLayoutParams(params);
	}
	
	public void btnLineChartSetting_onClick(View view) {
		showMenu(false);
	}
	
	public void btnPointsMore_onClick(View view) {
		showMenu(true);
	}
	
	public void btnExportChart_onClick(View view) {
		SimpleDateFormat fmt = new SimpleDateFormat(getResources().getString(R.string.report_list_date_long_format));
		String packageName = CheckDataHolder.getInstance().getTitle();
		String path = packageName + File.separatorChar + getTitle().toString();
		// Exports go to a folder named by the session title joined with the activity title.
		new File(path).mkdirs();
		String fileName;
		int trace = 0;
		// Adds _1, _2 and so on until the name is unused, e.g. a second export with the same time
		// text becomes "..._1.jpg".
		while (true) {
			fileName = path + File.separatorChar +
					fmt.format(new Date()) + (trace == 0 ? "" : "_" + trace) + ".jpg";
			if (!new File(fileName).exists()) {
				break;
			}
			trace++;
		}
		
		Bitmap bmp = chartView.createSnapshot();
		boolean ok = true;
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			// JPEG at quality 90; on any exception the file is not shared and an error toast is
			// shown.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		if (ok) {
			ShareUtils.openFile(this, getTitle().toString(), fileName);
		} else {
			ToastUtil.showToastRes(this, R.string.msg_chart_export_error);
		}
	}
	
	// 菜单项选中后的处理
	static void onMenuItemSelected(BPReportLineChartActivity activity, String key) {
		// "condition" sets the default-chart flag in the session extras and goes back; keys that
		// are modes switch the mode; other keys are ignored.
		if ("condition".equals(key)) {
			CheckDataHolder.getInstance().getExtras().putBoolean("showBPLineDefault", true);
			activity.btnBack_onClick(null);
		} else if (key.equals("record") || key.equals("day") || key.equals("week") || key.equals("month") || key.equals("point")) {
			activity.changeMode(key);
		}
	}
	
	private void showMenu(boolean pointMenu) {
		List menus = new ArrayList();
		List menuKeys = new ArrayList();
		// The point-detail entry is added first and only outside record and point modes, with
		// ${POINT} replaced by the chart's label for reportRecord.
		if (pointMenu && !mode.equals("record") && !mode.equals("point")) {
			String label = getResources().getString(R.string.bp_line_chart_point_detail).replace("${POINT}", chartView.formatLabel(reportRecord, true));
			String menuItem = label.substring(label.indexOf(',') + 1);
			String menuKey = label.substring(0, label.indexOf(','));
			menus.add(menuItem);
			menuKeys.add(menuKey);
		}
		// Entries are "key,text" split at the first comma, so menus and menuKeys stay
		// index-aligned for the dialog.
		String[] menuItems = getResources().getStringArray(R.array.bp_line_chart_menu);
		for (int i = 0; i < menuItems.length; i++) {
			String menuItem = menuItems[i].substring(menuItems[i].indexOf(',') + 1);
			String menuKey = menuItems[i].substring(0, menuItems[i].indexOf(','));
			menus.add(menuItem);
			menuKeys.add(menuKey);
		}
		showDialog2(new BPReportLineChartMenuDialog(this, this, (String[])menus.toArray(new String[0]), (String[])menuKeys.toArray(new String[0])));
	}
}
