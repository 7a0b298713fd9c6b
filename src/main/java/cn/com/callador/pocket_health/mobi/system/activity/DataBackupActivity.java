/*
 * Screen that backs up data under an account. It checks the login name, password and file name,
 * queues a BackupDataTask on a NetworkPrompt, and asks NetworkPrompt to check the network.
 * onResult then either runs the queued task on a new thread or cancels. Results come back through
 * the Handler to handleMessage: what 1 carries a status string under "fileName", and what 2 means
 * failure. It also opens the new-user, edit-user and find-password screens, setting the age in
 * CheckDataHolder to 1 first. onActivityResult restores the age and copies back the returned login
 * name.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.activity.UserDetailActivity;
import cn.com.callador.pocket_health.mobi.user.activity.UserFindPwdActivity;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 注册数据迁移界面。
 * 
 */
public class DataBackupActivity extends BaseActivity implements Handler.Callback,
		TaskCallback {
	
	/**
	 * Queues pending tasks: btnBackup_onClick adds them, and onResult removes and runs the next
	 * one.
	 */
	private NetworkPrompt requestManager;
	/**
	 * Built in setupViews, so handleMessage runs on the thread that ran setupViews.
	 */
	Handler handler;

	@Override
	protected final int getLayoutId() {
		return R.layout.data_backup_activity;
	}
	
	@Override
	public final void onResult(int options) {

		// Only option 8 proceeds. The task runs on a new thread, and the loading view stays up
		// until handleMessage replaces it.
		if (options == 8) {
			this.showLoading();
			Thread thread = new Thread(this.requestManager.takeNextTask());
			thread.start();
		} else {
			this.showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	protected final void fillReturnBundle(Bundle savedState) {

	}

	@Override
	public final void runTask(Runnable task) {
		requestManager.runWhenNetworkReady(task);
	}

	@Override
	protected final void setupViews() {
		handler = new Handler(this);
		requestManager = new NetworkPrompt();
		
		TextView txtFileName = (TextView) this.findViewById(R.id.txtFileName);
		// The default file name is the current date, formatted with a pattern from resources.
		SimpleDateFormat sdf = new SimpleDateFormat(this.getResources().getString(R.string.report_list_date_short_format2));
		txtFileName.setText(sdf.format(new Date()));
	}

	public void btnBackup_onClick(View view) {
		TextView txtLoginName = (TextView) this
				.findViewById(R.id.txtLoginName);
		// The three fields are checked in order, and only the first failure is reported. The
		// emptiness checks trim the text, but the values passed to the task below are untrimmed.
		if (txtLoginName.getText().toString().trim().length() == 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_user_login_name_required);
			return;
		}
		TextView txtUserPassword = (TextView) this
				.findViewById(R.id.txtUserPassword);
		if (txtUserPassword.getText().toString().trim().length() == 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_user_password_required);
			return;
		}
		TextView txtFileName = (TextView) this
				.findViewById(R.id.txtFileName);
		if (txtFileName.getText().toString().trim().length() == 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_file_name_required);
			return;
		}
		// A name such as "a/b" or "x?y" is rejected. The check runs on the untrimmed text.
		char[] illegal = {':', '|', '\\', '/', '?', '$', '%', '#'};
		for(int i = 0; i < illegal.length; i++) {
			if (txtFileName.getText().toString().indexOf(illegal[i]) != -1) {
				ToastUtil.showToastRes(this,
						R.string.msg_file_name_error);
				return;
			}
		}
		this.setLoadingText(R.string.msg_backup_waiting);
		this.showLoading();
		this.requestManager.addPendingTask(new BackupDataTask(this, txtLoginName.getText().toString(),
				txtUserPassword.getText().toString(), txtFileName.getText().toString()));
		// The backup only starts after this network check calls back into onResult.
		this.requestManager.checkNetwork(this, this,
				R.raw.net_conn_prompt_query);
	}
	
	public void btnNewUser_onClick(View view) {
		CheckDataHolder.getInstance().setAge(1);
		Intent intent = new Intent(this, UserDetailActivity.class);
		Bundle bundle = new Bundle();
		// A userId of -1 opens UserDetailActivity in create mode. Request code 1 tells
		// onActivityResult to read back the login name.
		bundle.putInt("userId", -1);
		bundle.putBoolean("isForResult", true);
		bundle.putBoolean("dataUserType", true);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, 1);
	}
	
	public void btnEditUser_onClick(View view) {
		CheckDataHolder.getInstance().setAge(1);
		TextView txtLoginName = (TextView) this
				.findViewById(R.id.txtLoginName);
		TextView txtUserPassword = (TextView) this
				.findViewById(R.id.txtUserPassword);
		Intent intent = new Intent(this, DataBackupEditUserActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isForResult", true);
		bundle.putString("loginName", txtLoginName.getText().toString());
		bundle.putString("password", txtUserPassword.getText().toString());
		bundle.putInt("userType", 7);
		intent.putExtras(bundle);
		// Request code 3 identifies this result in onActivityResult.
		this.startActivityForResult(intent, 3);
	}
	
	public void btnFindPassword_onClick(View view) {
		CheckDataHolder.getInstance().setAge(1);
		TextView txtLoginName = (TextView) this
				.findViewById(R.id.txtLoginName);
		Intent intent = new Intent(this, UserFindPwdActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isForResult", true);
		bundle.putString("loginName", txtLoginName.getText().toString());
		bundle.putInt("userType", 7);
		intent.putExtras(bundle);
		// Request code 2 identifies this result in onActivityResult.
		this.startActivityForResult(intent, 2);
	}

	@Override
	protected final void prepareExit() {

	}

	@Override
	public boolean handleMessage(Message msg) {
		
		if (msg.what == 1) {
			this.showContent();
			Bundle bundle = msg.getData();
			String fileName = bundle.getString("fileName");
			// The status must start with "success\n". The rest is the file name: for example,
			// "success\nbackup1" puts "backup1" into ${FILE_NAME}. Any other status is turned into
			// the what 2 error path.
			if (fileName.indexOf("success\n") == 0) {
				String message = this.getResources().getString(
						R.string.data_backup_success).replace(
						"${FILE_NAME}", fileName.substring("success\n".length()));
				this.showMessage(message, 1, 
						new BackupDialogCallback(this));
			} else {
				this.handler.sendEmptyMessage(2);
			}

		} else if (msg.what == 2) {
			this.showContent();
			this.showTipRes(R.string.data_backup_error);

		}
		// Returns false for every message, so the Handler's own handleMessage also runs.
		return false;
	}

	/**
	 * Zips the whole database file as a single entry named "data", entirely in memory, then writes
	 * each zipped byte as three decimal digits. The result is therefore three times the zip
	 * length. On any exception the trace is printed and the digits built so far are returned,
	 * which is empty when the failure came before the zip was finished.
	 */
	final String zipDatabaseToHex() {

		StringBuffer hex = new StringBuffer();

		try {

			FileInputStream in = new FileInputStream(this
					.getDatabasePath("pocket_health_db"));

			ByteArrayOutputStream zipByteArrayStream = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(zipByteArrayStream);
			out.putNextEntry(new ZipEntry("data"));

			int len = -1;
			while (true) {
				byte[] buffer = new byte[1024];
				len = in.read(buffer);
				if (len == -1) {
					break;
				}

				out.write(buffer, 0, len);
			}

			in.close();

			out.closeEntry();
			out.close();

			byte[] ret = zipByteArrayStream.toByteArray();
			
			Log.i("DATA", "zip len=" + ret.length);
			

			// Each byte becomes three zero-padded decimal digits.
			for (int i = 0; i < ret.length; i++) {
				int value = ret[i];
				if (value < 0) {
					// Java bytes are signed, so this maps -128..-1 to 128..255. For example, byte
					// -56 becomes 200, and 5 becomes "005" after padding.
					value += 256;
				}
				
				
				String text = Integer.toString(value);

				int textLen = text.length();
				for (int j = 0; j < 3 - textLen; j++) {
					hex.append("0");
				}
				hex.append(text);
			}
			
			zipByteArrayStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hex.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		
		// Undoes the setAge(1) made before launching a child screen. The resource must hold an
		// integer string, or parseInt throws.
		int age = Integer.parseInt(this.getResources().getString(R.string.clouds_data_support));
		CheckDataHolder.getInstance().setAge(age);
		
		TextView txtLoginName = (TextView) this
				.findViewById(R.id.txtLoginName);
		
		// The login name is copied back only on RESULT_OK, for request codes 1, 2 and 3.
		if ((requestCode == 1 || requestCode == 3)&& resultCode == Activity.RESULT_OK) {
			txtLoginName.setText(intent.getStringExtra("loginName"));
		}
		else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			txtLoginName.setText(intent.getStringExtra("loginName"));
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
