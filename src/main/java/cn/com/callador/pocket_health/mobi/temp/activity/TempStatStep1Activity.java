/*
 * Collects the user, temperature type, date range and chart type for a statistic, checks them, and
 * opens the line or grid chart activity that the subclass supplies. When CheckDataHolder.getAge()
 * is 0, types and record counts are read at once from the local DatabaseHelper. Otherwise
 * loadTempTypes and btnOk_onClick queue DataSyncTask2 jobs on NetworkPrompt, which runs them
 * through onResult after checkNetwork; the replies arrive in handleMessage as what 1 (type list)
 * or 2 (record count). The chosen values are parked in CheckDataHolder's saved state, so
 * setupViews can restore them when the user comes back, and setupViews clears that state after
 * reading it.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract Activity class for choosing parameters of temperature statics.
 * 
 */
public abstract class TempStatStep1Activity extends BaseActivity implements Handler.Callback, TaskCallback
{
	
	private ExtSpinner userSpinner = null, typeSpinner;
	TextView beginDateView = null, endDateView = null;
	ExtSpinner dateSpinner = null;
	private ExtSpinner chartTypeSpinner = null;
	
	/**
	 * Set to the id of the button that opened the date picker, so the shared
	 * dateSetListener can tell the begin date from the end date.
	 */
	int currentDialogId;
	/**
	 * Built on the UI thread in setupViews, so DataSyncTask2 replies from worker threads are
	 * handled in handleMessage on that thread.
	 */
	private Handler handler;	
	/**
	 * One listener serves both date pickers and uses currentDialogId to decide which text view
	 * gets the picked date.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new TempStatStep1DateSetListener(this);
	private NetworkPrompt taskManager;
		
	@Override
	protected final int getLayoutId()
	{
		
		return R.layout.temp_stat_step1;
	}

	/**
	 * Called by NetworkPrompt after checkNetwork: code 8 starts the next pending task on a new
	 * thread, and any other code drops the loading view and shows a cancel toast.
	 */
	@Override
	public final void onResult(int retryCode)
	{
		if (retryCode == 8)
		{
			new Thread(taskManager.takeNextTask()).start();
		}
		else
		{
			showContent();
			ToastUtil.showToastRes(this,R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	protected final void fillReturnBundle(Bundle savedState)
	{
		
			
	}
	
	@Override
	public final void runTask(Runnable task)
	{
		taskManager.runWhenNetworkReady(task);	
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected final void setupViews()
	{
		handler = new Handler(this);
		taskManager = new NetworkPrompt();
		
		DatabaseHelper dao = new DatabaseHelper(this);
		List users = null;
		userSpinner = (ExtSpinner)findViewById(R.id.selUser);
		typeSpinner = (ExtSpinner)findViewById(R.id.selTempType);		
		
		boolean onwer=false;
	    // The owner flag comes from the owner_login string resource being "1"; it chooses which
	    // group of users listUsers returns and, later, where the remote user id is taken from.
	    if ("1".equals(getResources().getString(R.string.owner_login)))
	    {
	    	onwer=true;
	    }
		
		if (onwer==false)  
			  users = dao.listUsers(new int[]{1, 2, 3});
		  else   users = dao.listUsers(new int[]{5});
		
		// Three parallel arrays feed the spinner, one slot per user: value = local id, entry =
		// label, extra = remote id.
		String[] entriesValues = new String[users.size()];
		String[] entries = new String[users.size()];
		String[] entriesExtra = new String[users.size()];
		int selectIndex = 0;
	    for (int i = 0; i <  users.size(); i++)
	    {
	    	entries[i] = ((UserInfo)users.get(i)).getNickName();
	    	
	    	// The login name is added in parentheses only when getAge() is not 0 and it differs
	    	// from the nickname, e.g. nickname "Dad" with login "dad01" becomes "Dad(dad01)".
	    	if (CheckDataHolder.getInstance().getAge()!=0)
	    	{
	    		if (!((UserInfo)users.get(i)).getNickName().equals(((UserInfo)users.get(i)).getLoginName()))
	    			entries[i]+="("+((UserInfo)users.get(i)).getLoginName()+")";
	    	}
	    	
	    	entriesValues[i] = ((UserInfo)users.get(i)).getId() + "";
	    	// The extra is "\n" plus the remote user id, e.g. "\n42"; the readers cut it at
	    	// indexOf('\n') + 1 to get "42" back.
	    	entriesExtra[i] = "\n" + ((UserInfo)users.get(i)).getRemoteUserId();
	    	// Preselects the user of the current report, if there is one; if no user matches,
	    	// index 0 stays selected.
	    	if (CheckDataHolder.getInstance().getReport() != null && CheckDataHolder.getInstance().getReport().getUser() != null
	    		&& CheckDataHolder.getInstance().getReport().getUser().getId() == ((UserInfo)users.get(i)).getId())
	    	{			    		
	    		selectIndex = i;
	    	}
	    }
	    
	    userSpinner.setEntriesWithExtras(entriesValues, entries, entriesExtra);
	    userSpinner.setSelection(selectIndex);
	    // The user row is hidden when a report user is already fixed, in owner mode, or when
	    // getAge() is 0; the spinner still holds the selection the other code reads.
	    if (CheckDataHolder.getInstance().getReport() != null && CheckDataHolder.getInstance().getReport().getUser() != null ||     		
	    	onwer==true || 
	    	CheckDataHolder.getInstance().getAge()==0 )
	    {
	    	View userView = findViewById(R.id.vw_temp_stat_step1_user_row);
	    	userView.setVisibility(View.GONE);
	    }
	    userSpinner.setOnItemSelectedListener(new TempStatStep1SelectionListener(this));
	    
	    // Must run after the user spinner is filled and selected, because the remote branch reads
	    // the selected user's extra.
	    loadTempTypes();
	    
	    beginDateView = (TextView)findViewById(R.id.txtBeginDate);
		endDateView = (TextView)findViewById(R.id.txtEndDate);
		
		
	    
	    // Each report_date_conf item must hold a comma: the text before the first comma is the
	    // value and the rest is the label, so "x,Label" gives value "x" and label "Label".
	    String[] dates = getResources().getStringArray(R.array.report_date_conf);
	    String[] entries2 = new String[dates.length];
	    String[] entryValues2 = new String[dates.length];
	    for (int i = 0; i < dates.length; i++)
	    {
	    	String spinnerItem = dates[i];
	    	int pos = spinnerItem.indexOf(",");
	    	entries2[i] = spinnerItem.substring(pos + 1);
	    	entryValues2[i] = spinnerItem.substring(0, pos);
	    }
	    
	    dateSpinner = (ExtSpinner)findViewById(R.id.selDate);
		dateSpinner.setEntries(entryValues2, entries2);
		dateSpinner.setOnItemSelectedListener(new TempStatStep1DateSelectionListener(this));
		
		chartTypeSpinner = (ExtSpinner)findViewById(R.id.selChartType);
		// Stored values are "line_chart" and "grid"; btnOk_onClick and handleMessage treat any
		// value other than "line_chart" as grid.
		String[] dispNames = new String[2];
		String[] realNames = new String[2];
		dispNames[0] = getResources().getString(R.string.opt_temp_chart_type_line_chart);
		dispNames[1] = getResources().getString(R.string.opt_temp_chart_type_grid);
		realNames[0] = "line_chart";
		realNames[1] = "grid";
		chartTypeSpinner.setEntries(realNames, dispNames);
		
		// Restores the choices stored by btnOk_onClick before it opened a chart; the state is then
		// cleared so it is applied only once.
		Bundle b = CheckDataHolder.getInstance().getSavedState();
		if (b != null)
		{
			typeSpinner.selectValue(b.getInt("temp_type_id") + "");
			dateSpinner.selectValue(b.getString("date_selection"));
			beginDateView.setText(b.getString("begin_date"));
			endDateView.setText(b.getString("end_date"));
		}
		CheckDataHolder.getInstance().setSavedState(null);
		
	    dao.close();
	    
	}
	
	@SuppressWarnings("unchecked")
	public void btnOk_onClick(View v)
	{
		// Both dates must parse as yyyy-MM-dd, and the end may equal the begin date but may not
		// come before it.
		SimpleDateFormat sdfCommon = new SimpleDateFormat("yyyy-MM-dd");
		try
		{
			Date startDate = sdfCommon.parse(beginDateView.getText().toString());
			Date endDate = sdfCommon.parse(endDateView.getText().toString());
			if (endDate.getTime() < startDate.getTime())
			{
				ToastUtil.showToastRes(this, R.string.lbl_report_select_date_error);
				return;
			}
		}
		catch (Exception e)
		{
			ToastUtil.showToastRes(this, R.string.lbl_report_date_fmt_error);
			e.printStackTrace();
			return;
		}
		
		Bundle b = new Bundle();
		
		// Checked before the branches below, which parse the selected value or extra.
		if (typeSpinner.getSelectedValue() == null || typeSpinner.getSelectedValue().length() == 0)
		{
			ToastUtil.showToastRes(this,R.string.msg_please_select_temp_type);
			return;
		}
		
	    boolean onwer=false;
	    if ("1".equals(getResources().getString(R.string.owner_login)))
	    {
	    	onwer=true;
	    }
	    
		// Local mode keeps the local type id and sends remote user 0; owner mode sends the remote
		// type id from the extra with the guest user's remote id; otherwise the remote user id is
		// cut from the user spinner's extra.
		if (CheckDataHolder.getInstance().getAge() == 0)
		{
			b.putInt("temp_type_id", Integer.parseInt(typeSpinner.getSelectedValue()));
			b.putLong("remote_user_id", 0);
		}
		else if (onwer==true)
		{
			b.putLong("temp_type_id", Long.parseLong(typeSpinner.getSelectedExtra()));
			b.putLong("remote_user_id", CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
		}
		else
		{
			b.putLong("temp_type_id", Long.parseLong(typeSpinner.getSelectedExtra()));
			String spanData = userSpinner.getSelectedExtra();
			int pos = spanData.indexOf('\n');
		    b.putLong("remote_user_id", Long.parseLong(spanData.substring(pos + 1)));
		}
		b.putString("date_selection", dateSpinner.getSelectedValue());
		b.putString("begin_date", beginDateView.getText().toString());
		b.putString("end_date", endDateView.getText().toString());
		b.putString("type_name", typeSpinner.getSelectedEntry());
		
		b.putString("grid_activity", getGridChartClass().getName());
		b.putString("line_activity", getLineChartClass().getName());
		
		// Widens the range to whole days, so picking the same day for both ends covers 00:00:00
		// through 23:59:59 of that day.
		SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginDate = null, endDate = null;
		try
		{
			beginDate = sdfFull.parse(b.getString("begin_date") + " 00:00:00");
			endDate = sdfFull.parse(b.getString("end_date") + " 23:59:59");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// In local mode the count is made at once, and the chart opens only when at least one
		// record falls in the range.
		if (CheckDataHolder.getInstance().getAge() == 0)
		{
			DatabaseHelper dao = new DatabaseHelper(this);
			int recordCount = dao.countTempRecords(getParentTypeId(),
					Integer.parseInt(typeSpinner.getSelectedValue()), beginDate, endDate);
			dao.close();
			if (recordCount > 0)
			{
				// Stored before opening the chart so that setupViews can restore these choices on
				// return.
				CheckDataHolder.getInstance().setSavedState(b);
				
				Class activity; 
				if (chartTypeSpinner.getSelectedValue().equals("line_chart"))
				{
					activity = getLineChartClass();
				}
				else	// grid
				{
					activity = getGridChartClass();
				}
				navigate(activity, b);
			}
			else
			{
				ToastUtil.showToastRes(this, R.string.msg_no_statics_data);
			}
		}
		else
		{
			// Saved before the asynchronous count because the what 2 branch of handleMessage
			// navigates with this same bundle.
			CheckDataHolder.getInstance().setSavedState(b);
			
			showLoading();
			
			Map params = new HashMap();
			params.put("remoteUserId", b.getLong("remote_user_id"));
			params.put("tempTypeId", b.getLong("temp_type_id"));
			params.put("parentTypeId", getParentTypeId());
			params.put("beginDate", beginDate);
			params.put("endDate", endDate);
			
			// The last argument is the message code, so the count comes back to the what == 2
			// branch of handleMessage.
			taskManager.addPendingTask(new DataSyncTask2("queryTempRecordCount", params, handler, 2));
			taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
	}
	
	public void btnSelectDate_onClick(View v)
	{
		// Set here as well as in onCreateDialog, because Android calls onCreateDialog only the
		// first time a dialog id is shown and later opens reuse the cached dialog.
		this.currentDialogId = v.getId();
		showDialog(v.getId());
	}
	
	@Override
	protected final void prepareExit()
	{
		
	}
	
	protected abstract int getParentTypeId();
	
	protected abstract Class getLineChartClass();
	
	protected abstract Class getGridChartClass();
	
	@SuppressWarnings("unchecked")
	public final void loadTempTypes()
	{
		if (CheckDataHolder.getInstance().getAge() == 0)
		{
			DatabaseHelper dao = new DatabaseHelper(this);
			int userId = 0;
			if (userSpinner.getSelectedValue().length() != 0)
			{
				userId = Integer.parseInt(userSpinner.getSelectedValue());
			}
	
			List configs = dao.listTempTypeConfigs(getParentTypeId());
			dao.close();
			
			// Slot 0 is an "unknown" placeholder with value -1, so n configs give n + 1 entries.
			String[] entries = new String[configs.size() + 1];
			String[] entryValues = new String[configs.size() + 1];
			String[] entryExtras = new String[configs.size() + 1];
			
			entries[0] = getResources().getString(R.string.temp_type_unknown2);
			entryValues[0] = -1 + "";
			entryExtras[0] = -1 + "";
			for (int i = 0; i < configs.size(); i++)
			{
				entries[i + 1] = ((Map)configs.get(i)).get("type_name").toString();
				entryValues[i + 1] = ((Map)configs.get(i)).get("id").toString();
				entryExtras[i + 1] = 0 + "";
			}
			
			// Local mode spinner values are local config ids; the extras built above are not
			// handed to the spinner.
			typeSpinner.setEntries(entryValues, entries);
			
			dao.close();
		}
		else
		{
			String userId;
			// With no user selected no query is sent and the type list is left as it was.
			if (userSpinner.getSelectedValue() != null && userSpinner.getSelectedValue().length() != 0)
			{
				showLoading();
	        	
				String spanData = userSpinner.getSelectedExtra();
				int pos = spanData.indexOf('\n');
			    userId = spanData.substring(pos + 1);
			    boolean onwer=false;
			    if ("1".equals(getResources().getString(R.string.owner_login)))
			    {
			    	onwer=true;
			    }
	        	
			    Map params = new HashMap();
				params.put("remoteUserId", userId);
				params.put("parentTypeId", getParentTypeId());
				// Message code 1 routes the returned config list to the first branch of
				// handleMessage.
				taskManager.addPendingTask(new DataSyncTask2("queryTempTypeConfig", params, handler, 1));
				taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		if (msg.what == 1)
		{	
			try
			{
				// The reply is a serialized object under the "object" key; anything that is not a
				// List leaves the spinner unchanged, but the loading view is still removed.
				Object result = DataSyncTask2.deserialize(msg.getData().getByteArray("object"));
				if (result instanceof List)
				{
					List configs = (List)result;
					String[] entries = new String[configs.size() + 1];
					String[] entryValues = new String[configs.size() + 1];
					String[] entryExtras = new String[configs.size() + 1];
					
					entries[0] = getResources().getString(R.string.temp_type_unknown2);
					entryValues[0] = -1 + "";
					entryExtras[0] = 0 + "";
					
					for (int i = 0; i < configs.size(); i++)
					{
						entries[i + 1] = ((Map)configs.get(i)).get("typeName").toString();
						// In remote mode every value is "0" and the remote config id goes in the
						// extra, which is why btnOk_onClick reads getSelectedExtra outside local
						// mode.
						entryValues[i + 1] = 0 + "";
						entryExtras[i + 1] = ((Map)configs.get(i)).get("id").toString();
					}
					typeSpinner.setEntriesWithExtras(entryValues,entries, entryExtras);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			showContent();
		}
		else if (msg.what == 2)
		{
			int recordCount;
			try
			{
				Object result = DataSyncTask2.deserialize(msg.getData().getByteArray("object"));
				// A null or empty reply counts as 0 records, and so does any deserialize or parse
				// failure, so the user sees the no-data toast.
				if (result != null && result.toString().length() > 0)
				{
					recordCount = Integer.parseInt(result.toString());
				}
				else
				{
					recordCount = 0;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				recordCount = 0;
			}
				
			if (recordCount > 0)
			{
				Class activity;
				if (chartTypeSpinner.getSelectedValue().equals("line_chart"))
				{
					activity = getLineChartClass();
				}
				else
				{
					activity = getGridChartClass();
				}
				
				navigate(activity, CheckDataHolder.getInstance().getSavedState());
			}
			else
			{
				ToastUtil.showToastRes(this, R.string.msg_no_statics_data);
			}
			
			showContent();
		}
		
		// Returning false lets the Handler also pass the message to its own handling.
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		Date d;
		Dialog dlg = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		// Opens the picker on the date shown in the matching text view, or on today if that text
		// does not parse.
		this.currentDialogId = id;
		
		switch (id)
		{
			case R.id.btnBeginDate:
				try {
					d = sdf.parse(beginDateView.getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
					d = new Date();
				}
				// Date.getYear() counts from 1900 and getMonth() is zero-based, the same month
				// numbering DatePickerDialog uses, so only the year is adjusted.
				dlg = new DatePickerDialog(this, dateSetListener,
						d.getYear() + 1900, d.getMonth(), d.getDate());
				break;
			case R.id.btnEndDate:
				TextView txt = (TextView)findViewById(R.id.txtEndDate);
				try {
					d = sdf.parse(txt.getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
					d = new Date();
				}
				dlg = new DatePickerDialog(this, dateSetListener,
						d.getYear() + 1900, d.getMonth(), d.getDate());
			}
		return dlg;
	}
}
