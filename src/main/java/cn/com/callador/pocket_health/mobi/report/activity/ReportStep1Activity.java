/*
 * Lets the user pick a user and a date range, then loads the matching measurement records for a
 * report. When started with isForResult, the records are instead used to attach health data for
 * the caller. setupViews fills the user and period spinners and restores the last choice from
 * CheckDataHolder. btnOk_onClick validates the choice and stores the parameters in the holder; if
 * check rules or results are missing, it first queues a DataSyncTask2 behind a network prompt.
 * Replies come back as Handler messages: rule data leads to startSync, downloaded rows become
 * Measurement history, and then ReportGridActivity opens or the result goes back to the caller.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportStep1Activity extends BaseActivity implements Handler.Callback, TaskCallback {
	/**
	 * Set only during btnDataPreview_onClick's call into btnOk_onClick, and put into the
	 * parameters only when isForResult is true.
	 */
	private boolean viewDataForce;
	/**
	 * Read in setupViews from the launching intent, which must carry extras, or getExtras returns
	 * null and the call fails.
	 */
	private boolean isForResult;
	ExtSpinner userSpinner = null;
	TextView beginDateView = null;
	TextView endDateView = null;
	ExtSpinner dateSpinner;
	private DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this);
	int selectedButtonId;
	/**
	 * Created in setupViews with this activity as its Callback, so every message it carries is
	 * handled by handleMessage.
	 */
	Handler handler;
	/**
	 * Holds tasks waiting for the network check: btnOk_onClick adds to it, and onResult starts the
	 * next task.
	 */
	NetworkPrompt taskRunner;
	/**
	 * Opened in setupViews and closed in prepareExit.
	 */
	DatabaseHelper dbHelper;

	@Override
	protected final int getLayoutId() {
		return R.layout.report_step1;
	}

	@Override
	protected final void fillReturnBundle(Bundle paramBundle) {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void setupViews() {
		isForResult = getIntent().getExtras().getBoolean("isForResult");
		dbHelper = new DatabaseHelper(this);
		handler = new Handler(this);
		userSpinner = (ExtSpinner) findViewById(R.id.selUser);
		beginDateView = (TextView) findViewById(R.id.txtBeginDate);
		endDateView = (TextView) findViewById(R.id.txtEndDate);
		// 加载用户列表
		List<UserInfo> listUsers = dbHelper.listUsers(new int[] { 1, 2, 3 });
		// values, entries and extras are parallel arrays indexed like the user list. values hold
		// the local id as text, entries hold the shown label, and extras hold a newline followed
		// by the remote user id, the form ReportSelectDateActivity splits on.
		String[] values = new String[listUsers.size()];
		String[] entries = new String[listUsers.size()];
		String[] extras = new String[listUsers.size()];
		for (int i = 0; i < listUsers.size(); i++) {
			entries[i] = listUsers.get(i).getNickName();
			// 用户名与登录名不同时附加登录名
			if (CheckDataHolder.getInstance().getAge() != 0 && !listUsers.get(i).getNickName().equals(listUsers.get(i).getLoginName())) {
				entries[i] = entries[i] + "(" + listUsers.get(i).getLoginName() + ")";
			}
			values[i] = "" + listUsers.get(i).getId();
			extras[i] = "\n" + listUsers.get(i).getRemoteUserId();
		}
		userSpinner.setEntriesWithExtras(values, entries, extras);
		String[] availableDates = getResources().getStringArray(R.array.report_date_conf);
		String[] dateIds = new String[availableDates.length];
		String[] dateNames = new String[availableDates.length];
		for (int i = 0; i < availableDates.length; i++) {
			String dateInfo = availableDates[i];
			// Each report_date_conf entry is split at its first comma into an id and a label, so
			// "a,b,c" gives id "a" and label "b,c". An entry with no comma makes indexOf return
			// -1, and substring then throws.
			int pos = dateInfo.indexOf(",");
			dateIds[i] = dateInfo.substring(0, pos);
			dateNames[i] = dateInfo.substring(pos + 1);
		}
		dateSpinner = (ExtSpinner) findViewById(R.id.selDate);
		dateSpinner.setEntries(dateIds, dateNames);
		dateSpinner.setOnItemSelectedListener(new DateSpinnerListener(this));
		// 解析之前的数据选择参数
		Bundle selectedData = CheckDataHolder.getInstance().getExtras();
		// Restores the user, the period and both date texts saved by the last btnOk_onClick, if
		// any.
		if (selectedData != null) {
			userSpinner.selectValue(selectedData.getInt("user_id") + "");
			dateSpinner.selectValue(selectedData.getString("date_selection"));
			beginDateView.setText(selectedData.getString("begin_date"));
			endDateView.setText(selectedData.getString("end_date"));
		}
		// A positive step value in the holder is then selected as the user value, replacing the
		// restored user.
		if (CheckDataHolder.getInstance().getStep() > 0) {
			userSpinner.selectValue(CheckDataHolder.getInstance().getStep() + "");
		}
		// 清空上一次的数据保存
		CheckDataHolder.getInstance().setExtras(null);
		// Parameters and history are cleared right after the restore above. btnOk_onClick stores
		// fresh parameters, and message 350 stores fresh history.
		CheckDataHolder.getInstance().setHistory(null);
		// 重新设置标题
		if (isForResult) {
			// Opened for a result, the screen swaps the report buttons for the data selection
			// buttons and changes the title and the help text.
			setHeaderTitle(R.string.title_attach_health_data);
			findViewById(R.id.vw_data_select_btns).setVisibility(View.VISIBLE);
			findViewById(R.id.vw_report_btns).setVisibility(View.GONE);
			TextView vwTitle = (TextView) findViewById(R.id.txt_report_step1_help);
			vwTitle.setText(R.string.tip_attach_health_data_help);
		}
		taskRunner = new NetworkPrompt();
	}

	/**
	 * 报告数据预览
	 * 
	 * @param view
	 */
	public void btnDataPreview_onClick(View view) {
		// btnOk_onClick reads viewDataForce synchronously, before any task or thread starts, so
		// resetting it right after the call is enough.
		viewDataForce = true;
		btnOk_onClick(view);
		viewDataForce = false;
	}

	/**
	 * 启动报告生成
	 * 
	 * @param view
	 */
	public void btnOk_onClick(View view) {
		// 用户选择
		final String selectedUser = userSpinner.getSelectedValue();
		if (selectedUser == null || selectedUser.length() == 0) {
			ToastUtil.showToastRes(ReportStep1Activity.this, R.string.lbl_report_please_select_user);
			return;
		}
		// 日期检查
		final String dateFormat = "yyyy-MM-dd";
		final SimpleDateFormat formater = new SimpleDateFormat(dateFormat);
		try {
			final Date dateBegin = formater.parse(beginDateView.getText().toString());
			final Date dateEnd = formater.parse(endDateView.getText().toString());
			if (dateEnd.getTime() < dateBegin.getTime()) {
				ToastUtil.showToastRes(ReportStep1Activity.this, R.string.lbl_report_select_date_error);
				return;
			}
			// 最多只允许查询93天的数据
			long check = 31L * 24 * 3600 * 1000 * 3;
			// check is 93 days in milliseconds: 31 × 24 × 3600 × 1000 × 3 = 8,035,200,000. That is
			// beyond int range, which is why the first factor is a long literal. A gap of exactly
			// 93 days passes because the test is strictly greater; a gap of 94 days gives
			// 8,121,600,000 and is refused.
			if (dateEnd.getTime() - dateBegin.getTime() > check) {
				ToastUtil.showToastRes(this, R.string.bp_trent_chart_too_long_period);
				return;
			}
		} catch (Exception ex) {
			ToastUtil.showToastRes(ReportStep1Activity.this, R.string.lbl_report_date_fmt_error);
			ex.printStackTrace();
			return;
		}
		// 组装报告参数
		final Bundle paramBundle = new Bundle();
		// The user id comes from the spinner value, which setupViews filled with each user's local
		// id.
		paramBundle.putInt("user_id", Integer.parseInt(userSpinner.getSelectedValue()));
		paramBundle.putString("date_selection", dateSpinner.getSelectedValue());
		paramBundle.putString("begin_date", beginDateView.getText().toString());
		paramBundle.putString("end_date", endDateView.getText().toString());
		paramBundle.putBoolean("isForResult", isForResult);
		// 用户的名称和选择描述
		paramBundle.putString("user_name", userSpinner.getSelectedEntry());
		// Builds the remark from two templates. ${BEGIN_DATE} and ${END_DATE} are filled in the
		// date template first. That text then replaces ${TIME_REMARK}, and the selected entry
		// label replaces ${USER}.
		paramBundle.putString("selection_remark", getResources().getString(R.string.msg_health_data_select_remark).replace("${USER}", userSpinner.getSelectedEntry()).replace("${TIME_REMARK}", getResources().getString(R.string.lbl_select_date_remark).replace("${BEGIN_DATE}", beginDateView.getText().toString()).replace("${END_DATE}", endDateView.getText().toString())));
		// selectDataType is copied unchanged from the launching intent; if it is absent, getString
		// gives null and null is stored.
		paramBundle.putString("selectDataType", getIntent().getExtras().getString("selectDataType"));
		// 保存数据到上下文
		CheckDataHolder.getInstance().setExtras(paramBundle);
		// The loading view stays up until a handler message or a cancelled network check calls
		// showContent.
		showLoading();
		if (isForResult) {
			// viewDataForce is added only in result mode, and only after the Bundle has been
			// handed to CheckDataHolder.
			paramBundle.putBoolean("viewDataForce", viewDataForce);
		}
		// 规则不存在，请求规则的数据接口
		if (CheckDataHolder.getInstance().getRules() == null || CheckDataHolder.getInstance().getRules().size() == 0 || CheckDataHolder.getInstance().getResults() == null || CheckDataHolder.getInstance().getResults().size() == 0) {
			Map<String, String> params = new HashMap<String, String>();
			// 同时请求规则和结论
			params.put("items", "checkRules,cloudsReports");
			// Code 22 matches the handleMessage branch that parses the rule data.
			taskRunner.addPendingTask(new DataSyncTask2("queryCheckRulesAndResults", params, handler, 22));
			// The queued task runs only after the user answers the network prompt; onResult then
			// either starts the task or ends the loading state.
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
			return;
		}
		// 发起请求
		startSync();
	}

	/**
	 * 启动同步请求
	 */
	private void startSync() {
		if (isForResult) {
			// The query thread gets this activity, plus "csvData" as its second argument in result
			// mode.
			new ReportQueryThread(this, "csvData").start();
		} else {
			new ReportQueryThread(this, "").start();
		}
	}

	public void btnSelectDate_onClick(View view) {
		this.selectedButtonId = view.getId();
		showDialog(view.getId());
	}

	@Override
	protected final void prepareExit() {
		dbHelper.close();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 returns the stored parameters to the caller with RESULT_OK and leaves through
		// btnBack_onClick.
		if (msg.what == 1) {
			showContent();
			Intent intent = new Intent();
			intent.putExtras(CheckDataHolder.getInstance().getExtras());
			setResult(Activity.RESULT_OK, intent);
			btnBack_onClick(null);
		} else if (msg.what == 2) {
			// The parameters from the holder gain readOnlineDataFromCache = true before
			// ReportGridActivity is opened with them. getExtras must not be null at this point.
			Bundle relationExtra = CheckDataHolder.getInstance().getExtras();
			relationExtra.putBoolean("readOnlineDataFromCache", true);
			navigate(ReportGridActivity.class, relationExtra, false);
			return false;
		} else if (msg.what == 350) {
			showContent();
			// 解析数据
			try {
				// Server fields go into Measurement setters with different names (oxygen to index,
				// heartRate to level, and so on). Any missing or non-numeric field aborts the
				// whole list, and an error toast is shown.
				List<Map<String, Object>> result = (List<Map<String, Object>>) DataSyncTask2.deserialize(msg.getData().getByteArray("object"));
				List<Measurement> list = new ArrayList<Measurement>();
				for (Map<String, Object> row : result) {
					Measurement item = new Measurement();
					// Keys feed setters of the same name, except localId to id, recordId to
					// createdAt and localUserId to userId. checkDate is read as seconds and turned
					// into a date. waveFormData is the only field allowed to be null; it then
					// becomes an empty string.
					item.setId(Integer.parseInt(row.get("localId").toString()));
					item.setCreatedAt(Long.parseLong(row.get("recordId").toString()));
					item.setOxygen(Integer.parseInt(row.get("oxygen").toString()));
					item.setHeartRate(Integer.parseInt(row.get("heartRate").toString()));
					item.setBodyTemperature(Float.parseFloat(row.get("bodyTemperature").toString()));
					item.setUserId(Integer.parseInt(row.get("localUserId").toString()));
					item.setHealthLevel(Integer.parseInt(row.get("healthLevel").toString()));
					item.setCheckDate(DatabaseHelper.secondsToDate(Long.parseLong(row.get("checkDate").toString())));
					item.setWaveFormData(row.get("waveFormData") == null ? "" : row.get("waveFormData").toString());
					item.setOxygenRuleId(Integer.parseInt(row.get("oxygenRuleId").toString()));
					item.setHeartRateRuleId(Integer.parseInt(row.get("heartRateRuleId").toString()));
					item.setTemperatureRuleId(Integer.parseInt(row.get("temperatureRuleId").toString()));
					list.add(item);
				}
				// History is stored before message 2 is posted, so the grid opens only after the
				// whole list has parsed.
				CheckDataHolder.getInstance().setHistory(list);
				handler.sendEmptyMessage(2);
				return false;
			} catch (Exception ex) {
				ex.printStackTrace();
				// After a bad row, no history is kept and the screen stays put, since message 2 is
				// not sent.
				ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
			}
		} else if (msg.what == 351) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		} else if (msg.what == 3) {
			// Message 3 shows the network prompt again for the task still queued.
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		} else if (msg.what == 22) {
			Object result = DataSyncTask2.fromMessage(msg);
			// Only a map reply counts as rule data. Anything else becomes message 351, the same
			// error path as a failed query.
			if (result instanceof AbstractMap<?, ?>) {
				CheckRulesLoader.parseCloudData((Map<String, List<Map<String, Object>>>) result);
				// 初始化，并等待数据同步
				startSync();
			} else {
				handler.sendEmptyMessage(351);
			}
			return false;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a child started with request code 1 returns OK, its data is passed straight up as
		// this screen's result, and this screen closes.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			setResult(Activity.RESULT_OK, data);
			btnBack_onClick(null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rtn = null;
		String dateFormat = "yyyy-MM-dd";
		SimpleDateFormat formater = new SimpleDateFormat(dateFormat);
		// date starts as null, and each catch sets it to the current time, so the getYear calls
		// below never see null.
		Date date = null;
		this.selectedButtonId = id;
		switch (id) {
		// 开始日期选择
		case R.id.btnBeginDate:
			try {
				date = formater.parse(beginDateView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
				date = new Date();
			}
			// Android reuses a dialog once it is created for an id, so these starting values are
			// taken only on the first showDialog for each button.
			rtn = new DatePickerDialog(this, dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate());
			break;
		// 结束日期选择
		case R.id.btnEndDate:
			TextView txtEndDate = (TextView) findViewById(R.id.txtEndDate);
			try {
				date = formater.parse(txtEndDate.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
				date = new Date();
			}
			rtn = new DatePickerDialog(this, dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate());
			break;
		}
		return rtn;
	}

	@Override
	public void onResult(int responseCode) {
		// Code 8 starts the next queued task on a new thread. Every other code ends the loading
		// state with a cancel toast.
		if (responseCode == 8) {
			new Thread(taskRunner.takeNextTask()).start();
		} else {
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public void runTask(Runnable task) {
		// Tasks are handed to the prompt, which runs them once the network is ready.
		taskRunner.runWhenNetworkReady(task);
	}
}
