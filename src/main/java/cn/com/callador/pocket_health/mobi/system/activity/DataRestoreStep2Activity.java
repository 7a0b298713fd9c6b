/*
 * Lists the backup file names passed from step 1 and restores the one the user chooses after a
 * confirmation. setupViews reads element 1 of the incoming array as the backup id and the elements
 * from index 2 onward as list rows. confirmRestore shows a dialog built around the chosen name.
 * restoreData queues a download task carrying backupId and that name, then follows the same
 * network-prompt and background-thread pattern as step 1. handleMessage shows a success dialog for
 * message 1 and an error tip for message 2.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.SelectableAdapter;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 下载备份文件2
public class DataRestoreStep2Activity extends BaseActivity implements Handler.Callback, TaskCallback {

	Handler handler;
	List fileList;
	long backupId;

	NetworkPrompt taskRunner;

	// 确认恢复所选的备份文件
	static void confirmRestore(DataRestoreStep2Activity activity, int position) {
		String fileName = ((Map) activity.fileList.get(position)).get("fileName").toString();
		// The ${FILE_NAME} placeholder in the message text is replaced by the chosen name, and the
		// dialog callback receives the same name.
		activity.showMessage(activity.getResources().getString(R.string.msg_restore_data_confirm).replace("${FILE_NAME}", fileName), 12,
				new RestoreConfirmCallback(activity, fileName));
	}

	// 恢复备份数据
	static void restoreData(DataRestoreStep2Activity activity, String fileName) {
		activity.setLoadingText(R.string.msg_restore_waiting);
		activity.showLoading();
		// The task is queued before checkNetwork so that onResult can take it once the prompt is
		// accepted.
		activity.taskRunner.addPendingTask(new DownloadBackupTask(activity, activity.backupId, fileName));
		activity.taskRunner.checkNetwork(activity, activity, R.raw.net_conn_prompt_query);
	}

	@Override
	public final void onResult(int resultCode) {
		if (resultCode == 8) {
			showLoading();
			Thread thread = new Thread(taskRunner.takeNextTask());
			thread.start();
		} else {
			// 用户取消
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}

	@Override
	public final void runTask(Runnable task) {
		taskRunner.runWhenNetworkReady(task);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.data_restore_step2_activity;
	}

	@Override
	protected final void setupViews() {
		handler = new Handler(this);
		taskRunner = new NetworkPrompt();
		
		// 设置ListView的Adapter
		Intent i = getIntent();
		String[] fn = i.getStringArrayExtra("fileNames");
		// fn[0] is the success marker, so fn[1] must be numeric or parseLong throws. An array
		// shorter than two elements throws as well.
		backupId = Long.parseLong(fn[1]);
		fileList = new ArrayList();
		// Rows are built in reverse: ["success","42","a","b"] lists b, then a. A two-element array
		// gives an empty list.
		for (int idx = fn.length - 1; idx >= 2; idx--) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("fileName", fn[idx]);
			fileList.add(map);
		}

        ListView listView = (ListView)findViewById(R.id.lstDatabackups);
		SelectableAdapter listItemAdapter = new SelectableAdapter(this, fileList, R.layout.data_restore_item, new String[] { "fileName" }, new int[] { R.id.txtFileName });
		listItemAdapter.setCheckBoxId(R.id.chkFileName);
		// The checkboxes are hidden, so a row acts only as a tap target.
		listItemAdapter.setCheckVisible(false);
        listView.setAdapter(listItemAdapter);
		listView.setOnItemClickListener(new RestoreItemClickListener(this));
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			// 成功
			showContent();
			showMessageRes(R.string.msg_data_restore_success, 1, new HomeDialogCallback(this));
		} else if (msg.what == 2) {
			// 失败
			showContent();
			showTipRes(R.string.msg_data_restore_error);
		}
		return false;
	}
}
