/*
 * Shows the temperature records of one monitoring type as a line chart, lets the user set its
 * minimum, maximum, step and x-unit mode in a settings dialog, and exports the chart as a JPEG.
 * When the holder's age is 0, points and the saved chart setting come from DatabaseHelper, and
 * saving or resetting writes there. Otherwise NetworkPrompt queues DataSyncTask2 requests, which
 * start only after the user confirms (onResult action 8): a query whose code-31 reply fills points
 * and setting, and save or delete requests with codes 32 and 33. The chart view posts code 1 with
 * tapped point indexes, which handleMessage shows as a toast. The dialog handlers read
 * settingView, which exists only after showDialog(1) has built the dialog.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.temp.model.TempRecord;
import cn.com.callador.pocket_health.mobi.temp.model.TempStats;
import cn.com.callador.pocket_health.mobi.temp.widget.TempLineChartView;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @des 温度统计的基类
 */
public abstract class TempStatLineChartActivity extends BaseActivity implements Handler.Callback,TaskCallback {
	/**
	 * Also handed to the chart view, so point taps arrive here as message 1.
	 */
	protected Handler messageHandler; // 消息处理
	/**
	 * Built in onCreateDialog(1); the activity's showDialog keeps the dialog after the first call,
	 * so settingDialog and settingView are set once.
	 */
	private Dialog settingDialog; // 线形图设定窗口
	/**
	 * Holds the dialog's inflated layout; the min, max, degree, x-unit and save-setting fields are
	 * looked up in it, not in the activity's view.
	 */
	private View settingView; // 设定窗口中的View
	/**
	 * Assigned only in setupViews when the holder's age is 0; otherwise it stays 0, and that 0 is
	 * what the setting code below stores as the sub type.
	 */
	private int tempTypeId; // 当前正在使用的温度类型ID
	private NetworkPrompt taskRunner;
	
	@Override
	public final void runTask(Runnable task) {
		taskRunner.runWhenNetworkReady(task);
	}

	@Override
	public final void onResult(int actionId) {
		if (actionId == 8) { // 8 表示继续执行任务
			// takeNextTask returns the request queued last (query, save or delete), run off the UI
			// thread.
			new Thread(taskRunner.takeNextTask()).start();
		}
		else {
			// Any other action leaves the task queued, clears the loading state and shows a cancel
			// toast.
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}
	
	/**
	 * 取消
	 */
	public void btnDlgSettingCancel_onClick(View v){
		// Closes the dialog; the chart keeps its current values.
		settingDialog.dismiss();
	}
	
	/**
	 * 保存
	 */
	public void btnDlgSettingOK_onClick(View v){
		TempLineChartView chart = (TempLineChartView) findViewById(R.id.objTempLineChart);
		TextView txtMaxValue = (TextView) settingView.findViewById(R.id.txtChartMaxValue);
		TextView txtMinValue = (TextView) settingView.findViewById(R.id.txtChartMinValue);
		TextView txtDegree = (TextView) settingView.findViewById(R.id.txtChartDegree);
		ExtSpinner selXunit = (ExtSpinner) settingView.findViewById(R.id.selXunit);
		CheckBox chkSetting = (CheckBox) settingView.findViewById(R.id.chkSaveChartSetting);
		
		// Each dialog field must hold text that Float.parseFloat accepts; otherwise the dialog
		// stays open and nothing changes. The spinner value must be "0" or "1", as set in onCreateDialog.
		float minValue;
		float maxValue;
		float step;
		try {
			minValue = Float.parseFloat(txtMinValue.getText().toString());
			maxValue = Float.parseFloat(txtMaxValue.getText().toString());
			step = Float.parseFloat(txtDegree.getText().toString());
		}
		catch (NumberFormatException ex) {
			return;
		}
		// New values reach the chart only after all three fields have parsed.
		chart.setMinValue(minValue);
		chart.setMaxValue(maxValue);
		chart.setStep(step);
		chart.setMode(Integer.parseInt(selXunit.getSelectedValue()));
		
		settingDialog.dismiss();
		
		// Left unchecked, the values change only the chart on screen and nothing is stored.
		if (chkSetting.isChecked()) {
			DatabaseHelper helper = new DatabaseHelper(this);
			
			TempStats chartSetting = null;			
			// On the local path an existing stored row is loaded and updated, so it keeps its id;
			// the remote path always starts from a new TempStats.
			if (CheckDataHolder.getInstance().getAge() == 0) {
				chartSetting = helper.loadLineChartSetting(getChartType(), tempTypeId);
			}
			if (chartSetting == null) {
				chartSetting = new TempStats();
				chartSetting.setChartType(getChartType()); // 监测项目主类型
				chartSetting.setChartSubType(tempTypeId); // 监测项目子类型
			}
			
			// The chart setting: degree holds the step and xUnit the x-unit mode.
			chartSetting.setDegree(chart.getStep());
			chartSetting.setMinValue(chart.getMinValue());
			chartSetting.setMaxValue(chart.getMaxValue());
			chartSetting.setXUnit(chart.getMode());
			
			if (CheckDataHolder.getInstance().getAge() == 0) {
				helper.saveLineChartSetting(chartSetting);
			}
			else {
				Map<String, Object> param = new HashMap<String,Object>();
				// chartType and chartSubType are put again below; those later puts replace these
				// values, so the remote request carries getChartType and the saved temp_type_id as
				// a long rather than the field tempTypeId.
				param.put("localId", chartSetting.getId());
				param.put("chartType", chartSetting.getChartType());
				param.put("chartSubType", chartSetting.getChartSubType());
				param.put("minValue", chartSetting.getMinValue());
				param.put("maxValue", chartSetting.getMaxValue());
				param.put("degree", chartSetting.getDegree());
				param.put("x_unit", chartSetting.getXUnit());
				// remoteUserId is sent only when the holder has a report with a user.
				if (CheckDataHolder.getInstance().getReport() != null && CheckDataHolder.getInstance().getReport().getUser() != null) {
					param.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
				}
				param.put("chartSubType", CheckDataHolder.getInstance().getSavedState().getLong("temp_type_id"));
				param.put("chartType", getChartType());
				taskRunner.addPendingTask(new DataSyncTask2("saveLineChartSetting", param, messageHandler, 32));
				taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_save);
			}
			// The helper is closed on both paths; on the remote path it was opened but not used.
			helper.close();
		}
		
		// Recompute the range from the new values, resize the layout, drop the cached drawing,
		// then ask for a redraw with postInvalidate.
		chart.computeRange(); // 自动计算范围
		chart.updateLayoutSize(); // 更新布局条
		chart.clearCache();
		chart.postInvalidate();
	}
	
	/**
	 * 恢复默认设定,相当于删除最后一次的设置
	 */
	public void btnDlgReset_onClick(View v){
		// Locally the stored setting is deleted by chart type and tempTypeId; remotely a delete
		// keyed by the saved temp_type_id is queued.
		if (CheckDataHolder.getInstance().getAge() == 0) {
			DatabaseHelper helper = new DatabaseHelper(this);
			helper.deleteLineChartSetting(getChartType(), tempTypeId);
			helper.close();	
		}
		else {
			Map<String, Object> param = new HashMap<String,Object>();
			param.put("chartSubType", CheckDataHolder.getInstance().getSavedState().getLong("temp_type_id"));
			param.put("chartType", getChartType());
			taskRunner.addPendingTask(new DataSyncTask2("deleteLineChartSetting", param, messageHandler, 33));
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}
		
		TempLineChartView chart = (TempLineChartView) findViewById(R.id.objTempLineChart);		
		// The chart is reset to zeros and mode 0 at once, without waiting for the remote delete to
		// run.
		chart.setMinValue(0F);
		chart.setMaxValue(0F);
		chart.setStep(0F);
		chart.setMode(0);
		chart.computeRange(); // 自动计算范围
		chart.updateLayoutSize(); // 更新布局条
		chart.clearCache();
		chart.postInvalidate();
		// Here the dialog closes last, after the chart is reset; the OK handler closes it before
		// saving.
		settingDialog.dismiss();	
	}
	
	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}

	@Override
	protected final void prepareExit() {
	}
	
	/**
	 * 返回监测项目类型
	 */
	protected abstract int getChartType();
	
	@Override
	protected final void setupViews() {
		// savedParams here and params below both come from the same getSavedState call on the
		// holder.
		Bundle savedParams = CheckDataHolder.getInstance().getSavedState();
		this.messageHandler = new Handler(this);
		
		// 根据屏幕分辨率获得线形图的渲染系数
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		TempLineChartView chart = (TempLineChartView) findViewById(R.id.objTempLineChart);
		chart.setScale(metrics.density);
		// The chart height is the screen height less 85 density-scaled pixels; for example,
		// density 2.0 and a height of 1280 give 1280 - 170 = 1110.
		chart.setSize(metrics.widthPixels, metrics.heightPixels - 85 * metrics.density);
		chart.setHandler(messageHandler);
		
		this.taskRunner = new NetworkPrompt();
		
		// 加载控件数据
		Bundle params = CheckDataHolder.getInstance().getSavedState();
		
		// 监测时间段
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date startTime = null;
		Date endTime = null;
		try {
			// The window again spans from midnight of begin_date to the last second of end_date.
			startTime = sdf.parse(params.getString("begin_date") + " " + "00:00:00");
			endTime = sdf.parse(params.getString("end_date") + " " + "23:59:59");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		TempLineChartView tempLineChartView = (TempLineChartView) findViewById(R.id.objTempLineChart);
		
		if (CheckDataHolder.getInstance().getAge() == 0) {
			// 加载线型图
			DatabaseHelper databaseHelper = new DatabaseHelper(this);
			// Only this path assigns tempTypeId, which the save and reset handlers later use for
			// local lookups.
			tempTypeId = params.getInt("temp_type_id"); // 当前自动识别的温度
			List<TempRecord> pointsData = databaseHelper.listTempRecordsByDate(getChartType(), tempTypeId, startTime, endTime); // 查询指定时间段内达项目类型的温度线图数据
			tempLineChartView.setPoints(pointsData);
			
			// 加载线图相关配置
			TempStats chartSetting = databaseHelper.loadLineChartSetting(getChartType(), tempTypeId);
			databaseHelper.close();
			if (chartSetting != null) {
				tempLineChartView.setMinValue(chartSetting.getMinValue());
				tempLineChartView.setMaxValue(chartSetting.getMaxValue());
				tempLineChartView.setStep(chartSetting.getDegree());
				tempLineChartView.setMode(chartSetting.getXUnit());
				Log.i("CHART", "min="+chartSetting.getMinValue()+",max="+chartSetting.getMaxValue()+",chartSetting.getDegree()="+chartSetting.getDegree());
			}
		}
		else {
			tempLineChartView.setPoints(new ArrayList<TempRecord>());
			showLoading();
			Map<String, Object> param = new HashMap<String,Object>();
			param.put("remoteUserId", savedParams.getLong("remote_user_id"));
			param.put("parentTypeId", getChartType());
			param.put("tempTypeId", savedParams.getLong("temp_type_id"));
			param.put("beginDate", startTime);
			param.put("endDate", endTime);
			param.put("chartType", getChartType());
			// Asks the server to include the chart setting, which the code-31 branch applies when
			// it is present.
			param.put("returnChartSetting", 1);
			
			taskRunner.addPendingTask(new DataSyncTask2("queryTempRecord", param, messageHandler, 31));
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
		
		// 设置标题
		setHeaderTitle(getTitle() + "("+ params.getString("type_name") +")");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		// The "index" extra is a comma-separated list of point indexes, such as "0,1,2". Each
		// line uses the index, temperature and date of its own point.
		if (msg.what == 1) {
			TempLineChartView pointsView = (TempLineChartView) findViewById(R.id.objTempLineChart);
			// 0,1,2
			String[] selectedIndex = msg.getData().getString("index").split(",");						
			StringBuffer pointMessage = new StringBuffer();
			SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.report_list_date_format));
			SimpleDateFormat udf = new SimpleDateFormat(getResources().getString(R.string.report_list_date_short_format));
			for (int i = 0; i < selectedIndex.length; ++i) {
				if (i > 0)
					pointMessage.append("\n");
				TempRecord data = (TempRecord) pointsView.getPoints().get(Integer.parseInt(selectedIndex[i]));
				// The temperature is rounded to one decimal: 36.66 gives round(366.6) = 367, then
				// 367 / 10 = 36.7.
				String tip = getResources().getString(R.string.tip_emv_temp_point_remark)
					.replace("${INDEX}", "" + (Integer.parseInt(selectedIndex[i]) + 1))
					.replace("${TEMPERATURE}", ChartUtils.floatToString(Math.round(data.getTemperature() * 10)/ 10F));
				// Mode 1 formats the date with the short format; any other mode uses the full one.
				if (pointsView.getMode() == 1)
					pointMessage.append(tip.replace("${DATETIME}", udf.format(data.getTestDate())));
				else 
					pointMessage.append(tip.replace("${DATETIME}", sdf.format(data.getTestDate())));
			}
			// The toast sits at the top center, offset 48 scaled by the chart's scale; at scale
			// 2.0 that is 96 pixels.
			ToastUtil.showToastTextAt(this, pointMessage.toString(), Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, (int) (48 * pointsView.getScale()));
		}
		else if (msg.what == 31) {
			Object result = DataSyncTask2.fromMessage(msg);
			if (result == null || !(result instanceof AbstractMap)) {
				showContent();
				return false;
			}
			
			TempLineChartView tempLineChartView = (TempLineChartView) findViewById(R.id.objTempLineChart);
			
			Map<String, Object> resultMap = (Map<String, Object>) result;
			List<Map<String,Object>> recordMaps = (List<Map<String,Object>>) resultMap.get("records");
			List<TempRecord> records = new ArrayList<TempRecord>();
			// Each record map is read for objectName, id, temperature and testDate, with testDate
			// in seconds.
			for (Map<String,Object> item : recordMaps) {
				TempRecord record = new TempRecord();
				record.setObjectName(item.get("objectName").toString());
				// Unlike the grid activity, each remote record also gets the chart type as its
				// parent type.
				record.setParentTypeId(getChartType());
				record.setStartTime(Long.parseLong(item.get("id").toString()));
				record.setTemperature(Float.parseFloat(item.get("temperature").toString()));
				record.setTestDate(DatabaseHelper.secondsToDate(Long.parseLong(item.get("testDate").toString())));
				records.add(record);
			}
			tempLineChartView.setPoints(records);
			
			// When the reply carries a chartSetting map, its minValue, maxValue, degree and xUnit
			// replace the chart's values.
			if (resultMap.get("chartSetting") != null) {
				Map<String, Object> chartSettingMap = ((Map<String, Object>) resultMap.get("chartSetting"));
				tempLineChartView.setMinValue(Float.parseFloat(chartSettingMap.get("minValue").toString()));
				tempLineChartView.setMaxValue(Float.parseFloat(chartSettingMap.get("maxValue").toString()));
				tempLineChartView.setStep(Float.parseFloat(chartSettingMap.get("degree").toString()));
				tempLineChartView.setMode(Integer.parseInt(chartSettingMap.get("xUnit").toString()));
			}
			
			tempLineChartView.clearCache();
			tempLineChartView.postInvalidate();
			tempLineChartView.updateLayoutSize();
			
			showContent();
		}
		else if (msg.what == 32) {  // 保存线图配置

		}
		else if (msg.what == 33) {  // 删除线图配置

		}
		else if (msg.what == 351) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.temp_stat_line_chart;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 1 builds a dialog; any other id returns null.
		if (id == 1) { // 设定
			settingDialog = new Dialog(this, R.style.dialog);
			settingDialog.setTitle(R.string.dlg_title_temp_line_chart_setting);
			
			ScrollView layout = (ScrollView) getLayoutInflater().inflate(R.layout.dlg_line_chart_setting, null);
			
			ExtSpinner selXunit = (ExtSpinner) layout.findViewById(R.id.selXunit);
			// Values "0" and "1" are what the OK handler parses into the chart mode, labelled as
			// none and day.
			selXunit.setEntries(new String[] {"0", "1"},
				new String[] {
				getResources().getString(R.string.x_unit_none),
				getResources().getString(R.string.x_unit_day)});
			
			settingDialog.setContentView(layout);
			showCentered(settingDialog);
			// Kept so the OK and reset handlers and the menu code can reach the dialog's fields.
			settingView = layout;
			dialog = settingDialog;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_temp_line_chart, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_chart_setting) { // 图表设定
			// showDialog comes first so that, on the first use, settingView exists before the
			// fields are filled from the chart's current values.
			showDialog(1);
			TempLineChartView pointsView = (TempLineChartView) findViewById(R.id.objTempLineChart);
			
			TextView maxValue = (TextView) settingView.findViewById(R.id.txtChartMaxValue);
			maxValue.setText(ChartUtils.floatToString(pointsView.getMaxValue()));

			TextView minValue = (TextView) settingView.findViewById(R.id.txtChartMinValue);
			minValue.setText(ChartUtils.floatToString(pointsView.getMinValue()));

			TextView degree = (TextView) settingView.findViewById(R.id.txtChartDegree);
			degree.setText(ChartUtils.floatToString(pointsView.getStep()));

			ExtSpinner selXunit = (ExtSpinner) settingView.findViewById(R.id.selXunit);
			// The mode becomes a string so it matches one of the spinner's values.
			selXunit.selectValue(pointsView.getMode() + "");
		}
		else if (item.getItemId() == R.id.menu_temp_grid) { // 切换至表格模式
			Bundle params = CheckDataHolder.getInstance().getSavedState();
			Class<?> chart = null;
			try {
				// The target class name comes from the saved state's grid_activity entry.
				chart = Class.forName(params.getString("grid_activity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			navigate(chart, new Bundle(), true);
		}
		else if (item.getItemId() ==R.id.menu_chart_export){ // 导出为图片
			SimpleDateFormat nameDateFormat = new SimpleDateFormat(getResources().getString(R.string.report_list_date_long_format));
			// The export folder is holder title / activity title / type_name, created if absent.
			String exportPath = CheckDataHolder.getInstance().getTitle() +File.separatorChar + getTitle().toString() +File.separatorChar + CheckDataHolder.getInstance().getSavedState().getString("type_name");
			new File(exportPath).mkdirs();
			String fileName = null;
			int index = 0;
	        do {
	        	// Same free-name search as the grid export, with .jpg: _1, _2 and so on are
	        	// appended while the file exists.
	        	fileName = exportPath +File.separatorChar + nameDateFormat.format(new Date()) +(index == 0 ? "" : "_" + index) +".jpg";
	        	index++;
	        }
	        while ((new File(fileName)).exists());
	        
	        Bitmap bitmap = ((TempLineChartView)findViewById(R.id.objTempLineChart)).getChartBitmap();
	        boolean ok = false;
	        FileOutputStream fos = null;
	        try {
	        	fos = new FileOutputStream(fileName);
	            // The bitmap is written as JPEG at quality 90.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
	            fos.close();
	            // Clearing fos after a successful close keeps the finally block from closing it a
	            // second time.
	            fos = null;
	            ok = true;
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        finally {
	        	if (fos != null) {
	        		try {
	        			fos.close();
	        		}
	        		catch (Exception closeEx) {
	        			closeEx.printStackTrace();
	        		}
	        	}
	        }
	        
	        // ok is true only if writing and closing the file succeeded; then the image is opened
	        // through ShareUtils.
	        if (ok) {
	        	ShareUtils.openFile(this, getTitle().toString(), fileName);
	        }
	        else {
	        	ToastUtil.showToastRes(this, R.string.msg_chart_export_error);
	        }
		}
		
		// Every item, handled or not, reports the event as consumed.
		return true;
	}

}
