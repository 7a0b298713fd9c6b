/*
 * Shows the temperature records of one monitoring type as a grid and can export that grid to an
 * .xls file. setupViews reads the date window and type ids from the CheckDataHolder saved state.
 * When the holder's age is 0 it reads the records from DatabaseHelper at once. Otherwise it shows
 * loading, queues a DataSyncTask2 query built with this activity's handler and code 31, and lets
 * NetworkPrompt ask the user first; onResult with action 8 starts that task, and handleMessage
 * turns its code-31 reply into TempRecord objects for the grid. Subclasses supply only
 * getChartType.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.temp.model.TempRecord;
import cn.com.callador.pocket_health.mobi.temp.widget.TempGridView;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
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
public abstract class TempStatGridActivity extends BaseActivity implements Handler.Callback,TaskCallback {
	/**
	 * Created in setupViews with this activity as callback, so DataSyncTask2 replies reach
	 * handleMessage.
	 */
	private Handler handler;
	/**
	 * Assigned only on the local (age 0) path; the remote path reads temp_type_id from the bundle
	 * as a long instead.
	 */
	private int tempTypeId; // 当前正在使用的温度类型ID
	private NetworkPrompt taskRunner;
	private TempGridView grid;
	
	@Override
	public final void runTask(Runnable task) {
		taskRunner.runWhenNetworkReady(task);
	}

	@Override
	public final void onResult(int actionId) {
		if (actionId == 8) { // 8 表示继续执行任务
			// takeNextTask hands back the query queued in setupViews; it runs on its own thread,
			// not the UI thread.
			new Thread(taskRunner.takeNextTask()).start();
		}
		else {
			// Any action other than 8 leaves the queued task untaken, clears the loading state and
			// shows a cancel toast.
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}
	
	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {}

	@Override
	protected final void prepareExit() {}
	
	/**
	 * 返回监测项目类型
	 */
	protected abstract int getChartType();
	
	@Override
	protected final void setupViews() {
		handler = new Handler(this);
		taskRunner = new NetworkPrompt();
		
		this.grid = (TempGridView) findViewById(R.id.grdTemps);		
		
		// 加载控件数据
		Bundle savedParams = CheckDataHolder.getInstance().getSavedState();
		DatabaseHelper helper = new DatabaseHelper(this);
		
		// 查询条件
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// If either date string fails to parse, the stack trace is printed and the null dates are
		// still passed to the query.
		Date startDate = null;
		Date endDate = null;
		try {
			// The appended times make the window cover both end days in full, from midnight to the
			// last second of the end day.
			startDate = sdf.parse(savedParams.getString("begin_date") +" 00:00:00");
			endDate = sdf.parse(savedParams.getString("end_date") + " 23:59:59");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// 加载数据
		
		if (CheckDataHolder.getInstance().getAge() == 0) { //0为本监测
			// 获得当前自动识别的温度ID
			tempTypeId = savedParams.getInt("temp_type_id");
			// Local records are filtered by the subclass's chart type, the temperature type and
			// the date window.
			List<TempRecord> records = helper.listTempRecordsByDate(getChartType(), tempTypeId, startDate, endDate);
			grid.setRecords(records);
		}
		else {
			// The grid gets an empty list until the remote reply arrives.
			grid.setRecords(new ArrayList<TempRecord>());
			showLoading();
			Map<String, Object> param = new HashMap<String,Object>();
			// Both ids are read as long here, while the local branch reads temp_type_id as an int.
			param.put("remoteUserId", savedParams.getLong("remote_user_id"));
			param.put("parentTypeId", getChartType());
			param.put("tempTypeId", savedParams.getLong("temp_type_id"));
			param.put("beginDate", startDate);
			param.put("endDate", endDate);
			param.put("chartType", getChartType());
			param.put("returnChartSetting", 1);
			
			// Code 31 is the what value that handleMessage matches for this query's reply.
			taskRunner.addPendingTask(new DataSyncTask2("queryTempRecord", param, handler, 31));
			// The queued task starts from onResult when action 8 is chosen.
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
		
		// 横屏显示
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screens narrower than 540 pixels are forced into landscape and the grid fills its
		// parent; for example, 480 pixels wide switches, while 720 keeps the current orientation.
		if (metrics.widthPixels < 540) { // 小屏横屏显示
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			grid.setLayoutParams(layoutParams);
		}
		
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.temp_stat_grid_activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 31) { // 查询温度记录返回
			Object result = DataSyncTask2.fromMessage(msg);
			// A missing or non-map result only hides the loading view; no error toast is shown.
			if (result == null || !(result instanceof AbstractMap)) {
				showContent();
				return false;
			}
			Map<String, Object> resultMap = (Map<String, Object>) result;
			// 加载数据
			List<Map<String,Object>> recordMaps = (List<Map<String,Object>>) resultMap.get("records");
			List<TempRecord> records = new ArrayList<TempRecord>();
			for (Map<String,Object> item : recordMaps) {
				TempRecord record = new TempRecord();
				record.setObjectName(item.get("objectName").toString());
				record.setStartTime(Long.parseLong(item.get("id").toString()));
				record.setTemperature(Float.parseFloat(item.get("temperature").toString()));
				// testDate arrives in seconds and is turned into a Date by secondsToDate.
				record.setTestDate(DatabaseHelper.secondsToDate(Long.parseLong(item.get("testDate").toString())));
				records.add(record);
			}
			grid.setRecords(records);
			showContent();
		}
		else if (msg.what == 351) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_temp_grid_chart, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle savedParams = CheckDataHolder.getInstance().getSavedState();
		if (item.getItemId() == R.id.menu_temp_line) { // 切换至图表模式
			Class<?> chart = null;
			try {
				// The target class name comes from the saved state's line_activity entry.
				chart = Class.forName(savedParams.getString("line_activity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			navigate(chart, new Bundle(), true);
		}
		else if (item.getItemId() ==R.id.menu_chart_export){ // 导出为Excel
			SimpleDateFormat nameDateFormat = new SimpleDateFormat(getResources().getString(R.string.report_list_date_long_format));
			// The export folder is holder title / activity title / type_name, created if absent.
			String exportPath = CheckDataHolder.getInstance().getTitle() +File.separatorChar + getTitle().toString() +File.separatorChar + savedParams.getString("type_name");
			new File(exportPath).mkdirs();
			String fileName = null;
			int index = 0;
	        // The name is the current time in the long date format; if that file exists, _1, _2
	        // and so on are appended until a free name is found.
	        do {
	        	fileName = exportPath +File.separatorChar + nameDateFormat.format(new Date()) +(index == 0 ? "" : "_" + index) +".xls";
	        	index++;
	        }
	        while ((new File(fileName)).exists());
	        
	        // ok turns true only if exportToExcel returns without throwing; then the file is
	        // opened through ShareUtils, otherwise an error toast is shown.
	        boolean ok = false;
	        try {
	        	grid.exportToExcel(fileName);
	        	ok = true;
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        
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
