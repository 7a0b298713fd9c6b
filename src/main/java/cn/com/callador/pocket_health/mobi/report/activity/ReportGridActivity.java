/*
 * Shows a user's measurements in a table, loading them from CheckDataHolder's cached history or
 * from the database and reversing their order. Tapping a row sends message 40 with that record's
 * bundle, which is stored in extras and opens a menu: share text, show waveform, or delete.
 * Deleting removes the database row, removes the record locally, or queues a cloud delete through
 * NetworkPrompt, depending on CheckDataHolder's getAge() value. Messages 350 and 351 report the
 * cloud result and drive the local removal. The options menu exports the table to an .xls file,
 * shares it as text, or opens the restore screen and reloads the table when that screen returns
 * RESULT_OK.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.ReportGrid;
import cn.com.callador.pocket_health.mobi.report.widget.WaveFormView2;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.util.UserSeedEncoder;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.OptionDialog;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportGridActivity extends ReportActivity implements Handler.Callback,
		TaskCallback {
	/**
	 * True only when the current user's type is 1; it gates both the delete row-menu item and the
	 * restore options item.
	 */
	private boolean canRestore;
	private Handler handler;
	/**
	 * Bundle of the most recently tapped row, set by message 40 and null before any tap; the menu
	 * actions and deletion read from it.
	 */
	Bundle extras;
	ReportGrid reportGrid = null;
	/**
	 * Holds queued network tasks until onResult lets the next one run.
	 */
	private NetworkPrompt networkPrompt;
	/**
	 * The id of 0 passed after a cloud delete leaves only the remote-id match.
	 */
	private void removeRecord(int id, long remoteId) {
		// 如果来自查询界面,则不从数据库删除
		if (getIntent().getExtras().getBoolean("readOnlineDataFromCache")) {
			List<Measurement> h = CheckDataHolder.getInstance().getHistory();
			// Removes at most one entry: the first whose local id equals a positive id or whose
			// createdAt equals a positive remoteId.
			for (int i = 0; i < h.size(); i++) {
				Measurement m = h.get(i);
				if (m.getId() == id && id > 0) {
					h.remove(i);
					break;
				}
				if (m.getCreatedAt() == remoteId && remoteId > 0) {
					h.remove(i);
					break;
				}
			}
			// The changed list is stored back before reloadRecords reads the history again.
			CheckDataHolder.getInstance().setHistory(h);
			reloadRecords();
		} else {
			// 重新加载整页报告
			navigate(getClass(), getIntent().getExtras(), false);
		}
	}

	// 处理表格弹出菜单的选择
	static void handleMenuItem(ReportGridActivity activity, String item) {
		// Items are matched by their displayed text, case-insensitively, because the dialog is
		// built with the titles as its arguments too.
		if (item.equalsIgnoreCase(activity.getResources().getString(
				R.string.btn_online_inquiry))) {
			ShareUtils.share(activity, activity.reportGrid.getReportText(), null);
		} else if (item.equalsIgnoreCase(activity.getResources().getString(
				R.string.menu_show_wave_form_data))) {
			String waveFormData = activity.extras.getString("waveFormData");
			// A null or empty waveform string only shows a toast; otherwise the waveform panel is
			// filled from the tapped row's bundle and made visible.
			if (waveFormData != null && waveFormData.length() != 0) {
				activity.findViewById(R.id.vw_wave_form).setVisibility(View.VISIBLE);
				WaveFormView2 waveFormView = (WaveFormView2) activity
						.findViewById(R.id.objWaveForm);
				waveFormView.setData(waveFormData);
				((TextView) activity.findViewById(R.id.txtWaveFormOxygenValue))
						.setText("" + activity.extras.getInt("oxygen"));
				((TextView) activity.findViewById(R.id.txtWaveFormHeartRateValue))
						.setText("" + activity.extras.getInt("heartRate"));
				((TextView) activity.findViewById(R.id.txtWaveFormCheckDate))
						.setText(activity.extras.getString("checkDate"));
				waveFormView.postInvalidate();
				waveFormView.updateLayoutSize();
			} else {
				ToastUtil.showToastRes(activity, R.string.msg_no_wave_form_data);
			}
		} else if (item.equalsIgnoreCase(activity.getResources().getString(
				R.string.menu_delete_health_record))) {
			activity.deleteHealthRecord();
		}
	}

	private void reloadRecords() {
		// The helper is opened even when the cache is used, and closed after the loop in both
		// cases.
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		// 重新加载数据
		List<Measurement> records = new ArrayList<Measurement>();
		List<Measurement> recordCache;
		// 如果来自查询界面
		if (getIntent().getExtras().getBoolean("readOnlineDataFromCache")) {
			recordCache = CheckDataHolder.getInstance().getHistory();
		} else {
			recordCache = dbHelper.listHealthCheckRecords(CheckDataHolder
					.getInstance().getExtras().getInt("user_id"),
					CheckDataHolder.getInstance().getExtras()
							.getString("begin_date"), CheckDataHolder
							.getInstance().getExtras().getString("end_date"),
					CheckDataHolder.getInstance().getExtras()
							.getString("selectDataType"));
		}
		// Copies in reverse order, so [a, b, c] becomes [c, b, a] before it reaches the grid.
		for (int i = recordCache.size() - 1; i >= 0; i--) {
			records.add(recordCache.get(i));
		}

		dbHelper.close();
		dbHelper = null;
		// 重新设置数据内容
		reportGrid.setRecords(records);
	}
	final void deleteHealthRecord() {
		int recordId = extras.getInt("id");
		long remoteId = extras.getLong("remoteId");
		// getAge() value 0 or 2 deletes the local row. Only 0 then removes the record from the
		// view straight away. Any other value, 2 included, also sends a cloud delete, so 2 deletes
		// both locally and remotely.
		if (CheckDataHolder.getInstance().getAge() == 0
				|| CheckDataHolder.getInstance().getAge() == 2) {
			// 从数据库中删除记录
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.deleteHealthCheckRecord(recordId);
			dbHelper.close();
			dbHelper = null;
		}
		if (CheckDataHolder.getInstance().getAge() == 0) {
			// 从集合中删除
			removeRecord(recordId, remoteId);
		} else {
			showLoading();
			// 从云端删除
			Map<String, String> arguments = new HashMap<String, String>();
			// The remote id is sent as a string under "recordIds".
			UserSeedEncoder.putEncodedParam(arguments, remoteId+"",
					"recordIds");

			// The task is only queued here; checkNetwork asks the user, and onResult with state 8
			// starts it. Its reply arrives as message 350 or 351.
			networkPrompt.addPendingTask(new DataSyncTask2("deleteHealthRecord",
					arguments, this.handler, -1));

			networkPrompt.checkNetwork(this, this, R.raw.net_conn_prompt_query);
			// 这里必须等回调结束后才去除记录
		}
	}
	@Override
	protected final int getLayoutId() {
		return R.layout.report_grid;
	}
	@Override
	public final void onResult(int checkState) {
		// State 8 runs the next queued task on a new thread; any other state hides the loading
		// view and shows the cancel toast.
		if (checkState == 8) {
			new Thread(networkPrompt.takeNextTask()).start();
		} else {
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}
	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}
	@Override
	public final void runTask(Runnable task) {
		// Passes the task to NetworkPrompt so it runs once the network is ready.
		networkPrompt.runWhenNetworkReady(task);
	}
	@Override
	protected final void setupViews() {
		networkPrompt = new NetworkPrompt();
		handler = new Handler(this);
		DisplayMetrics outMetrics = new DisplayMetrics();
		// Screen size in pixels, passed to the waveform view as its scale.
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		String selectDataType = getIntent().getExtras()
				.getString("selectDataType");

		reportGrid = (ReportGrid) findViewById(R.id.grdReport);
		reportGrid.setHandler(this.handler);
		reportGrid.setTitle(selectDataType);

		((WaveFormView2) findViewById(R.id.objWaveForm)).setScale(
				outMetrics.widthPixels, outMetrics.heightPixels);

		// 设置tab页内缩边距
		((LinearLayout) findViewById(R.id.vw_main)).setPadding(0, 0, 0, 0);

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		// Evaluated once at startup; both menus read this flag rather than querying again.
		canRestore = dbHelper.findUserById(
				CheckDataHolder.getInstance().getExtras().getInt("user_id"))
				.getUserType() == 1;
		dbHelper.close();
		dbHelper = null;

		// Loads the table before the tabs are set up.
		reloadRecords();

		// 设置副标题
		super.setupTabs();
	}
	public void btnHideWaveFormView_onClick(View v) {
		findViewById(R.id.vw_wave_form).setVisibility(View.GONE);
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 点击表格后弹出菜单
		if (msg.what == 40) {
			extras = msg.getData();
			String waveFormData = extras.getString("waveFormData");
			List<String> items = new ArrayList<String>();
			items.add(getResources().getString(R.string.btn_online_inquiry));
			// The waveform item appears only when data exists, and the delete item only for
			// restorable users, so the share item is always first.
			if (waveFormData != null && waveFormData.length() > 0) {
				items.add(getResources()
						.getString(R.string.menu_show_wave_form_data));
			}
			if (canRestore) {
				items.add(getResources().getString(
						R.string.menu_delete_health_record));
			}
			String[] menuItems = items.toArray(new String[0]);
			OptionDialog dlg = new ReportGridMenuDialog(this, this, menuItems,
					menuItems);
			String strTitle = "" + "";
			strTitle += getResources().getString(R.string.lbl_check_date)
					+ extras.getString("checkDate");

			// Missing or zero readings read as 0 from the bundle and are left out. For example
			// oxygen 98 and heart rate 0 add only the oxygen part.
			if (extras.getInt("oxygen") > 0) {
				strTitle += " " + getResources()
						.getString(R.string.lbl_oxygen2)
						+ extras.getInt("oxygen");
			}
			if (extras.getInt("heartRate") > 0) {
				strTitle += " "
						+ getResources().getString(R.string.lbl_heart_rate2)
						+ extras.getInt("heartRate");
			}
			if (extras.getFloat("bodyTemperature") > 0) {
				strTitle += " "
						+ getResources().getString(
								R.string.lbl_test_body_temp)
						+ extras.getFloat("bodyTemperature");
			}
			dlg.setTitle(strTitle);
			dlg.show();
			// The width ratio is set after show().
			setDialogWidthRatio(dlg, 0.9f);

			return false;
		} else if (msg.what == 350) {
			showContent();
			Object obj = DataSyncTask2.fromMessage(msg);
			// The result must start with "success"; substring(8) skips those 7 letters plus one
			// separator character, and the rest is parsed as the server id. A non-numeric rest
			// throws NumberFormatException.
			if (obj != null && obj.toString().startsWith("success")) {
				long serverId = Long.parseLong(obj.toString().substring(8));
				// Passing 0 as the local id makes removeRecord match only on createdAt.
				removeRecord(0, serverId);
			} else {
				ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
			}
		} else if (msg.what == 351) {
			// 351 is the cloud task's failure code, reported with the same error toast.
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}
		return false;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one used to open the restore screen below.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			reloadRecords();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_health_report_grid, menu);
		// Users who cannot restore never see the restore item.
		if (canRestore == false) {
			menu.removeItem(R.id.menu_restore);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_chart_export) {
			boolean isSuccess = false;
			SimpleDateFormat sdf = new SimpleDateFormat(getResources()
					.getString(R.string.report_list_date_long_format));

			// Unlike the chart export, the path ends in a per-user folder named by "user_name".
			String pathReport = CheckDataHolder.getInstance().getTitle()
					+ File.separatorChar + getTitle().toString()
					+ File.separatorChar
					+ CheckDataHolder.getInstance().getExtras()
							.getString("user_name");
			new File(pathReport).mkdirs();

			String fileName = "";
			int fileIndex = 0;
			// The do-while tries the unsuffixed name first; fileIndex is incremented after each
			// try, so the second try uses "_1".
			do {
				fileName = pathReport + File.separatorChar
						+ sdf.format(new Date())
						+ (fileIndex == 0 ? "" : ("_" + fileIndex)) + ".xls";
				fileIndex++;
			} while (new File(fileName).exists());

			try {
				reportGrid.exportToExcel(fileName);
				isSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isSuccess) {
				ShareUtils.share(this, getTitle().toString(), fileName);
			} else {
				ToastUtil.showToastRes(this, R.string.msg_chart_export_error);
			}
		} else if (item.getItemId() == R.id.menu_shared_by_sms) {
			ShareUtils.share(this, reportGrid.getReportText(), null);
		} else if (item.getItemId() == R.id.menu_restore) {
			navigate(HealthDataRestoreActivity.class, new Bundle(),
					1);
		}

		// Returns true for every item, including ones not handled above.
		return true;
	}
}
