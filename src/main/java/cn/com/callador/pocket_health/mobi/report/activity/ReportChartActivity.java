/*
 * Shows a user's health measurements as a chart, taking the records either from the cached history
 * in CheckDataHolder or from a database query built from CheckDataHolder's extras. setupViews
 * loads the records and sets chart mode 1 and the data type from the intent's "tab_title". It then
 * registers this activity as the chart's Handler callback and attaches a layout listener to the
 * chart's scrolling parent. The static helpers switchMode and exportChart take the activity as an
 * argument. Switching mode re-feeds the records, resizes the chart and recomputes the summary
 * text; a tap message from the chart shows a toast describing one data point.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.ReportChart;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.OptionDialog;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Messages the chart sends through its Handler come back to handleMessage on the main thread.
 */
public class ReportChartActivity extends ReportActivity implements Handler.Callback {
	/**
	 * Created in setupViews and passed to the chart, so chart callbacks only work after setupViews
	 * has run.
	 */
	private Handler handler;
	/**
	 * Assigned in setupViews and null before it; the static helpers and the summary code all read
	 * it.
	 */
	ReportChart chart;

	// 切换图表模式并重新绘制
	static void switchMode(ReportChartActivity activity, int mode) {
		// Choosing the mode that is already active does nothing, so no redraw or layout pass
		// happens.
		if (activity.chart.getMode() != mode) {
			activity.chart.setMode(mode);
			// The chart's own records are set again after the mode change, before recycleBitmap
			// and a redraw request.
			activity.chart.setRecords(activity.chart.getRecords());
			activity.chart.recycleBitmap();
			activity.chart.postInvalidate();
			// Size and summary are refreshed after the chart is reconfigured, because both read
			// values that depend on the current mode.
			activity.updateChartLayout();
			activity.updateReportResult();
		}
	}

	// 将图表导出为图片并分享
	static void exportChart(ReportChartActivity activity) {
		// Becomes true only if compressing and closing the stream both finish without throwing.
		boolean isSuccess = false;
		ReportChart reportChart = (ReportChart) activity
				.findViewById(R.id.objReportChart);
		SimpleDateFormat sdf = new SimpleDateFormat(activity.getResources()
				.getString(R.string.report_list_date_long_format));

		String pathReport = CheckDataHolder.getInstance().getTitle()
				+ File.separatorChar + activity.getTitle().toString();
		// The result of mkdirs is ignored; if the folder cannot be made, opening the stream throws
		// and the error toast is shown.
		new File(pathReport).mkdirs();

		String fileName;
		int fileIndex = 0;
		// Finds the first unused name: if "<stamp>.jpg" exists it tries "<stamp>_1.jpg", then
		// "<stamp>_2.jpg", and so on. The timestamp is re-formatted on each pass, so it can change
		// between tries.
		while (true) {
			fileName = pathReport + File.separatorChar
					+ sdf.format(new Date())
					+ (fileIndex == 0 ? "" : ("_" + fileIndex)) + ".jpg";
			if (!new File(fileName).exists()) {
				break;
			}
			fileIndex++;
		}

		Bitmap bitmap = reportChart.exportBitmap();
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			// JPEG at quality 90 (range 0 to 100).
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isSuccess) {
			// Shares the saved file on success; any exception while writing leads to the error
			// toast instead.
			ShareUtils.share(activity, activity.getTitle().toString(), fileName);
		} else {
			ToastUtil.showToastRes(activity, R.string.msg_chart_export_error);
		}
	}

	final void updateChartLayout() {
		int[] wh = chart.getPreferredSize();
		// The chart's parent is a HorizontalScrollView, which is a FrameLayout, so FrameLayout
		// params fit; wh[0] is the width and wh[1] the height.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wh[0], wh[1]);
		chart.setLayoutParams(lp);
	}

	final void updateReportResult() {
		// 获取报告类型
		String tabTitle = getIntent().getExtras().getString("tab_title");
		TextView cc = (TextView) findViewById(R.id.txtHealthReportResult);
		// With fewer than 5 counted days the no-data text wins whatever the abnormal count. From 5
		// days up, fewer than 3 abnormal readings gives the "good" text. For example, 7 days with
		// 2 abnormal gives good and 7 days with 3 gives bad. An unknown tab title leaves the text
		// unchanged.
		if (chart.getDayCount() < 5) { // 如果统计天数小于5天
			cc.setText(R.string.health_report_no_data);
		} else {
			if (chart.getAbnormalCount() < 3) {
				if (tabTitle.equals("oxygen")) {
					cc.setText(R.string.oxygen_report_good);
				} else if (tabTitle.equals("heart_rate")) {
					cc.setText(R.string.heart_rate_report_good);
				} else if (tabTitle.equals("body_temperature")) {
					cc.setText(R.string.temperature_report_good);
				}
			} else {
				if (tabTitle.equals("oxygen")) {
					cc.setText(R.string.oxygen_report_bad);
				} else if (tabTitle.equals("heart_rate")) {
					cc.setText(R.string.heart_rate_report_bad);
				} else if (tabTitle.equals("body_temperature")) {
					cc.setText(R.string.temperature_report_bad);
				}
			}
		}
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.report_chart_activity;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}
	@Override
	protected final void setupViews() {
		List<Measurement> records = null;
		// 如果来自查询界面
		if (getIntent().getExtras().getBoolean("readOnlineDataFromCache")) {
			records = CheckDataHolder.getInstance().getHistory();
		} else {
			// The query keys come from CheckDataHolder's extras, not from this activity's intent.
			int userId = CheckDataHolder.getInstance().getExtras()
					.getInt("user_id");
			String startDate = CheckDataHolder.getInstance().getExtras()
					.getString("begin_date");
			String endDate = CheckDataHolder.getInstance().getExtras()
					.getString("end_date");
			String selectDataType = CheckDataHolder.getInstance().getExtras()
					.getString("selectDataType");
			// 从数据库读取
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			records = dbHelper.listHealthCheckRecords(userId, startDate,
					endDate, selectDataType);
			// The helper is closed straight after the single query.
			dbHelper.close();
		}

		String tabTitle = getIntent().getExtras().getString("tab_title");
		chart = (ReportChart) findViewById(R.id.objReportChart);
		// Mode 1 is the starting mode; btnMore_onClick marks "record" as current in mode 1 and
		// "day" in mode 2.
		chart.setMode(1);
		chart.setDataType(tabTitle);
		chart.setRecords(records);

		// 设置tab页内缩边距
		((LinearLayout) findViewById(R.id.vw_main)).setPadding(0, 0, 0, 0);

		// 设置tab副标题
		super.setupTabs();

		// 监听点击事件
		handler = new Handler(this);
		// Handing over the handler lets chart taps reach handleMessage.
		chart.setHandler(handler);

		// The cast requires the chart's direct parent to be a HorizontalScrollView; any other
		// parent throws ClassCastException.
		ViewTreeObserver vto = ((HorizontalScrollView) chart.getParent())
				.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ReportChartLayoutListener(this));

		// Runs after setRecords because the summary reads the chart's day and abnormal counts.
		updateReportResult();
	}
	public void btnMore_onClick(View v) {

		String[] menuItems = getResources().getStringArray(
				R.array.report_chart_menu_items);
		String[] menuTitles = new String[menuItems.length];
		String[] menuArguments = new String[menuItems.length];
		int[] menuIcons = new int[menuItems.length];
		for (int i = 0; i < menuItems.length; i++) {
			// Each array entry is "argument,title", split at the first comma. For example "day,By
			// day" gives argument "day" and title "By day". Every entry must contain a comma, or
			// substring(0, -1) throws.
			menuTitles[i] = menuItems[i].substring(menuItems[i].indexOf(',') + 1);
			menuArguments[i] = menuItems[i].substring(0,
					menuItems[i].indexOf(','));
			// The entry matching the current mode gets the ico_default_user icon and all others
			// the blank icon.
			if ((chart.getMode() == 1 && menuArguments[i]
					.equals("record"))
					|| (chart.getMode() == 2 && menuArguments[i]
							.equals("day"))) {
				menuIcons[i] = R.drawable.ico_default_user;
			} else {
				menuIcons[i] = R.drawable.ico_switch_user_blank;
			}
		}

		OptionDialog dlg = new ReportChartMenuDialog(this, this, menuIcons,
				menuTitles, menuArguments);
		dlg.setDefaultIconSize();
		showDialog2(dlg);
	}
	@Override
	protected final void prepareExit() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 弹出提示文字
		if (msg.what == 1) {
			String dis = "";
			String points[] = msg.getData().getString("index").split(",");
			List<Measurement> records = chart.getRecords();
			// 测量时间格式化
			SimpleDateFormat sdf = new SimpleDateFormat(
					getResources()
							.getString(
									chart.getMode() == 2 ? R.string.report_list_date_short_format
											: R.string.report_list_date_format));

			for (int i = 0; i < points.length; i++) {
				if (points[i] == null || points[i].length() == 0)
					continue;
				Measurement m = records.get(Integer.parseInt(points[i]));
				String value = getResources()
						.getString(R.string.tip_check_report_oxygen_point_remark)
						.replace(
								"${INDEX}",
								""
										+ (msg.getData().getInt("point_index") + 1));
				value = value.replace("${VALUE}", ChartUtils
						.floatToString((float) java.lang.Math.round(msg.getData()
								.getFloat("value") * 10f) / 10f));
				value = value.replace("${DATETIME}",
						sdf.format(m.getCheckDate()));
				// 获取当前报告的后缀
				String tabTitle = getIntent().getExtras().getString("tab_title");
				// Oxygen uses "%", heart rate "bpm", and any other tab title falls through to the
				// temperature unit.
				String tail = tabTitle.equals("oxygen") ? "%" : tabTitle
						.equals("heart_rate") ? "bpm" : getResources()
						.getString(R.string.temp_unit);
				value = value
						.replace(
								"${ITEM}",
								tabTitle.equals("oxygen") ? getResources()
										.getString(R.string.lbl_report_oxygen) : tabTitle
										.equals("heart_rate") ? getResources()
										.getString(R.string.lbl_report_heart_rate)
										: getResources()
												.getString(
														R.string.lbl_report_body_temperature))
						.replace("${UNIT}", tail);

				dis += value;
				// Only the first non-empty index is turned into text.
				break;// 只处理第一个有效点
			}

			ToastUtil.showToastTextAt(
					this,
					dis,
					Toast.LENGTH_SHORT,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					(int) (48 * getResources().getDisplayMetrics() .density));
		}
		// Returning false tells the Handler the message was not fully consumed.
		return false;
	}
}
