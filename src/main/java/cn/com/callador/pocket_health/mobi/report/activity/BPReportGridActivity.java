/*
 * Shows one user's BP records in a four-column grid on the first page of a ViewFlipper, with a
 * detail page for one record as the second page. From there the user can share a record by SMS,
 * delete it, or export the grid to a spreadsheet file and share it. setupViews shows an empty grid
 * and queues a load task behind a network prompt. onResult runs the queued task on a worker
 * thread, and handleMessage reacts to its numbered outcomes. records and selectedIndex are shared
 * by the click, detail, share and delete paths, so selectedIndex must point at a valid row before
 * those run.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.widget.PointProbeView;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.CommonGrid;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.FlipperGestureListener;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BPReportGridActivity extends BPHistoryReportBaseActivity {
	/**
	 * Row i of the grid is built from records.get(i), so anything removed must be removed from
	 * both at the same index.
	 */
	List records;
	/**
	 * Set by onRecordClick to the clicked row; reset to -1 after a delete is handled.
	 */
	int selectedIndex;
	/**
	 * True only when the user's type is 1; it adds the restore menu item and keeps the delete
	 * button on the detail page.
	 */
	private boolean canRestore;

	private CommonGrid gridView;
	private FlipperGestureListener flipperController;
	private ViewFlipper viewFlipper;
	
	/**
	 * Maps a record's sbp or dbp level to a Reading whose label is parsed as a cell color.
	 */
	private BpRangeConfig recordLoader;

	@Override
	protected final void fillReturnBundle(Bundle parameters) {
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	protected final void onDataReady() {
	}

	@Override
	protected final int getReportType() {
		return 0;
	}

	@Override
	protected final void setRecords(List list) {
		if (list != null) {
			// Sorts in place before storing, so grid rows follow the comparator's order; a null
			// list is stored unsorted.
			Collections.sort(list, new BPRecordComparator2(BPReportGridActivity.this));
		}
		
		this.records = list;
		populateGrid();
	}
	
	/**
	 * Rebuilds the columns and cells from records. Column widths add up to 1.0 (0.1 + 0.4 + 0.25 +
	 * 0.25).
	 */
	private void populateGrid() {
		gridView.initialize();
		
		gridView.addColumn(R.string.col_index, 0.1f);
		gridView.addColumn(R.string.col_date, 0.4f);
		gridView.addColumn(R.string.lbl_sbp2, 0.25f);
		gridView.addColumn(R.string.lbl_dbp2, 0.25f);
		
		SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.report_list_date_format));
		
		for (int i = 0; i < records.size(); i++) {
			int color = 0;
			// The index column is 1-based, so row 0 shows "1.".
			gridView.addCell(i, 0, (i + 1) + ".");
			gridView.addCell(i, 1, sdf.format(((Record) records.get(i)).getCheckDate()));
			
			// The second argument picks the scale: 1 for sbp, 2 for dbp. A null result leaves the
			// default text color.
			Reading value1 = recordLoader.findRangeByLevel(
					((Record) records.get(i)).getSbpLevel(), 1);
			Reading value2 = recordLoader.findRangeByLevel(
					((Record) records.get(i)).getDbpLevel(), 2);
			
			// Only status 1 shows values; any other status shows "--" in both value columns in the
			// default color.
			if (((Record) records.get(i)).getStatus() == 1) {
				color = getResources().getColor(R.color.text_color);
				
				if (value1 != null) {
					// The label must be a string Color.parseColor accepts, or it throws
					// IllegalArgumentException.
					color = Color.parseColor(value1.getLabel());
				}
				
				// The value is rounded to the nearest whole number before formatting, e.g. 128.6
				// becomes 129.0f.
				gridView.addColoredCell(i, 2, ChartUtils
						.floatToString((float) Math
								.round(((Record) records.get(i))
										.getSbp())), color);
				
				int color2 = getResources().getColor(R.color.text_color);
				
				if (value2 != null) {
					color2 = Color.parseColor(value2.getLabel());
				}
				
				gridView.addColoredCell(i, 3, ChartUtils
						.floatToString((float) Math
								.round(((Record) records.get(i))
										.getDbp())), color2);
			} else {
				color = getResources().getColor(R.color.text_color);
				gridView.addColoredCell(i, 2, "--", color);
				gridView.addColoredCell(i, 3, "--", color);
			}
		}
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.bp_report_grid;
	}

	@Override
	protected final String formatLabel(String keyName) {
		return keyName;
	}

	@Override
	protected final String formatValue(String value) {
		return value;
	}
	
	@Override
	protected final void setupViews() {			
		// Touch is disabled on the flipper, so pages change only through the showNext and
		// showPrevious calls in this class.
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		flipperController = new FlipperGestureListener(viewFlipper);
		flipperController.disableTouch();
		
		handler = new Handler(this);
		dataLoader = new NetworkPrompt();
		gridView = (CommonGrid) findViewById(R.id.grdBPRecord);
		recordLoader = new BpRangeConfig(this);
		
		// Starting with an empty list gives a grid with headers and no rows until the load
		// finishes.
		records = new ArrayList();
		populateGrid();

		DatabaseHelper db = new DatabaseHelper(this);
		// The user id comes from the session extras. The database is closed once the type and
		// nickname have been read.
		UserInfo user = db.findUserById(CheckDataHolder
				.getInstance().getExtras().getInt("user_id"));
		canRestore = user.getUserType() == 1;

		// Appends the nickname in parentheses, e.g. "Report" and "nick" give "Report(nick)".
		setHeaderTitle(getTitle().toString() + "(" + user.getNickName() + ")");
		db.close();

		initTabPage(0);
		
		// The task is only queued here; it runs when checkNetwork leads to onResult(8).
		dataLoader.addPendingTask(new BPReportDataLoader(this));
		dataLoader.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			// Outcome 1 builds the grid, attaches the row click listener, shows content and
			// broadcasts a request to queue the tick sound.
			gridView.buildView();
			gridView.getListView().setOnItemClickListener(
					new BPReportGridItemClickListener(BPReportGridActivity.this));

			showContent();
			Intent intent0 = new Intent(getPackageName() + ".AddMusicQueue");
			intent0.putExtra("resId", R.raw.tick_01);
			sendBroadcast(intent0);
		} else if (msg.what == 3) {
			showContent();
			// Outcome 3 removes the selected record from the list and the grid at the same index,
			// then flips back to the list.
			records.remove(selectedIndex);
			flipperController.showPrevious();
			gridView.setRowListener(new NumberPrefixListener(this));
			gridView.removeRow(selectedIndex);
			selectedIndex = -1;
		} else if (msg.what == 6) {
			showDetail();
		} else if (msg.what == 2) {
			showContent();
			dataLoader.showErrorPrompt(-1);
		} else if (msg.what == 7) {
			View loadingView = findViewById(R.id.vw_loading);

			if (loadingView.getVisibility() == View.VISIBLE) {
				showContent();
				// The timeout tip appears only if loading is still visible, so a timeout that
				// arrives after the result is ignored.
				showTipRes(R.string.net_operation_timeout);
			}
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu key opens the custom menu dialog instead; returning false suppresses
		// the system menu.
		btnMore_onClick(null);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the detail page (index 1) flips to the list and returns false without calling
		// super, so the activity stays open. All other keys go to super.
		boolean isHandled = keyCode != KeyEvent.KEYCODE_BACK
				|| flipperController.getCurrentIndex() != 1 ? super.onKeyDown(
				keyCode, event) : false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& flipperController.getCurrentIndex() == 1) {
			flipperController.showPrevious();
		}

		return isHandled;
	}

	@Override
	public final void onResult(int resultCode) {
		// Only code 8 starts the next queued task on a new thread; any other code cancels with a
		// toast.
		if (resultCode == 8) {
				showLoading();
				Thread loading = new Thread(dataLoader.takeNextTask());
				loading.start();
		} else {
			showContent();
			ToastUtil.showToastRes(BPReportGridActivity.this,
					R.string.net_conn_prompt_cancel);
		}
	}

	public void btnShareBySms_onClick(View v) {
		// Uses selectedIndex set by onRecordClick. The placeholders are replaced with values
		// rounded as in the grid.
		Record rcd = (Record) records.get(selectedIndex);

		SimpleDateFormat sdf2 = new SimpleDateFormat(getResources().getString(
				R.string.report_list_date_format));

		String userName = CheckDataHolder.getInstance().getExtras()
				.getString("user_name");

		String content = getResources().getString(R.string.bp_report_sms_content);
		content = content.replace("${USER}", userName);
		content = content.replace("${DATE}",
				sdf2.format(rcd.getCheckDate()));
		content = content.replace("${SBP}", ChartUtils
				.floatToString((float) Math.round(rcd.getSbp())));
		content = content.replace("${DBP}", ChartUtils
				.floatToString((float) Math.round(rcd.getDbp())));
		content = content.replace("${HEART_RATE}", ChartUtils
				.floatToString((float) Math.round(rcd.getHeartRate())));

		Intent intent = new Intent(this, SharedBySMSActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("content", content);
		bundle.putBoolean("isForResult", true);

		intent.putExtras(bundle);
		// Request code 1 is checked in onActivityResult, which reloads the data when it returns
		// RESULT_OK.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			dataLoader.addPendingTask(new BPReportDataLoader(this));
			dataLoader.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void btnReturnToList_onClick(View v) {
		flipperController.showPrevious();
	}

	public void btnDelete_onClick(View v) {
		// Queues the task for the selected record behind the save prompt rather than the query
		// prompt.
		dataLoader.addPendingTask(new BPReportSaveTask(this,
				(Record) records.get(selectedIndex)));
		dataLoader.checkNetwork(this, this, R.raw.net_conn_prompt_save);
	}

	public void btnMore_onClick(View v) {
		List menuItems = new ArrayList();
		menuItems.add(getResources().getString(
				R.string.menu_line_chart_share));
		if (canRestore) {
			menuItems.add(getResources()
					.getString(R.string.menu_restore));
		}

		// The same array is passed as both arguments of the dialog; the share item is always
		// first.
		String[] items = (String[]) menuItems.toArray(new String[0]);
		BPReportGridMenuDialog dialog = new BPReportGridMenuDialog(this, this, items, items);
		showDialog2(dialog);
	}

	final void onRecordClick(View view, int position) {
		// Clicks are ignored while the loading view is visible. Copying text and colors from cells
		// 1 to 3 makes the detail page match the grid row.
		if (records != null && findViewById(R.id.vw_loading).getVisibility() != View.VISIBLE) {
			selectedIndex = position;
			TextView txtSbp = (TextView) findViewById(R.id.txtSbp);
			LinearLayout rowView = (LinearLayout) view;
			txtSbp.setText(((TextView) rowView.getChildAt(2)).getText());
			txtSbp.setTextColor(((TextView) rowView.getChildAt(2)).getTextColors());
			TextView txtDbp = (TextView) findViewById(R.id.txtDbp);
			txtDbp.setText(((TextView) rowView.getChildAt(3)).getText());
			txtDbp.setTextColor(((TextView) rowView.getChildAt(3)).getTextColors());
			((TextView) findViewById(R.id.txtCheckDate)).setText(((TextView) rowView.getChildAt(1)).getText());

			// mode 0 shows the detail directly, otherwise it is loaded first
			if (CheckDataHolder.getInstance().getAge() == 0) {
				showDetail();
			} else {
				dataLoader.addPendingTask(new BPRecordDeleteTask(this, (byte) 0));
				dataLoader.checkNetwork(this, this, R.raw.net_conn_prompt_query);
			}
		}
	}

	/**
	 * Parses comma-separated ECG and pulse point strings and skips empty pieces, e.g. "1.5,,2"
	 * gives [1.5, 2.0]. An empty list hides its chart, and a non-numeric piece throws
	 * NumberFormatException. It then flips to the detail page.
	 */
	final void showDetail() {
		showContent();

		Record rcd = (Record) records.get(selectedIndex);
		PointProbeView ecgChartView = (PointProbeView) findViewById(R.id.vw_ecg_chart);

		String[] cDataList = rcd.getEcgPoints().split(",");
		List ecgValues = new ArrayList();
		
		for (int i = 0; i < cDataList.length; i++) {
			if (cDataList[i].length() != 0) {
				ecgValues.add(Float.valueOf(Float
						.parseFloat(cDataList[i])));
			}
		}

		ecgChartView.setValues(ecgValues);

		if (ecgValues.size() == 0) {
			ecgChartView.setVisibility(View.GONE);
		} else {
			ecgChartView.setVisibility(View.VISIBLE);
		}

		PointProbeView pulseChart = (PointProbeView) findViewById(R.id.vw_pulse_chart);
		String[] cDataList2 = rcd.getPulsePoints().split(",");
		List pulseValues = new ArrayList();

		for (int i = 0; i < cDataList2.length; i++) {
			if (cDataList2[i].length() != 0) {
				pulseValues.add(Float.valueOf(Float
						.parseFloat(cDataList2[i])));
			}
		}

		pulseChart.setValues(pulseValues);

		if (pulseValues.size() == 0) {
			pulseChart.setVisibility(View.GONE);
		} else {
			pulseChart.setVisibility(View.VISIBLE);
		}

		if (!canRestore) {
			// The delete button is only hidden here, never shown again.
			findViewById(R.id.btnDeleteBP).setVisibility(View.GONE);
		}

		flipperController.showNext();
	}

	/**
	 * The folder path is the session title, then the activity title, then the user name. Any
	 * failure while writing shows a toast and skips sharing.
	 */
	final void exportAndShare() {
		boolean exported = false;
		SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(
				R.string.report_list_date_long_format));
		String baseDir = CheckDataHolder.getInstance().getTitle();
		String folder = baseDir + File.separatorChar + getTitle().toString()
				+ File.separatorChar
				+ CheckDataHolder.getInstance().getExtras().getString("user_name");
		new File(folder).mkdirs();

		// pick the first file name that does not exist yet
		int suffix = 0;
		String fileName;
		while (true) {
			// Candidate names run as name.xls, name_1.xls, name_2.xls and so on.
			fileName = folder + File.separatorChar + sdf.format(new Date())
					+ (suffix == 0 ? "" : "_" + suffix) + ".xls";
			if (!new File(fileName).exists()) {
				break;
			}
			suffix++;
		}

		try {
			exportToExcel(fileName);
			exported = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (exported) {
			ShareUtils.share(this, getTitle().toString(), fileName);
		} else {
			ToastUtil.showToastRes(this, R.string.msg_chart_export_error);
		}
	}

	/**
	 * Sheet layout: the remark in row 0, the grid header texts in row 1, and one row per record
	 * from row 2. The finally block closes the workbook even when writing fails.
	 */
	final void exportToExcel(String fileName) throws Exception {
		jxl.WorkbookSettings defaultParams = new jxl.WorkbookSettings();
		defaultParams.setEncoding("Cp1251");
		defaultParams.setExcelDisplayLanguage("RU");
		defaultParams.setExcelRegionalSettings("RU");

		defaultParams.setLocale(new Locale("ru", "RU"));

		File outputFile = new File(fileName);
		jxl.write.WritableWorkbook workbook = jxl.Workbook.createWorkbook(outputFile, defaultParams);
		try {
		jxl.write.WritableSheet sheet = workbook.createSheet(getResources().getString(
				R.string.item_report_bp_title), 0);

		jxl.write.WritableCellFormat titleFormat = new jxl.write.WritableCellFormat();
		titleFormat.setAlignment(jxl.format.Alignment.CENTRE);

		jxl.write.WritableCellFormat headerFormat = new jxl.write.WritableCellFormat();
		headerFormat.setBorder(jxl.format.Border.ALL,
				jxl.format.BorderLineStyle.THIN);
		headerFormat.setBackground(jxl.format.Colour.LIGHT_TURQUOISE);

		jxl.write.WritableCellFormat bodyFormat = new jxl.write.WritableCellFormat();
		bodyFormat.setBorder(jxl.format.Border.ALL,
				jxl.format.BorderLineStyle.THIN);

		String remark = CheckDataHolder.getInstance().getExtras()
				.getString("selection_remark");
		jxl.write.Label valueCell = new jxl.write.Label(0, 0, remark);
		valueCell.setCellFormat(titleFormat);
		sheet.addCell(valueCell);

		// The grid's first child is taken as its header row.
		LinearLayout headerView = (LinearLayout) gridView.getChildAt(0);

		for (int i = 0; i < headerView.getChildCount(); i++) {
			TextView child = (TextView) headerView.getChildAt(i);
			valueCell = new jxl.write.Label(i, 1, child.getText()
					.toString());
			valueCell.setCellFormat(headerFormat);
			sheet.addCell(valueCell);
		}

		// Places a column page break at the last header column's index.
		sheet.addColumnPageBreak(headerView.getChildCount() - 1);
		BaseAdapter adapter = (BaseAdapter) gridView.getListView().getAdapter();

		for (int row = 0; row < adapter.getCount(); row++) {
			// A null convertView makes the adapter build each row fresh, so rows that are off
			// screen are exported too. A null view aborts the whole export.
			View child = adapter.getView(row, null, null);

			if (child == null) {
				throw new Exception("Export Error");
			}

			LinearLayout rowView = (LinearLayout) child;

			for (int col = 0; col < rowView.getChildCount(); col++) {
				TextView colView = (TextView) rowView.getChildAt(col);
				// The offset of 2 skips the remark and header rows, e.g. adapter row 0 goes to
				// sheet row 2.
				valueCell = new jxl.write.Label(col, row + 2,
						colView.getText().toString());
				valueCell.setCellFormat(bodyFormat);
				sheet.addCell(valueCell);
			}
		}

		workbook.write();
		} finally {
			workbook.close();
		}
	}
}
