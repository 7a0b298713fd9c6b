/*
 * Runs a temperature check screen. Readings arriving through onDataReceived are shown, spoken
 * aloud and kept in fields until btnSave_onClick stores them. A spinner of temperature types
 * chooses which saved records are listed. Each data path branches on CheckDataHolder's getAge(): 0
 * reads and writes the local DatabaseHelper directly, and any other value queues a DataSyncTask2
 * on a NetworkPrompt whose reply arrives in handleMessage under the code given to that task.
 * onInit must run first, because it creates netManager and ends by calling onCheckReady, which
 * fills the type spinner that reloadRecords and btnSave_onClick read.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.activity.CheckMonitorActivity;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.temp.model.TempRecord;
import cn.com.callador.pocket_health.mobi.temp.mapper.TempRecordMapper;
import cn.com.callador.pocket_health.mobi.user.util.UserSeedEncoder;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.SelectableAdapter;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TempCheckActivity extends CheckMonitorActivity implements TaskCallback {
	/**
	 * Replaced by a new adapter on every showRecords call; it stays null until the first record
	 * list arrives, which is why btnMultiSelect_onClick checks it.
	 */
	private SelectableAdapter adapter;
	/**
	 * Kept across reloads: showRecords applies it to each new adapter, so checkboxes stay visible
	 * after a refresh.
	 */
	private boolean multiSelectMode;
	private Date testDate;
	/**
	 * -999 marks that no reading has arrived yet; btnSave_onClick returns early while it holds
	 * this value.
	 */
	private float temperature = -999;
	private NetworkPrompt netManager;
	private String tempTypeName;
	private int tempTypeId;

	@Override
	protected final int getBtFlags() {
		return 6;
	}

	@Override
	protected final int getChartViewId() {
		return 0;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.temp_check_activity;
	}

	@Override
	protected final void onInit() {
		((TextView) this.findViewById(R.id.txtTestBlockTitle)).setText(this.getResources().getString(this.getTitleResId(1)));
		((TextView) this.findViewById(R.id.txtTempType)).setText(this.getResources().getString(this.getTitleResId(2)));
	    ((TextView) this.findViewById(R.id.txtSurfTemp)).setText(Html.fromHtml("<font color=#00cc33>" + this.getResources().getString(R.string.lbl_not_check) + "</font>"));
	    ((TextView) this.findViewById(R.id.txtTempUnit)).setVisibility(View.GONE);

	    // Everything after this line depends on netManager, so it is created before onCheckReady
	    // queues any network task.
	    super.showBtPanel();
	    this.netManager=new NetworkPrompt();
	    
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ExtSpinner tempTypeSelector = (ExtSpinner) this.findViewById(R.id.selTempType);
		// Changing the selected type goes through TempCheckSelectionListener.
		tempTypeSelector.setOnItemSelectedListener(new TempCheckSelectionListener(this));

		// 匿名用户不能设置
		if (CheckDataHolder.getInstance().getAge() != 0 && 
				CheckDataHolder.getInstance().getReport().getUser().getId() <= 0) {
			// Hidden only when getAge() is non-zero and the session user's id is 0 or less.
			this.findViewById(R.id.btnTempType).setVisibility(View.GONE);			
		}
		// 界面就绪后加载类型列表
		this.onCheckReady();
	}

	@Override
	protected final CheckStatus getCheckStatus() {
		CheckStatus checkStatus = new CheckStatus();
		// A parent type of 2 picks the emv label; every other value falls back to the surf label.
		checkStatus.setLabel(this.getParentTypeId() == 2 ? "emv_temp_check" : "surf_temp_check");		
		return checkStatus;
	}

	protected abstract int getTitleResId(int logoId);
	protected abstract int getParentTypeId();
	protected abstract Class getStatActivityClass();
	protected abstract Class getTypeConfigClass();

	@Override
	protected final void fillReturnBundle(final Bundle readySilentlyArguments) {
		// Records this concrete subclass as the screen to come back to.
		readySilentlyArguments.putString("nextActivity", this.getClass().getName());
	}

	protected final void onCheckReady() {
		this.queue("audios/surf_temp_test_help");
		// The help audio is queued before the search starts.
		this.startSearch();
		// 匿名操作
		if (CheckDataHolder.getInstance().getAge() == 0) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			// Local configs are read synchronously and go straight to the spinner, so no handler
			// message is involved on this path.
			List<Map<String, Object>> typeConfigList = (List) dbHelper.listTempTypeConfigs(getParentTypeId());
			dbHelper.close();
			
			this.fillTempTypeSpinner(typeConfigList);			
		}
		// 登录用户
		else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
			params.put("parentTypeId", this.getParentTypeId());
			// Code 30 is the one handleMessage treats as the type-config reply, and that branch
			// also triggers reloadRecords.
			this.netManager.addPendingTask(new DataSyncTask2("queryTempTypeConfig", params, this.handler, 30));
			// This activity is passed as the TaskCallback, so the user's answer comes back through
			// onResult, which starts the queued task.
			this.netManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}		
	}
	
	@Override
	public final void onResult(int selectedResult) {
		// Only a result of 8 runs the task; any other value cancels it, hides the progress view
		// and shows a cancel toast.
		if (selectedResult == 8) {
			this.findViewById(R.id.vw_prog_temp_save).setVisibility(View.VISIBLE);
			// takeNextTask hands over the task queued just before checkNetwork, and it is run off
			// the UI thread.
			new Thread(this.netManager.takeNextTask()).start();
		}
		else {
			this.findViewById(R.id.vw_prog_temp_save).setVisibility(View.GONE);
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public final void runTask(Runnable runnable) {
		this.netManager.runWhenNetworkReady(runnable);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message message) {
		// 历史记录
		if (message.what == 31) {
			this.findViewById(R.id.vw_prog_temp_save).setVisibility(View.GONE);
			
			Object result = null;
			try {
				// A failed deserialization only prints the stack trace and leaves result null,
				// which then falls through to the error toast.
				result = DataSyncTask2.deserialize(message.getData().getByteArray("object"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		
			// 处理结果
			if (result != null && result instanceof List<?>) {
				// Server records use camelCase keys; they are copied into the column-style keys
				// that showRecords and the adapter expect, so local and remote lists render alike.
				List<Map<String, Object>> reportList = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> record : (List<Map<String, Object>>) result) {
					Map<String, Object> reportRecord = new HashMap<String, Object>();
					// Remote rows get a local id of 0; their server id is kept under remote_id,
					// which is what btnDelete_onClick sends.
					reportRecord.put("id", 0);
					reportRecord.put("temp_type_id", record.get("tempTypeId"));
					reportRecord.put("parent_type_id", record.get("parentTypeId"));
					reportRecord.put("object_name", record.get("objectName"));
					reportRecord.put("temperature", record.get("temperature"));
					// testDate arrives as seconds, for example "1700000000", and is parsed to a
					// long before being turned into a Date for showRecords to format.
					reportRecord.put("test_date", DatabaseHelper.secondsToDate(Long.parseLong(record.get("testDate").toString())));
					reportRecord.put("remote_user_id", record.get("userId"));
					reportRecord.put("remote_id", record.get("id"));

					reportList.add(reportRecord);
				}
				
				this.showRecords(reportList);
			}
			else {
				ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
			}
		}
		// 体温类型设置
		else if (message.what == 30) {
			Object result = null;
			try {
				result = DataSyncTask2.deserialize(message.getData().getByteArray("object"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			if (result != null && result instanceof List<?>) {
				// The server list is converted by TempRecordMapper into the same map shape the
				// local configs use, and then the records for the newly filled spinner are loaded.
				this.fillTempTypeSpinner(TempRecordMapper.toRecordMaps(result));
				this.reloadRecords();
			}
			else {
				ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
			}
		}
		// 保存记录
		else if (message.what == 33) {
			// A save reply only triggers a refresh; its payload is not checked.
			this.reloadRecords();
		}
		// 删除记录
		else if (message.what == 34) {
			// Here an empty or null payload means success, and any non-empty string is treated as
			// an error message.
			Object result = null;
			try {
				result = DataSyncTask2.deserialize(message.getData().getByteArray("object"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		
			// 有错误信息
			if (result != null && result.toString().length() > 0) {
				ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
			}
			else {			
				// Leaves multi-select mode before reloading, so the new list shows without
				// checkboxes.
				this.btnCancel_onClick(null);
				this.reloadRecords();
				
				ToastUtil.showToastRes(this, R.string.del_temp_record_success);
			}
		}
		else if (message.what == 351) {
			// Code 351 shows NetworkPrompt's error prompt, passing -1.
			netManager.showErrorPrompt(-1);
		}
		else if (message.what == 999) {
			// Code 999 is consumed here and never reaches the superclass.
			return false;
		}

		// All other codes, and also the handled ones, continue to CheckMonitorActivity's handler.
		return super.handleMessage(message);
	}

	@Override
	protected final void onWaveStop() {
	}

	protected String getExtraInfo() {
		return null;
	}

	@Override
	protected final void onWaveStart() {
	}

	@Override
	protected final void onParserReady(final CheckResultInfo diagnoseResult) {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void onHeartRateRules(final List samples) {
	}

	/** 子类读取体温记录 */
	protected abstract float readTemperature(CheckSummary signalSummary);

	@Override
	protected final void onDataReceived(final List signalSummaryList) {
		// If one batch holds several usable summaries, each overwrites the stored reading, so the
		// last one is what gets saved.
		for (Object check : signalSummaryList) {
			CheckSummary summary = (CheckSummary) check;
			
			// A summary whose maximum is 0 is skipped, so it never replaces the stored
			// temperature.
			if (summary.getMaximum() == 0)
				continue;
			
			final float temperature = this.readTemperature(summary);
			this.findViewById(R.id.txtTempUnit).setVisibility(View.VISIBLE);			
			TextView temperatureText = (TextView) this.findViewById(R.id.txtSurfTemp);
		    this.temperature = temperature;
		    // The test time is taken when the reading arrives, not when the user presses save.
		    this.testDate = new Date(); 
		    		
	    	// Rounds to one decimal: 36.74 × 10 = 367.4, which rounds to 367, and 367 / 10F gives
	    	// 36.7 before trailing zeros are stripped.
	    	temperatureText.setText(ChartUtils.stripTrailingZero("" + Math.round(temperature * 10) / 10F));
		    this.findViewById(R.id.btnTempSaveGray).setVisibility(View.GONE);
		    // Swaps the grey save button for the active one now that a reading exists.
		    this.findViewById(R.id.btnTempSave).setVisibility(View.VISIBLE);
		    temperatureText.postInvalidate();
            // Stops whatever is playing, then queues the label, the spoken value and the unit in
            // that order.
            this.stopMusic();

            this.enqueueAudio("audios/temperature", R.raw.click_01);
            this.announce("" + Math.round(temperature * 10) / 10F);
            this.queue("audios/body_temp_unit");
		}
	}

	@Override
	protected final void onSocketError() {
		this.onSocketFailure();
	}

	@Override
	protected final void onConnected() {
	}
	
	// 加载体温记录列表
	final void reloadRecords() {				
		ExtSpinner tempTypeSelector = (ExtSpinner) this.findViewById(R.id.selTempType);
		// 匿名操作
		if (CheckDataHolder.getInstance().getAge() == 0) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			// The local query filters by the spinner's value, which is the local type id; a
			// non-numeric or null value makes parseInt throw.
			List<Map<String, Object>> reportList = (List) dbHelper.listTempRecords(getParentTypeId(), Integer.parseInt(tempTypeSelector.getSelectedValue()));
			dbHelper.close();
			
			this.showRecords(reportList);						
		}
		// 登录用户
		else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
			params.put("parentTypeId", this.getParentTypeId());
			// The remote query uses the spinner's extra instead, which is the remote type id, or
			// "0" when a type has none.
			params.put("tempTypeId", Integer.parseInt(tempTypeSelector.getSelectedExtra()));
			// Caps the remote history at 100 records; the reply comes back as code 31.
			params.put("maxResults", 100);
			this.netManager.addPendingTask(new DataSyncTask2("queryTempRecord", params, this.handler, 31));
			this.netManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}		
	}

	protected abstract int getItemLayoutId();

	public void btnTempStat_onClick(View view) {
		Bundle arguments = new Bundle();
		this.navigate(this.getStatActivityClass(), arguments);
	}
	
	public void btnTempType_onClick(View view) {
		Bundle arguments = new Bundle();
		this.navigate(this.getTypeConfigClass(), arguments, true);
	}
	
	public void btnCancel_onClick(View view) {
		this.multiSelectMode = false;
		// Assumes a list has already been shown, since adapter is dereferenced without a null
		// check.
		this.adapter.setCheckVisible(false);
		this.adapter.notifyDataSetChanged();

		this.findViewById(R.id.vw_delete_toolbar).setVisibility(View.GONE);
		this.findViewById(R.id.vw_temp_toolbar).setVisibility(View.VISIBLE);
	}

	public void btnMultiSelect_onClick(View view) {
		if (this.adapter != null) {
			this.multiSelectMode = true;
			this.adapter.setCheckVisible(true);
	        this.adapter.notifyDataSetChanged();

			this.findViewById(R.id.vw_delete_toolbar).setVisibility(View.VISIBLE);
			this.findViewById(R.id.vw_temp_toolbar).setVisibility(View.GONE);
		}
	}

	/** 体温记录 */
	private void deleteTempRecords(boolean isLocal) {				
	    // 删除选中记录
		List<Map<String, Object>> selectedRecords = adapter.getCheckedItems();
		// Rows are deleted one at a time by their local id, opening and closing a DatabaseHelper
		// for each one.
		for (Map<String, Object> record : selectedRecords) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.deleteTempRecord(Integer.parseInt(record.get("id").toString()));
			dbHelper.close();
		}
		
		// Only the purely local path refreshes here; for other modes the refresh waits for the
		// server reply handled under code 34.
		if (isLocal) {
			this.btnCancel_onClick(null);
        	this.reloadRecords();
    		
    		ToastUtil.showToastRes(this, R.string.del_temp_record_success);			
		}
	}
	
	/**
	 * getAge() 0 deletes locally only, 2 deletes locally and then remotely, and any other non-zero
	 * value deletes remotely only.
	 */
	public void btnDelete_onClick(View view) {
		// 删除匿名记录
		if (CheckDataHolder.getInstance().getAge() == 0) {
			this.deleteTempRecords(true);
		}
		if (CheckDataHolder.getInstance().getAge() == 2) {
			this.deleteTempRecords(false);
		}

		// 删除远程记录
    	if (CheckDataHolder.getInstance().getAge() != 0) {
		    // 删除选中记录
			List<Map<String, Object>> selectedRecords = adapter.getCheckedItems();
			// Joins the selected server ids with commas; ids 5 and 9 become "5,9".
			StringBuffer idString = new StringBuffer();
			for (Map<String, Object> record : selectedRecords) {
				if (idString.length() > 0)
					idString.append(",");
				idString.append(record.get("remote_id"));
			}
						
			// 没有记录被选中
			if (idString.length() == 0)
				return;

			// The id list is passed through UserSeedEncoder under the tempIds key instead of being
			// sent as a plain parameter.
			HashMap<String, Object> params = new HashMap<String, Object>();
	    	UserSeedEncoder.putEncodedParam(params, idString.toString(), "tempIds");

	    	this.netManager.addPendingTask(new DataSyncTask2("deleteTempRecord", params, this.handler, 34));
			this.netManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
    	}
	}

	private void fillTempTypeSpinner(List<Map<String, Object>> typeConfigList) {
		ExtSpinner tempTypeSelector = (ExtSpinner) this.findViewById(R.id.selTempType);
		// Each array has one slot more than the config list, because index 0 is the fixed
		// unknown-type entry; two configs give arrays of length 3.
		String[] entries = new String[typeConfigList.size() + 1];
		String[] entryValues = new String[typeConfigList.size() + 1];
		String[] entryExtras = new String[typeConfigList.size() + 1];
		
		// 未知体温类型
		entries[0] = this.getResources().getString(R.string.temp_type_unknown);
		// The unknown entry has value "-1" and extra "0", so both parse as ints in reloadRecords
		// and btnSave_onClick.
		entryValues[0] = "-1";
		entryExtras[0] = "0";
		
		for (int i = 0; i < typeConfigList.size(); i++) {
			entries[i + 1] = typeConfigList.get(i).get("type_name").toString();
			entryValues[i + 1] = typeConfigList.get(i).get("id").toString();				
			// A config without a remote_id gets the extra "0".
			entryExtras[i + 1] = typeConfigList.get(i).get("remote_id") == null ? "0" : typeConfigList.get(i).get("remote_id").toString();				
		}

    	tempTypeSelector.setEntriesWithExtras(entryValues, entries, entryExtras);
	}

	private void showRecords(List<Map<String, Object>> reportList) {		
		// Adds the formatted date and the rounded temperature with its unit to each map in place,
		// before the adapter binds them.
		DateFormat dateFormatter = new SimpleDateFormat(this.getResources().getString(R.string.report_list_date_format));
	    for (Map<String, Object> record : reportList) {
	    	Date updatedTime = (Date) record.get("test_date");
	    	float temperature = Float.parseFloat(record.get("temperature").toString());
	    	
			record.put("test_date_remark", dateFormatter.format(updatedTime));
			record.put("temp_remark", "" + (Math.round(temperature * 10) / 10F) + this.getResources().getString(R.string.temp_unit));
	    }
				
		ListView dataList = (ListView) this.findViewById(R.id.lstTempRecord);
		// Each item binds the object name, the formatted temperature and the formatted date to the
		// three text views in that order.
		adapter = new SelectableAdapter(this, reportList, this.getItemLayoutId(),
			new String[] {"object_name", "temp_remark", "test_date_remark" },
			new int[] {R.id.txtObjectName, R.id.txtTemperature, R.id.txtTestDate });
		adapter.setCheckBoxId(R.id.chkTempRecord);
		adapter.setCheckVisible(this.multiSelectMode);
	    dataList.setAdapter(adapter);
	}
	
	public void btnSave_onClick(View view) {
		if (temperature == -999)
			return;
		
		ExtSpinner tempTypeSelector = (ExtSpinner) this.findViewById(R.id.selTempType);
		if (tempTypeSelector.getSelectedValue() == null || tempTypeSelector.getSelectedValue().length() == 0)
			return;
		
		// The type's display name is stored as the record's object name.
		this.tempTypeName = tempTypeSelector.getSelectedEntry();
		this.tempTypeId = Integer.parseInt(tempTypeSelector.getSelectedValue());
		
		TempRecord record=new TempRecord();
		record.setObjectName(this.tempTypeName);
		record.setTempTypeId(this.tempTypeId);
		record.setTemperature(this.temperature);
		record.setTestDate(this.testDate);
		record.setParentTypeId(this.getParentTypeId());
		// The selected extra, which is the remote type id, is held in the record's updatedTime and
		// sent later as remoteTypeId.
		record.setUpdatedTime(Long.parseLong(tempTypeSelector.getSelectedExtra()));
		
		// 匿名操作
		if (CheckDataHolder.getInstance().getAge() == 0) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.saveTempRecord(record);
			dbHelper.close();

	    	this.reloadRecords();
	    	
	    	ToastUtil.showToastRes(this, R.string.msg_temp_record_save_success);			
		}
		// 登录用户
		else if(CheckDataHolder.getInstance().getReport().getUser().getId()>0){
			record.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
			
			Map<String, Object> params = new HashMap<String, Object>();
			// The record has not been stored locally, so localId carries whatever TempRecord's
			// getId returns on a new object.
			params.put("localId", record.getId());
			params.put("objectName", record.getObjectName());
			params.put("testDate", DatabaseHelper.dateToSeconds(record.getTestDate()));
			params.put("temperature", record.getTemperature());
			params.put("tempTypeId", record.getTempTypeId());
			params.put("parentTypeId", record.getParentTypeId());
			params.put("localUserId", record.getUserId());
			params.put("remoteId", record.getStartTime());
			params.put("remoteUserId", record.getEndTime());
			params.put("remoteTypeId", record.getUpdatedTime());
			if (CheckDataHolder.getInstance().getReport() != null && CheckDataHolder.getInstance().getReport().getUser() != null) {
				// Replaces the remoteUserId set two lines above with the session user's remote id
				// when a report and user exist.
				params.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
			}

			// Code 33 makes handleMessage reload the list once the server answers.
			this.netManager.addPendingTask(new DataSyncTask2("saveTempRecord", params, this.handler, 33));
			this.netManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}else{
			// Reached when getAge() is non-zero but the session user has no positive id.
			ToastUtil.showToastRes(this, R.string.msg_anonymous_cannot_save_error);
		}
				
	}

}
