/*
 * Collects a login name and password for restoring backups, queues a login task with the network
 * prompt helper, and runs that task on a background thread once the user accepts the prompt.
 * handleMessage expects message 1 to carry a newline-separated reply under "fileName". A reply
 * whose first line is "success" goes to the step 2 activity as a string array. Any other reply
 * becomes message 2, which shows an error tip. A find-password screen can be opened for result,
 * and the login name it returns fills the field.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.activity.UserFindPwdActivity;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

// 下载备份文件1
public class DataRestoreStep1Activity extends BaseActivity implements Handler.Callback, TaskCallback {

	Handler handler;

	private NetworkPrompt taskRunner;

	@Override
	public final void onResult(int resultCode) {
		// Any code other than 8 is treated as the user cancelling. On 8, takeNextTask hands back
		// the task queued in btnNext_onClick, and it runs off the UI thread.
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
		return R.layout.data_restore_step1_activity;
	}

	@Override
	protected final void setupViews() {
		// The handler uses this activity as its callback, so its messages arrive in handleMessage.
		handler = new Handler(this);
		taskRunner = new NetworkPrompt();
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			// 成功
			String fileNames = msg.getData().getString("fileName");
			// Only a reply that starts with "success\n" counts as a success. For example,
			// "success\n42\na.bak" splits into ["success","42","a.bak"], which step 2 reads as
			// marker, id and file names.
			if (fileNames.indexOf("success\n") == 0) { // 下载成功
				Bundle bundle = new Bundle();
				String[] fn = fileNames.split("\n");
				bundle.putStringArray("fileNames", fn);
				navigate(DataRestoreStep2Activity.class, bundle);
			} else {
				// A reply without the prefix is re-sent as message 2, so both failures share one
				// path.
				handler.sendEmptyMessage(2);
			}
		} else if (msg.what == 2) {
			// 失败
			showContent();
			showTipRes(R.string.data_backup_user_error);
		}
		return false;
	}

	// 跳转到找回密码页
	public void btnFindPassword_onClick(View view) {
		CheckDataHolder checkDataHolder = CheckDataHolder.getInstance();
		// Age is set to 1 before opening the find-password screen; onActivityResult sets it back
		// to the configured value.
		checkDataHolder.setAge(1);
		
		TextView loginName = (TextView) findViewById(R.id.txtLoginName);
		Intent i = new Intent(DataRestoreStep1Activity.this, UserFindPwdActivity.class);
        Bundle b = new Bundle();
	    b.putBoolean("isForResult", true);
	    b.putString("loginName", loginName.getText().toString());
	    b.putInt("userType", 7);
	    i.putExtras(b);
        startActivityForResult(i, 1);
	}

	// “下一步”
	public void btnNext_onClick(View view) {
		TextView loginName = (TextView) findViewById(R.id.txtLoginName);
		
		// A blank or whitespace-only name is rejected, but the untrimmed text is what gets passed
		// to the task.
		if (loginName.getText().toString().trim().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_user_login_name_required);
		} else {
			TextView userPassword = (TextView) findViewById(R.id.txtUserPassword);
	
			if (userPassword.getText().toString().trim().length() == 0) {
				ToastUtil.showToastRes(this, R.string.msg_user_password_required);
			} else {
				RestoreLoginTask i = new RestoreLoginTask(this, loginName.getText().toString(), userPassword.getText().toString());
				
				// The task must be queued before checkNetwork shows the prompt, because onResult
				// takes it from the queue afterwards.
				taskRunner.addPendingTask(i);
				taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The configured string must parse as an integer, or parseInt throws. The age is reset on
    	// every result, including a cancel.
    	int dataSupportYear = Integer.parseInt(getResources().getString(R.string.clouds_data_support));
    	CheckDataHolder checkDataHolder = CheckDataHolder.getInstance();
		checkDataHolder.setAge(dataSupportYear);
		
		TextView loginName = (TextView) findViewById(R.id.txtLoginName);
		// Only request 1 returning RESULT_OK copies the name back; a cancelled lookup leaves the
		// field as it was.
		if (requestCode == 1 && resultCode == RESULT_OK) {
        	loginName.setText(data.getStringExtra("loginName"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
