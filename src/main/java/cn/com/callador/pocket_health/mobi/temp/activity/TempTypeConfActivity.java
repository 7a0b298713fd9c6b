/*
 * Lists the temperature types under the subclass's parent type and lets the user add types or
 * delete the checked ones. When getAge() is 0, listing, saving and deleting use the local
 * DatabaseHelper only. For other values the list and changes go through DataSyncTask2 tasks queued
 * on NetworkPrompt, with replies on the Handler as what 1 (list), 2 (save done), 3 (delete
 * result), or 4 and 351 (network error). When getAge() is 2, saves and deletes are made both
 * locally and remotely. Switching multi-select mode on or off reloads the list, because the
 * adapter reads that flag only when it is built.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.temp.model.TempEntry;
import cn.com.callador.pocket_health.mobi.user.util.UserSeedEncoder;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.SelectableAdapter;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract Activity class for adding/deleting temperature types.
 * 
 */
public abstract class TempTypeConfActivity extends BaseActivity implements Handler.Callback, TaskCallback
{	
	private Handler handler;
	private NetworkPrompt taskManager;
	/**
	 * Read only when bindTypeList builds the adapter, so it must be set before loadTypes runs.
	 */
	boolean multiSelectMode;
	SelectableAdapter typeAdapter;
	
	/**
	 * Local and remote ids of the type being edited; btnNewType_onClick sets both to 0 for a new
	 * type.
	 */
	int editLocalId;
	long editRemoteId;
	private Dialog dialog;
	View dialogView;
	
	@SuppressWarnings("unchecked")
	private void bindTypeList(List data)
	{
		ListView list = (ListView)findViewById(R.id.lstTempType);		
		typeAdapter = new SelectableAdapter(this, data, R.layout.temp_type_config_list_item,
				new String[]{"type_name"},
				new int[]{R.id.txtTempTypeName});
		typeAdapter.setCheckVisible(multiSelectMode);
		typeAdapter.setCheckBoxId(R.id.chkTempTypeRecord);
		list.setAdapter(typeAdapter);
		list.setOnItemClickListener(new TempTypeConfItemClickListener(this, list));
		list.setOnCreateContextMenuListener(new TempTypeConfContextMenuListener(this));
	}
	
	@SuppressWarnings("unchecked")
	private void deleteLocalTypes(boolean isLocal)
	{
		DatabaseHelper dao;
		List selectedItems = typeAdapter.getCheckedItems();
		for (Iterator i = selectedItems.iterator(); i.hasNext(); )
		{
			Map m = (Map)i.next();
			dao = new DatabaseHelper(this);
			dao.deleteTempTypeConfig(Integer.parseInt(m.get("id").toString()));
			dao.close();
		}
		if (isLocal){
		ToastUtil.showToastRes(this,R.string.del_honest_record_success);
		btnCancel_onClick(null);
		loadTypes();
		}
	}
	
	private void loadTypes() {
		// Remote mode needs the current report and its user to be set, since their remote user id
		// selects the list.
		if (CheckDataHolder.getInstance().getAge() == 0)
		{
			DatabaseHelper dao = new DatabaseHelper(this);
			List configs = dao.listTempTypeConfigs(getParentTypeId());
			dao.close();
			bindTypeList(configs);
			return;
		}
		else
		{	    	
        	showLoading();
        	
			Map params = new HashMap();
			params.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
			params.put("parentTypeId", getParentTypeId());
			// Code 1 sends the reply to the list branch of handleMessage.
			taskManager.addPendingTask(new DataSyncTask2("queryTempTypeConfig", params, handler, 1));
			taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}		
	}
	
	@Override
	protected final int getLayoutId()
	{
		
		return R.layout.temp_type_config;
	}

	/**
	 * Code 8 from NetworkPrompt starts the next pending task on a new thread; any other code hides
	 * loading and shows a cancel toast.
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
		
		
		// Records this concrete subclass's name under "nextActivity" in the bundle it is given.
		savedState.putString("nextActivity", getClass().getName());
	}
	
	@Override
	public final void runTask(Runnable task)
	{
		taskManager.runWhenNetworkReady(task);	
	}
	
	@Override
	protected final void setupViews()
	{
		handler = new Handler(this);
		taskManager = new NetworkPrompt();
		
		loadTypes();
		
	}
	
	abstract protected int getParentTypeId();
	
	/**
	 * Leaves multi-select mode and shows the normal buttons again; the reload then rebuilds the
	 * adapter without checkboxes.
	 */
	public void btnCancel_onClick(View v)
	{
		Button btnNewType = (Button)findViewById(R.id.btnNewTempType);
		Button btnMultiSelect = (Button)findViewById(R.id.btnMultiSelect);
		Button btnDeleteSelect = (Button)findViewById(R.id.btnDeleteSelect);
		Button btnCancelSelect = (Button)findViewById(R.id.btnCancelSelect);
		btnNewType.setVisibility(View.VISIBLE);
		btnMultiSelect.setVisibility(View.VISIBLE);
		btnDeleteSelect.setVisibility(View.GONE);
		btnCancelSelect.setVisibility(View.GONE);
		multiSelectMode = false;
		
		loadTypes();
	}
	
	
	/**
	 * getAge() 0 deletes locally only; 2 deletes locally and then remotely; any other nonzero
	 * value deletes remotely only.
	 */
	public void btnDelete_onClick(View v)
	{
		if (CheckDataHolder.getInstance().getAge() == 0)
		{
			deleteLocalTypes(true);
		}
		if (CheckDataHolder.getInstance().getAge() == 2)
		{
			deleteLocalTypes(false);
		}
		
		if (CheckDataHolder.getInstance().getAge() != 0)
		{
			if(typeAdapter!=null){
				List selectedItems = typeAdapter.getCheckedItems();
		
			// Remote ids are joined with commas, e.g. rows with remote ids 3 and 7 give "3,7", and
			// the string is encoded as "typeIds".
			StringBuffer typeIds = new StringBuffer();
			for (Iterator i = selectedItems.iterator(); i.hasNext(); )
			{
				Map m = (Map)i.next();
				if (typeIds.length() > 0)
				{
					typeIds.append(",");
				}
				typeIds.append(m.get("remote_id"));
			}
			
			Map p = new HashMap();
			UserSeedEncoder.putEncodedParam(p, typeIds.toString(), "typeIds");
			
			// With nothing checked no request is sent, and the screen only leaves multi-select
			// mode.
			if (typeIds.length() == 0)
			{
				btnCancel_onClick(null);
				return;
			}
			
			showLoading();
				
			// Code 3 sends the server's answer to the delete branch of handleMessage.
			taskManager.addPendingTask(new DataSyncTask2("deleteTempTypeConfig", p, handler, 3));
			taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}
		else 
		{
			// Reached when no adapter has been bound yet; the screen only leaves multi-select
			// mode.
			btnCancel_onClick(null);
			return;
			
		}
			
	}
	}
	
	public void btnDlgCancel_onClick(View v)
	{
		dialog.dismiss();
	}
	
	public void btnDlgOK_onClick(View v)
	{
		TextView txt = (TextView)dialogView.findViewById(R.id.txtTempTypeName);
		// An empty name is rejected before the dialog closes, so the user can correct it.
		if (txt.getText().toString().length() == 0)
		{
			ToastUtil.showToastRes(this, R.string.msg_temp_type_required);
			return;
		}
		
		TempEntry config = new TempEntry();
		config.setId(editLocalId);
		config.setParentTypeId(getParentTypeId());
		config.setTypeName(txt.getText().toString());
		if (CheckDataHolder.getInstance().getReport() != null && CheckDataHolder.getInstance().getReport().getUser() != null)
		{
			config.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
		}
		// The remote id travels in TempEntry's start-time field and comes back out of it as the
		// "remoteId" parameter below.
		config.setStartTime(editRemoteId);
		
		dialog.dismiss();
		
		// getAge() 0 saves only locally; 2 saves locally and also sends the entry below.
		if (CheckDataHolder.getInstance().getAge() == 0 || CheckDataHolder.getInstance().getAge() == 2)
		{
			DatabaseHelper dao = new DatabaseHelper(this);
			dao.saveTempTypeConfig(config);
			dao.close();
			loadTypes();
		}		
		
		if (CheckDataHolder.getInstance().getAge() != 0)
		{
			Map params = new HashMap();
			params.put("localId", config.getId());
			params.put("parentTypeId", config.getParentTypeId());
			params.put("typeName", config.getTypeName());
			params.put("localUserid", config.getUserId());
			params.put("remoteId", config.getStartTime());
			// Filled from the entry's end-time field first, then replaced by the report user's
			// remote id when a report user is set.
			params.put("remoteUserId", config.getEndTime());
			if (CheckDataHolder.getInstance().getReport() != null && CheckDataHolder.getInstance().getReport().getUser() != null)
			{
				params.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
			}
			showLoading();
			
			// Code 2 makes handleMessage reload the list once the save is done.
			taskManager.addPendingTask(new DataSyncTask2("saveTempTypeConfig", params, handler, 2));
			taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}
	}
	
	public void btnMultiSelect_onClick(View v)
	{
		Button btnNewType = (Button)findViewById(R.id.btnNewTempType);
		Button btnMultiSelect = (Button)findViewById(R.id.btnMultiSelect);
		Button btnDeleteSelect = (Button)findViewById(R.id.btnDeleteSelect);
		Button btnCancelSelect = (Button)findViewById(R.id.btnCancelSelect);
		btnNewType.setVisibility(View.GONE);
		btnMultiSelect.setVisibility(View.GONE);
		btnDeleteSelect.setVisibility(View.VISIBLE);
		btnCancelSelect.setVisibility(View.VISIBLE);
		multiSelectMode = true;
		
		loadTypes();
	}
	
	public void btnNewType_onClick(View v)
	{
		// Zero ids mark the dialog's entry as new for btnDlgOK_onClick.
		editLocalId = 0;
		editRemoteId = 0;
		// The first showDialog builds the dialog and sets dialogView; later calls reuse it, so the
		// old text is cleared here.
		showDialog(1);
		if (dialogView != null)
		{
			TextView txt = (TextView)dialogView.findViewById(R.id.txtTempTypeName);
			txt.setText("");
		}
	}
	
	@Override
	protected final void prepareExit()
	{
		
	}	
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean handleMessage(Message msg)
	{
		boolean ok=false;
		if (msg.what == 1)
		{
			showContent();
		
			// Each remote map is rewritten to the keys bindTypeList and btnDelete_onClick use:
			// "type_name", "remote_id", and "id" set to 0.
			Object ret = DataSyncTask2.fromMessage(msg);
			if (ret instanceof List)
			{
				List types = (List)ret;
				List data = new ArrayList();
				for (Iterator i = types.iterator(); i.hasNext(); )
				{
					Map type = (Map)i.next();
					Map m = new HashMap();
					int localTypeId = 0;
					Object remoteTypeName = type.get("typeName");
					Object remoteTypeId = type.get("id");
					m.put("id", localTypeId);
					m.put("type_name", remoteTypeName);
					m.put("remote_id", remoteTypeId);
					data.add(m);
				}
				
				bindTypeList(data);
			}else{
				ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
			}			
		}
		else if (msg.what == 2)
		{
			showContent();
			
			loadTypes();
		}
		else if (msg.what == 4)
		{
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);			
		}
		
		else if (msg.what == 3)
		{				
			showContent();
			try
			{	
								
				// A null result is turned into message 351 (network error); a non-empty string
				// means the delete failed; an empty string means success.
				Object result = DataSyncTask2.deserialize(msg.getData()
						.getByteArray("object"));
				if (result == null)
				{
					
					handler.sendEmptyMessage(351);
				}
				else
				if (result.toString().length() > 0) 
				{
					ToastUtil.showToastRes(this, R.string.clouds_sync_health_data_delete_error);	
				}
				else
				{
					ToastUtil.showToastRes(this,R.string.del_honest_record_success);
					btnCancel_onClick(null);
					loadTypes();
				}
			
			}
			catch (Exception e)
			{
				e.printStackTrace();
				ToastUtil.showToastRes(this, R.string.clouds_sync_health_data_delete_error);
			}			
		}
		else if (msg.what == 351)			
		{
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}
		// Always false, so the Handler also passes the message to its own handling.
		return ok;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		if (id == 1)
		{
			// Dialog and view are kept in fields because the dialog buttons and btnNewType_onClick
			// reach them outside this method.
			dialog = new Dialog(this, R.style.dialog);
			dialog.setTitle(R.string.dlg_title_temp_type_config);
			LayoutInflater factory = getLayoutInflater();
			dialogView = (LinearLayout)factory.inflate(R.layout.dlg_input_temp_type, null); 
			dialog.setContentView(dialogView);
			showCentered(dialog);
			result = dialog;
		}
		else
		{
			result = super.onCreateDialog(id);
		}
		
		return result;
	}
	
}
