/*
 * Shows the blood-pressure trend chart and text analysis for the user held in the shared
 * CheckDataHolder report, with a tab strip that picks the date range. reloadData builds the tabs
 * and wires chart touches, then fires the first tab selection so data starts loading.
 * handleMessage receives the loader's message codes and calls refreshReport, which pushes the
 * merged records and indexes into the chart and fills the report panel. One button swaps between
 * chart and report, another exports or shares whichever is showing, and the restore button opens a
 * restore screen whose OK result reloads the chart.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bp.activity.BPTrendReportBaseActivity;
import cn.com.callador.pocket_health.mobi.bp.activity.DelayedMessageThread;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.widget.BpTrendChartView;
import cn.com.callador.pocket_health.mobi.bp.widget.ChartPoint;
import cn.com.callador.pocket_health.mobi.bp.widget.SimpleLineTabView;
import cn.com.callador.pocket_health.mobi.bp.widget.TrendFrameView;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 血压趋势图
 * 
 */
public class BPReportPTTChartActivity extends BPTrendReportBaseActivity {

	/**
	 * Set true in reloadData just before the global layout listener is registered;
	 * updateChartFrame clears it when it recycles the chart bitmap and requests a new layout.
	 */
	boolean chartReady;

	@Override
	protected final int getLayoutId() {
		return R.layout.bp_report_ptt_trend_chart;
	}

	@Override
	protected final void fillReturnBundle(Bundle state) {}

	@Override
	protected final void reloadData() {
		SimpleLineTabView tabs = (SimpleLineTabView) findViewById(R.id.vw_simple_line_tab);

		// Each array entry is "key,label" and only the text after the first comma becomes the tab
		// title, so "0,Day" shows "Day". The named tabs share 0.65 of the width equally (four tabs
		// get 0.1625 each), and one extra blank tab takes the remaining 0.35.
		String[] tabNames = getResources().getStringArray(R.array.bp_trent_chart_type2);
		String[] tabs2 = new String[tabNames.length + 1];
		float[] weights = new float[tabNames.length + 1];
		for (int i = 0; i < tabNames.length; i++) {
			tabs2[i] = tabNames[i].substring(tabNames[i].indexOf(',') + 1);
			weights[i] = 0.65f / tabNames.length;
		}
		// The trailing blank tab is where setTitle later writes its text, at index
		// tabNames.length.
		tabs2[tabs2.length - 1] = "";
		weights[weights.length - 1] = 0.35f;
		tabs.setTabTitlesAndWeights(tabs2, weights);

		tabs.setSelectListener(new PTTChartTabListener(this));

		chartView = (TrendFrameView) findViewById(R.id.vw_trend_chart_frame);
		dataSet = chartView.getChartView();
		// Touches on the inner chart go to onTouch. Right after this, the tab listener is called
		// for tab 0 to start the first load.
		dataSet.setOnTouchListener(this);
		((SimpleLineTabView) findViewById(R.id.vw_simple_line_tab)).getSelectListener().onRangeSelected(0, -1);

		View vw = findViewById(R.id.vw_trend_chart_frame);
		chartReady = true;
		vw.getViewTreeObserver().addOnGlobalLayoutListener(new PTTChartLayoutListener(this));

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
		// Only user type 1 may modify data; every other type loses the delete and restore buttons
		// here, and later code hides delete again whenever it would reappear.
		canModify = user.getUserType() == 1 ? true : false;
		if (!canModify) {
			findViewById(R.id.btnDeleteBP).setVisibility(View.GONE);
			findViewById(R.id.btnRestoreBP).setVisibility(View.GONE);
		}
		// The header shows the activity title with the report user's nickname in parentheses.
		setHeaderTitle(getTitle().toString() + "(" + user.getNickName() + ")");
		dbHelper.close();
	}

	@Override
	protected final boolean hasValidData() {
		return false;
	}

	/**
	 * Turns the selected tab into a yyyy-MM-dd range: 0 today, 1 current Sunday-to-Saturday week,
	 * 2 current month, 3 current year, 4 the custom range. Any other index leaves both dates null.
	 */
	public void btnRestore_onClick(View view) {
		SimpleLineTabView tabs = (SimpleLineTabView) findViewById(R.id.vw_simple_line_tab);
		String beginDate = null;
		String endDate = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		if (tabs.getSelectedIndex() == 0) {
			Date now = new Date();
			beginDate = formatter.format(now);
			endDate = formatter.format(now);
		} else if (tabs.getSelectedIndex() == 1) {
			Date now = new Date();
			// getDay is 0 for Sunday, so on a Wednesday (3) the range runs from 3 days back to 3
			// days ahead, in whole 24-hour steps.
			Date bd = new Date(now.getTime() - (1000L * 60 * 60 * 24 * now.getDay()));
			Date ed = new Date(now.getTime() + (1000L * 60 * 60 * 24 * (6 - now.getDay())));
			beginDate = formatter.format(bd);
			endDate = formatter.format(ed);
		} else if (tabs.getSelectedIndex() == 2) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			beginDate = formatter.format(c.getTime());
			// Going to day 1 of the next month and back one day gives the last day; in a non-leap
			// February, Feb 1 becomes Mar 1, then Feb 28.
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DATE, -1);
			endDate = formatter.format(c.getTime());
		} else if (tabs.getSelectedIndex() == 3) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, 0);
			beginDate = formatter.format(c.getTime());
			c.set(Calendar.MONTH, 11);
			c.set(Calendar.DAY_OF_MONTH, 31);
			endDate = formatter.format(c.getTime());
		} else if (tabs.getSelectedIndex() == 4) {
			// With a positive day count the range ends today and starts that many days back (7
			// gives the date a week ago). Otherwise the stored beginDate and endDate fields are
			// used.
			if (this.days > 0) {
				Calendar c = Calendar.getInstance();
				endDate = formatter.format(c.getTime());
				c.add(Calendar.DATE, 0 - this.days);
				beginDate = formatter.format(c.getTime());
			} else {
				beginDate = formatter.format(this.beginDate);
				endDate = formatter.format(this.endDate);
			}
		}

		// The range travels through the shared holder's extras rather than the empty navigation
		// bundle; request code 1 is what onActivityResult matches to reload.
		Bundle bundle = new Bundle();
		bundle.putInt("user_id", CheckDataHolder.getInstance().getReport().getUser().getId());
		bundle.putString("begin_date", beginDate);
		bundle.putString("end_date", endDate);
		CheckDataHolder.getInstance().setExtras(bundle);
		navigate(BPDataRestoreActivity.class, new Bundle(), 1);
	}

	public void btnExportChart_onClick(View view) {
		LinearLayout report = (LinearLayout) findViewById(R.id.vw_bp_trend_report);
		// The report panel is the parent of the report layout. While it is visible, the text of
		// each TextView child is shared, one per line, and no image is made.
		if (((View) report.getParent()).getVisibility() == View.VISIBLE) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < report.getChildCount(); i++) {
				View child = report.getChildAt(i);
				if (child instanceof TextView) {
					sb.append(((TextView) child).getText()).append("\n");
				}
			}

			ShareUtils.share(this, sb.toString(), null);

		} else {

			SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.report_list_date_long_format));
			String dir = CheckDataHolder.getInstance().getTitle();
			dir = dir + File.separatorChar + getTitle().toString();
			new File(dir).mkdirs();
			String fileName = null;
			int appd = 0;
			// Finds a file name that is not taken: if "<date>.jpg" exists it tries "<date>_1.jpg",
			// then "_2", and so on.
			while (true) {
				fileName = dir + File.separatorChar + formatter.format(new Date()) + (appd == 0 ? "" : "_" + appd) + ".jpg";
				if (new File(fileName).exists()) {
					appd++;
				} else {
					break;
				}
			}

			Bitmap indexImg = chartView.getAxisView().getCachedBitmap();
			Bitmap chartImg = chartView.getChartView().getCachedBitmap();
			// The composite image is the chart bitmap's width plus the plot width, at the axis
			// bitmap's height. The axis is drawn at x 0 and the chart is shifted right by offX.
			int offX = (int) dataSet.getPlotWidth();

			Bitmap img = Bitmap.createBitmap(chartImg.getWidth() + offX, indexImg.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(img);
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// The dotted background is tiled over the whole image first, so the axis and chart
			// bitmaps are painted on top of it.
			Bitmap bg = BitmapFactory.decodeResource(this.getResources(), R.drawable.wave_form_bg_dot);
			for (int x = 0; x < img.getWidth(); x = x + bg.getWidth()) {
				for (int y = 0; y < img.getHeight(); y = y + bg.getHeight()) {
					canvas.drawBitmap(bg, x, y, paint);
				}
			}
			bg.recycle();

			canvas.drawBitmap(indexImg, 0, 0, paint);
			canvas.drawBitmap(chartImg, offX, 0, paint);

			boolean success = true;
			// Any failure while writing the JPEG (quality 90) only clears success, which leads to
			// the error toast; the composite bitmap is recycled in both cases.
			try {
				FileOutputStream out = new FileOutputStream(fileName);
				img.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (final Exception e) {
				success = false;
				e.printStackTrace();
			}

			img.recycle();

			if (success) {
				ShareUtils.share(this, getTitle().toString(), fileName);
			} else {
				ToastUtil.showToastRes(this, R.string.msg_chart_export_error);
			}
		}
	}

	/**
	 * Set in reloadData. btnShowReport_onClick and onTouch read it to hide the delete button again
	 * after their own visibility changes.
	 */
	private boolean canModify;

	/**
	 * 图表高度变化后重新布局（只做一次，直到下次加载）
	 */
	static void updateChartFrame(BPReportPTTChartActivity activity) {
		// Clears the ready flag, drops the cached chart bitmap and asks the frame to lay out again
		// so the chart is redrawn at its new height.
		activity.chartReady = false;
		activity.dataSet.recycleBitmap();
		activity.chartView.requestLayout();
	}

	@Override
	protected final void setTitle(String title) {
		// The title is written into the trailing blank tab, at index tabNames.length, in the hint
		// colour.
		String[] tabNames = getResources().getStringArray(R.array.bp_trent_chart_type2);
		SimpleLineTabView tabs = (SimpleLineTabView) findViewById(R.id.vw_simple_line_tab);
		int sc = tabNames.length;
		tabs.setTab(sc, title, getResources().getColor(R.color.text_color_hint));
	}

	private void refreshReport(boolean resetView) {
		// dataMap supplies "merged" records, "indexes" values and "reportText". A null or empty
		// record list is replaced by a fresh empty list, so the chart always receives a non-null
		// list.
		List<Record> dataList = (List<Record>) dataMap.get("merged");
		Map<String, Float> indexes = (Map<String, Float>) dataMap.get("indexes");

		if (dataList == null || dataList.size() == 0) {
			dataList = new ArrayList<Record>();
		}

		chartView.setData(dataList, indexes);

		// Only a full reload scrolls: handleMessage answers code 3 by posting code 4, which
		// scrolls the chart to the current point.
		if (resetView) {
			(new DelayedMessageThread(this, 3)).start();
		}

		LinearLayout analysisResult = (LinearLayout) findViewById(R.id.vw_bp_trend_report);
		appendHtmlSections(analysisResult, dataMap.get("reportText").toString());

		// If the report panel is open, calling the toggle closes it, so after every refresh the
		// chart is what is visible.
		if (((View) analysisResult.getParent()).getVisibility() == View.VISIBLE) {
			btnShowReport_onClick(findViewById(R.id.btnShowReport));
		}

		// Broadcasts the package-scoped AddMusicQueue action with the tick sound resource id.
		Intent intent = new Intent(getPackageName() + ".AddMusicQueue");
		intent.putExtra("resId", R.raw.tick_01);
		sendBroadcast(intent);
	}

	/**
	 * Toggles between the report panel and the chart. The export button gets the same text on both
	 * sides, and delete is shown only with the chart.
	 */
	public void btnShowReport_onClick(View view) {
		IconButton btnShowReport = (IconButton) view;
		View report = (View) findViewById(R.id.vw_bp_trend_report).getParent();
		IconButton btnExportChart = (IconButton) findViewById(R.id.btnExportChart);
		Button btnDeleteBP = (Button) findViewById(R.id.btnDeleteBP);
		if (report.getVisibility() == View.GONE) {
			report.setVisibility(View.VISIBLE);
			chartView.setVisibility(View.GONE);
			btnExportChart.setTextRes(R.string.btn_online_inquiry);
			btnShowReport.setTextRes(R.string.btn_bp_view_line);
			btnDeleteBP.setVisibility(View.GONE);
		} else {
			report.setVisibility(View.GONE);
			chartView.setVisibility(View.VISIBLE);
			btnExportChart.setTextRes(R.string.btn_online_inquiry);
			btnShowReport.setTextRes(R.string.btn_bp_view_report);
			btnDeleteBP.setVisibility(View.VISIBLE);
		}
		if (!canModify) {
			btnDeleteBP.setVisibility(View.GONE);
		}
	}

	@Override
	protected final void playReportAudio() {
		// do nothing
	}

	@Override
	public final void onResult(int statusCode) {
		// Status 8 shows the loading view and runs the task manager's next task on a new thread;
		// any other status returns to the content view with a cancel toast.
		if (statusCode == 8) {
			showLoading();
			(new Thread(this.taskManager.takeNextTask())).start();
		} else {
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 1 is a full refresh with scroll, 5 recycles the chart bitmap and refreshes without
		// scrolling, 3 and 4 chain into the scroll, and 2 reports a network error. Returning false
		// lets the Handler's own handleMessage run as well.
		if (msg.what == 1) {
			refreshReport(true);
			showContent();
		} else if (msg.what == 5) {
			this.dataSet.recycleBitmap();
			refreshReport(false);
			showContent();
		} else if (msg.what == 3) {
			this.uiHandler.sendEmptyMessage(4);
		} else if (msg.what == 4) {
			chartView.scrollToCurrent();
		} else if (msg.what == 2) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 comes from btnRestore_onClick; on OK the extras are cleared and the chart
		// data is queried again.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			extras.clear();
			queryChartData();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing here.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only a finger lift on the chart looks up a point at the touch coordinates and shows its
		// details. All touch events are reported as consumed.
		if (event.getAction() == MotionEvent.ACTION_UP && view instanceof BpTrendChartView) {
			ChartPoint chartPt = ((BpTrendChartView) view).findPointAt(event.getX(), event.getY());
			if (chartPt != null) {
				setItemTitle(chartPt);
				if (!canModify) {
					findViewById(R.id.btnDeleteBP).setVisibility(View.GONE);
				}
			}

		}
		return true;
	}
}
