/*
 * Screen that looks up an existing remote account before backup. It checks the login name and
 * password, then queues a DataSyncTask2 call "queryMobiUserByLoginAndPwd" on a NetworkPrompt
 * behind a network check. handleMessage receives what 350 with a serialized result map, or what
 * 351 on a network error. A found account opens UserDetailActivity prefilled with the returned
 * account fields.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.activity.UserDetailActivity;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册数据迁移界面。
 * 
 */
public class DataBackupEditUserActivity extends BaseActivity implements Handler.Callback,
		TaskCallback {
	
	private NetworkPrompt requestManager;
	private Handler handler;

	@Override
	protected final int getLayoutId() {
		return R.layout.data_backup_before_edit_user;
	}
	
	@Override
	public final void onResult(int options) {

		// Only option 8 runs the queued query, on a new thread. The loading view was already shown
		// in btnOK_onClick.
		if (options == 8) {
			Thread thread = new Thread(this.requestManager.takeNextTask());
			thread.start();
		} else {
			this.showContent();
			ToastUtil.showToastRes(this,
					R.string.net_conn_prompt_cancel);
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
		// The handler is passed to DataSyncTask2, and its messages arrive in handleMessage.
		handler = new Handler(this);
		requestManager = new NetworkPrompt();
	}

	public void btnOK_onClick(View view) {
		
		TextView txtLoginName = (TextView) this
				.findViewById(R.id.txtLoginName);
		if (txtLoginName.getText().toString().trim().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_user_login_name_required);			
			return;
		}
		
		// 密码输入框
		TextView tvwPassword = (TextView) DataBackupEditUserActivity.this
				.findViewById(R.id.txtUserPassword);
		
		// 密码非空判断
		if (tvwPassword.getText().toString().trim().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_user_password_required);			
			return;
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", txtLoginName.getText().toString().trim());
		// The trimmed password goes through AsciiReverser.reverseAsciiChars before it is sent. The
		// login name is only trimmed.
		map.put("password", AsciiReverser.reverseAsciiChars(tvwPassword.getText().toString().trim()));
		map.put("userType", 7);
		this.showLoading();	
		// The task is only queued here. It runs after checkNetwork's prompt calls back into
		// onResult.
		this.requestManager.addPendingTask(new DataSyncTask2("queryMobiUserByLoginAndPwd", map, 
					handler, -1));
		this.requestManager.checkNetwork(this, this,
				R.raw.net_conn_prompt_query);
	}

    @Override
    protected final void prepareExit() {
    }
    
    /**
     * 从Web Service中获取用户回调处理
     * @param msg 回调消息结构体。
     * @return 返回值。
     */
    @Override
    public boolean handleMessage(Message msg) {
    	
    	if(msg.what == 350){
    		this.showContent();
    		// 成功
			try {
				// The bytes under "object" are deserialized to a map. A missing key, a null value
				// or a non-numeric userId throws, and the catch below turns that into the
				// import-error tip.
				Map<String, Object> result = (Map<String, Object>) 
					DataSyncTask2.deserialize(msg.getData().getByteArray("object"));
				
				String userId = result.get("userId").toString();
				
				// A userId of "0" counts as no matching account.
				if(userId.equals("0")){
					this.showTipRes(R.string.msg_import_user_error);
				}
				else{
					Bundle bundle = new Bundle();
					bundle.putInt("userId", 1);
					// The returned userId, parsed as a long, becomes remoteUserId, while the local
					// userId is set to 1.
					bundle.putLong("remoteUserId", Long.parseLong(userId));
					bundle.putString("loginName", result.get("loginName").toString());
					bundle.putString("password", result.get("loginPassword").toString());
					bundle.putString("passwordQuestion", result.get("passwordQuestion").toString());
					bundle.putString("passwordAnswer", result.get("passwordAnswer").toString());
					bundle.putBoolean("dataUserType", true);
					bundle.putBoolean("isForResult", true);
					this.navigate(UserDetailActivity.class, bundle);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				this.showTipRes(R.string.msg_import_user_error);
			}
    	}
    	else if(msg.what == 351){
    		// On the network-error code, the loading view is cleared and a toast is shown instead
    		// of a dialog.
    		this.showContent();
    		ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);			
			return false;
    	}

    	// Other message codes are ignored, and false lets the Handler's own handling run.
    	return false;
    }
}
