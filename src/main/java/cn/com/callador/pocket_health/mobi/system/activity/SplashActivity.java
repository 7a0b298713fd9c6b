/*
 * Runs the startup screen: it shows a splash image scaled to the screen width, checks the SIM
 * operators, and then either shows an alert or starts a SplashThread that reports back through the
 * Handler. From there, handleMessage drives the flow by message code. It chooses between the login
 * dialog and the main screen, queues login, registration or dynamic-password requests on
 * NetworkPrompt, and handles their replies. A successful reply rebuilds the local user tables,
 * saves credentials to the "login" preferences and calls enterMainScreen, which routes to one of
 * three activities, starts sync threads and finishes. The loginPanel, loggedUser and the
 * CheckDataHolder singleton carry state between these steps.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.callador.pocket_health.mobi.base_check.protocol.UserDataSync;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.online_message.activity.MessageViewActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.activity.SportsGuideMainActivity;
import cn.com.callador.pocket_health.mobi.sports.activity.SportsGuideSelectUserActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.system.service.PocketHealthApplication;
import cn.com.callador.pocket_health.mobi.user.activity.OwnerUserActivity;
import cn.com.callador.pocket_health.mobi.user.activity.UserFindPwdActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.service.BPInitSyncService;
import cn.com.callador.pocket_health.mobi.user.util.UserUtils;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.Base64Util;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.NotificationHelper;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi.util.ServiceStarter;
import cn.com.callador.pocket_health.mobi.util.SimOperator;
import cn.com.callador.pocket_health.mobi.util.SimOperatorChecker;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SplashActivity extends CustomDialogActivity implements
		Handler.Callback, TaskCallback {
	/**
	 * Built in onCreate with this activity as its callback, so every DataSyncTask2 reply and every
	 * internal step code lands in handleMessage on the thread that created it.
	 */
	Handler handler;
	/**
	 * Holds pending DataSyncTask2 requests; addPendingTask must come before checkNetwork, whose
	 * positive answer (onResult 8) runs takeNextTask on a new thread.
	 */
	NetworkPrompt requestDispatcher;
	/**
	 * Set by autoRegistOwnerUser; the code-2 reply reads it to store the remote id and save the
	 * user, so registration must go through that method first.
	 */
	UserInfo loggedUser;

	/**
	 * Inflated once by ensureLoginPanel and reused; showLoginPanel detaches it from any earlier
	 * dialog before placing it in a new one.
	 */
	View loginPanel;

	/**
	 * Creates and saves a UserInfo only when userIndex is null or no local row has this remote
	 * userId; otherwise it returns null and saves nothing. The owner call passes null, so it skips
	 * the database lookup and is always created.
	 */
	private static UserInfo buildUserFromServer(DatabaseHelper dbHelper,
			Map dataUser, Map userIndex) {
		UserInfo result = null;
		if (userIndex == null
				|| !dbHelper.hasUserWithRemoteId(dataUser.get("userId")
						.toString())) {
			result = new UserInfo();
			result.setLoginName(dataUser.get("loginName").toString());
			result.setNickName(dataUser.get("userName").toString());
			result.setLoginPassword(dataUser.get("loginPassword") == null ? ""
					: dataUser.get("loginPassword").toString());
			result.setRemoteUserId(Long.parseLong(dataUser.get("userId").toString()));
			// A server type of "8" maps to local type 5, the owner type listed elsewhere; any
			// other type is read from the matching index map's mobiUserType.
			if (dataUser.get("userType").equals("8")) {
				result.setUserType(5);
			} else
				result.setUserType(Integer.parseInt(userIndex.get("mobiUserType")
						.toString()));
			result.setSex(Integer.parseInt(dataUser.get("sex").toString()));
			result.setYearOfBirth(Integer.parseInt(dataUser.get("yearOfBirth")
					.toString()));
			result.setTempCorrect(Float.parseFloat(dataUser.get("tempCorrect")
					.toString()));
			result.setPasswordQuestion(dataUser.get("passwordQuestion") == null ? ""
					: dataUser.get("passwordQuestion").toString());
			result.setPasswordAnswer(dataUser.get("passwordAnswer") == null ? ""
					: dataUser.get("passwordAnswer").toString());
			result.setOwnerUserId(dataUser.get("ownerUserId") == null ? ""
					: dataUser.get("ownerUserId").toString());
			// A missing or empty date leaves the registered date unset, and a parse failure is
			// only printed, so the user is still saved.
			String registedDate = (String) dataUser.get("registedDate");
			if (registedDate != null && registedDate.length() > 0) {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					result.setRegisteredDate(format.parse(registedDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Only type-2 users take a phone number, copied from the nested ownerUser map's
			// loginName when that map is present.
			if (result.getUserType() == 2) {
				Map ownerUser = (Map) dataUser.get("ownerUser");
				if (ownerUser != null) {
					result.setOwnerPhoneNum(ownerUser.get("loginName")
							.toString());
				}
			}
			dbHelper.saveUserInfo(result);
		}
		return result;
	}

	/**
	 * Writes to the "login" preferences: the comma-joined list of all names, the last name, and
	 * the per-name password. Each value and each password key is passed through Base64Util.encode.
	 */
	final void saveLoginCredentials() {
		TextView txtLoginName = (TextView) loginPanel
				.findViewById(R.id.txtLoginName);
		TextView txtPassword = (TextView) loginPanel
				.findViewById(R.id.txtPassword);
		String loginName = txtLoginName.getText().toString().trim();

		SharedPreferences sharedPreferences = this.getSharedPreferences("login",
				Activity.MODE_PRIVATE);
		String strLoginNames = sharedPreferences.getString("allLoginNames", "");
		if (strLoginNames.length() > 0)
			strLoginNames = new String(Base64Util.decode(strLoginNames));
		// Wrapping both sides in commas matches whole names only: stored "alice,bob" with name
		// "ali" gives ",alice,bob," which lacks ",ali,", so "ali" is appended as "alice,bob,ali";
		// an existing name is not added twice.
		if (("," + strLoginNames + ",").indexOf("," + loginName + ",") == -1) {
			strLoginNames += (strLoginNames.length() == 0 ? "" : ",")
					+ loginName;
		}

		Editor editor = sharedPreferences.edit();
		editor.putString("allLoginNames",
				Base64Util.encode(strLoginNames.getBytes()));
		editor.putString("lastLoginName",
				Base64Util.encode(loginName.getBytes()));
		boolean remeberPwd = ((CheckBox) loginPanel
				.findViewById(R.id.chkRemeberPwd)).isChecked();
		// The password key is the encoded name plus ".password", the same key ensureLoginPanel
		// reads back; unchecking the box removes it.
		if (remeberPwd)
			editor.putString(Base64Util.encode(loginName.getBytes()) + ".password",
					Base64Util.encode(txtPassword.getText().toString().trim()
							.getBytes()));
		else
			editor.remove(Base64Util.encode(loginName.getBytes()) + ".password");
		editor.putBoolean("remeberPwd", remeberPwd);
		editor.commit();
	}

	/**
	 * Dismisses any open dialog first, so passing false just closes the login dialog; passing true
	 * rebuilds it around the shared panel with a cancel listener.
	 */
	private void showLoginPanel(boolean showLoginPanel) {
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		// showLoginPanel变量控制登陆框显示

		if (loginPanel.getParent() != null) {
			((ViewGroup) loginPanel.getParent()).removeAllViews();
		}

		if (showLoginPanel) {
			ensureLoginPanel();
			LinearLayout pnlMain = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			pnlMain.addView(loginPanel);
			loginPanel.setLayoutParams(params);

			createDialogFromRes(R.string.splash_login_panel_title, pnlMain);
			if (currentDialog != null) {

				currentDialog.setOnCancelListener(new LoginDialogCancelListener(this));
			}
		}
	}

	/**
	 * Lists local users of type 5. With none, or when the intent asks for an owner reset, the
	 * login dialog is shown.
	 */
	final void checkAutoLogin() {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		List ownerUsers = dbHelper
				.listUsers(new int[] { 5 });
		dbHelper.close();
		boolean resetOwner = getIntent().getBooleanExtra("resetOwnerLogin",
				false);
		ensureLoginPanel();
		CheckBox chkRemeberPwd = (CheckBox) loginPanel
				.findViewById(R.id.chkRemeberPwd);
		EditText txtLoginName = (EditText) this.loginPanel
				.findViewById(R.id.txtLoginName);
		if (ownerUsers.size() != 0 && !resetOwner) {

			// When the login_every_once resource is "1" and a name is prefilled, a checked
			// remember box logs in at once with the stored values; otherwise the dialog asks. Any
			// other setting skips login and enters as the first stored owner.
			if ("1".equals(getResources().getString(R.string.login_every_once))
					&& txtLoginName.getText().length() > 0) {

				if (chkRemeberPwd.isChecked()) {
					this.btnLogin_onClick(null);
				} else
					this.showLoginPanel(true);
			} else {
				CheckDataHolder.getInstance().setGuestUser(
						(UserInfo) ownerUsers.get(0));
				enterMainScreen();
			}
		} else {
			this.showLoginPanel(true);
		}
	}

	private void showToast(int msgId) {
		Toast toast = Toast.makeText(SplashActivity.this, msgId,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Chooses the target from the intent extras: sports_plan opens the sports guide,
	 * online_message opens the message view, and anything else opens MainActivity with an empty
	 * bundle.
	 */
	final void enterMainScreen() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getBoolean("sports_plan")) {
			Intent intent = new Intent(this, SportsGuideMainActivity.class);
			// 设置返回类名
			bundle.putString("returnClassName", MainActivity.class
					.getName()
					+ "\n"
					+ SportsGuideSelectUserActivity.class.getName()
					+ "\n"
					+ SportsGuideMainActivity.class.getName());
			bundle.putBoolean("beginSportsFlag", true);
			// 设置查询参数
			bundle.putLong("planId",
					getIntent().getLongExtra("planId",
							0L));
			intent.putExtras(bundle);
			startActivity(intent);

		} else if (bundle != null && bundle.getBoolean("online_message")) {
			Intent intent = new Intent(this, MessageViewActivity.class);
			bundle.putString("returnClassName", MainActivity.class.getName());
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			mainActivityIntent.putExtras(new Bundle());
			startActivity(mainActivityIntent);
		}

		// With a guest user set, the same request map (owner remote id plus current time from
		// dateToSeconds) goes to two URLs on separate threads, and the debug upload table is reset
		// to status 0.
		if (CheckDataHolder.getInstance().getGuestUser() != null) {

			Map request = new HashMap();
			request.put("ownerUserId", CheckDataHolder.getInstance()
					.getGuestUser().getRemoteUserId());
			request.put("lastLogin", DatabaseHelper.dateToSeconds(new Date()));

			// 发送同步数据
			DataSyncTask mySyncTask = new DataSyncTask(
					getApplicationContext(),
					request,
					CheckDataHolder.getInstance().getSubtitle()
							+ "/apkInstallLog.action?method=updateLastLogin");
			new Thread(mySyncTask).start();

			// 更新最近一次登陆时间
			UserDataSync.addServerIp(getApplicationContext(), request);

			// 客户端耗时DEBUG 开始

			mySyncTask = new DataSyncTask(getApplicationContext(), request,
					getResources().getString(R.string.ph_debug_url)
							+ "/mobiDataSync.action?method=updateLastLogin");
			new Thread(mySyncTask).start();

			DatabaseHelper dbHelper = new DatabaseHelper(
					getApplicationContext());
			dbHelper.execRawSql("update debug_user_upload set upload_status=0");
			dbHelper.close();
		}

		PocketHealthApplication application = ((PocketHealthApplication) getApplication());
		// The update check only runs when the send_heart_beat resource is "1"; BPInitSyncService
		// is started and the activity finishes in every case.
		if("1".equals(getResources().getString(R.string.send_heart_beat))) {
			application.startUpdateCheck();
		}

		// 客户端耗时DEBUG 结束
		ServiceStarter.startServices(SplashActivity.this, BPInitSyncService.class);
		finish();
	}

	/**
	 * Builds a flat list of remote id and type pairs for users of types 1 and 2 that have no owner
	 * id; for example, users 11/type 1 and 12/type 2 give "11,1,12,2", and no such users gives "".
	 */
	final String collectRelUserIds() {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		List ownerUsers = dbHelper.listUsers(new int[] {
				1, 2 });
		dbHelper.close();
		String result = "";
		Iterator i = ownerUsers.iterator();
		while (i.hasNext()) {
			UserInfo userInfo = (UserInfo) i.next();
			// 只传递不属于其他主用户的用户
			if (userInfo.getOwnerUserId() == null
					|| userInfo.getOwnerUserId().length() == 0) {
				result += (result.length() == 0 ? "" : ",")
						+ userInfo.getRemoteUserId() + "," + userInfo.getUserType();
			}
		}
		return result;
	}

	/**
	 * Does nothing once the panel exists, so every caller may invoke it before using loginPanel.
	 */
	private void ensureLoginPanel() {
		if (loginPanel == null) {
			loginPanel = this.getLayoutInflater().inflate(
					R.layout.splash_login_panel, null);

			TextView txtPassword = (TextView) this.loginPanel
					.findViewById(R.id.txtPassword);
			// The hint text has ${PWD} replaced by the default password resource.
			txtPassword.setHint(getResources().getString(R.string.tip_default_pwd).replace("${PWD}", getResources().getString(R.string.default_user_password)));
			
			boolean resetOwner = getIntent().getBooleanExtra("resetOwnerLogin",
					false);
			SharedPreferences sharedPreferences = this.getSharedPreferences(
					"login", Activity.MODE_PRIVATE);
			String lastLoginName = sharedPreferences.getString("lastLoginName",
					"");
			// On an owner reset the name comes from the intent extra as plain text, which is why
			// only the stored value is decoded below.
			if (resetOwner) {
				lastLoginName = getIntent().getStringExtra("loginName");
			}

			AutoCompleteTextView txtLoginName = (AutoCompleteTextView) this.loginPanel
					.findViewById(R.id.txtLoginName);
			CheckBox chkRemeberPwd = (CheckBox) this.loginPanel
					.findViewById(R.id.chkRemeberPwd);

			if (lastLoginName != null && lastLoginName.length() > 0) {
				txtLoginName.setText(!resetOwner ? new String(Base64Util
						.decode(lastLoginName)) : lastLoginName);
			}
			// The dropdown offers every name from the decoded, comma-split list; with no stored
			// list, no adapter is attached.
			String strLoginNames = sharedPreferences.getString(
					"allLoginNames", "");
			if (strLoginNames.length() > 0) {
				strLoginNames = new String(Base64Util.decode(strLoginNames));
				ArrayAdapter<String> adapterUserName = new ArrayAdapter<String>(
						SplashActivity.this,
						android.R.layout.simple_dropdown_item_1line,
						strLoginNames.split(","));
				adapterUserName
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				txtLoginName.setAdapter(adapterUserName);
			}

			// The saved password is looked up under the key built from the name now in the field,
			// so it matches the last login name.
			String loginPwd = sharedPreferences.getString(
					Base64Util.encode(txtLoginName.getText().toString()
							.getBytes())
							+ ".password", "");
			if (loginPwd.length() > 0) {
				txtPassword.setText(new String(Base64Util.decode(loginPwd)));
			}
			// The remember box is checked when the flag was never stored, because the default is
			// true.
			if (sharedPreferences.getBoolean("remeberPwd", true)) {
				chkRemeberPwd.setChecked(true);
			}

			txtLoginName
					.setOnItemClickListener(new LoginNameItemClickListener(
							this, sharedPreferences, txtLoginName));

			// 动态密码
			if ("1".equals(getResources().getString(
					R.string.is_dyn_password_support))) {
				this.loginPanel.findViewById(R.id.btnDynPassword)
						.setVisibility(View.VISIBLE);
			}
		}
	}

	// 自动注册主用户
	static void autoRegistOwnerUser(SplashActivity activity) {
		// Registers a type-5 owner named by the login field, with the hashed default password and
		// owner id "0", and queues saveMobiUser with reply code 2.
		UserInfo userInfo = new UserInfo();
		userInfo.setLoginName(((TextView) activity.loginPanel
				.findViewById(R.id.txtLoginName)).getText().toString());
		userInfo.setNickName(userInfo.getLoginName());
		userInfo.setPasswordAnswer("");
		userInfo.setPasswordQuestion("");
		userInfo.setUserType(5);
		userInfo.setLoginPassword(PasswordHasher.hash(activity.getResources()
				.getString(R.string.default_user_password)));
		userInfo.setOwnerUserId("0");
		Map map = new HashMap();
		map.put("localId", userInfo.getId());
		map.put("remoteUserId", userInfo.getRemoteUserId());
		map.put("loginName", userInfo.getLoginName());
		map.put("ownerUserId", userInfo.getOwnerUserId());
		map.put("nickName", userInfo.getNickName());
		map.put("yearOfBirth", userInfo.getYearOfBirth());
		map.put("sex", userInfo.getSex());
		map.put("temperatureCorrect", userInfo.getTempCorrect());
		map.put("password", userInfo.getLoginPassword());
		map.put("passwordQuestion", userInfo.getPasswordQuestion());
		// The password answer goes through AsciiReverser, the same transform btnLogin_onClick
		// applies to the password.
		map.put("passwordAnswer",
				AsciiReverser.reverseAsciiChars(userInfo.getPasswordAnswer()));
		map.put("dataUserType", false);
		map.put("ownerUserType", true);
		map.put("relUserIds", activity.collectRelUserIds());
		// 添加注册请求
		activity.requestDispatcher.addPendingTask(new DataSyncTask2(
				"saveMobiUser", map, activity.handler, 2));
		// 发送请求
		activity.requestDispatcher.checkNetwork(activity, activity,
				R.raw.net_conn_prompt_user);
		activity.loggedUser = userInfo;
	}

	private void hideLoadingView() {
		findViewById(R.id.vw_loading).setVisibility(View.GONE);
	}

	

	/**
	 * Action 8 shows the loading view, closes the dialog and runs the next queued request on a new
	 * thread; any other action only shows a cancel toast.
	 */
	@Override
	public final void onResult(int action) {
		if (action == 8) {
			findViewById(R.id.vw_loading).setVisibility(View.VISIBLE);
			showLoginPanel(false);
			// 发送请求
			Thread thread = new Thread(requestDispatcher.takeNextTask());
			thread.start();			
		} else {
			showToast(R.string.net_conn_prompt_cancel);
		}
	}

	/**
	 * Hands a runnable to NetworkPrompt to run once the network is reported ready.
	 */
	@Override
	public final void runTask(Runnable ruanable) {
		requestDispatcher.runWhenNetworkReady(ruanable);
	}

	/**
	 * Validates the name field as a phone number, then queues createDynPassword with reply code 5.
	 */
	public void btnDynPassword_onClick(View v) {
		String phoneNum = ((TextView) this.loginPanel
				.findViewById(R.id.txtLoginName)).getText().toString();

		if (phoneNum.length() == 0) {
			this.showToast(R.string.msg_please_input_your_phone_num);
		} else if (!UserUtils.isValidPhone(phoneNum, this)) {
			this.showToast(R.string.msg_phone_num_input_error);
		} else {
			Map map = new HashMap();
			map.put("phoneNum", phoneNum);

			// 添加动态密码请求
			requestDispatcher.addPendingTask(new DataSyncTask2(
					"createDynPassword", map, handler, 5));
			// 发送请求
			requestDispatcher.checkNetwork(this, this,
					R.raw.net_conn_prompt_query);
		}
	}

	/**
	 * An empty password field is filled with the default password before sending, so
	 * saveLoginCredentials later stores that value too.
	 */
	public void btnLogin_onClick(View v) {
		Map map = new HashMap();
		TextView txtLoginName = (TextView) this.loginPanel
				.findViewById(R.id.txtLoginName);
		TextView txtPassword = (TextView) this.loginPanel
				.findViewById(R.id.txtPassword);
		String loginName = txtLoginName.getText().toString();
		if (loginName.length() == 0) {
			this.showToast(R.string.msg_please_input_your_phone_num);
		} else if(!UserUtils.isValidPhone(loginName, this)){
			this.showToast(R.string.msg_phone_num_input_error);
		}else {
			// 密码如果为空，传递默认密码
			if (txtPassword.getText().length() == 0) {
				txtPassword.setText(getResources().getString(
						R.string.default_user_password));
			}

			map.put("loginName", txtLoginName.getText().toString().trim());
			map.put(
					"password",
					AsciiReverser.reverseAsciiChars(txtPassword.getText()
							.toString().trim()));
			map.put("ownerUserType", true);
			// Sends the local users of types 1 and 2 that have no owner, in the pair format from
			// collectRelUserIds, along with the login request.
			map.put("relUserIds", this.collectRelUserIds());
			// 添加登录请求
			requestDispatcher.addPendingTask(new DataSyncTask2(
					"syncOwnerUserByLoginAndPwd", map, handler, -1));
			// 发送请求
			requestDispatcher.checkNetwork(this, this,
					R.raw.net_conn_prompt_query);

			// Both broadcasts use the package name as an action prefix and go out as soon as the
			// request is queued, before any reply.
			sendBroadcast(new Intent(getPackageName() + ".CLEAR_CACHE"));
			sendBroadcast(new Intent(getPackageName() + ".SWITCH_USER"));
			showLoginPanel(false);
		}
	}

	/**
	 * Opens owner registration with request code 1; onActivityResult then fills the panel from the
	 * returned extras and logs in.
	 */
	public void btnRegist_onClick(View v) {
		Intent intent = new Intent(this, OwnerUserActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isForResult", true);
		bundle.putBoolean("ownerUserType", true);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, 1);
	}

	/**
	 * Passes the typed name and user type 8 under request code 2, which onActivityResult does not
	 * act on.
	 */
	public void btnResetPassword_onClick(View v) {
		TextView txtLoginName = (TextView) this.loginPanel
				.findViewById(R.id.txtLoginName);
		Intent intent = new Intent(this, UserFindPwdActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isForResult", true);
		bundle.putString("loginName", txtLoginName.getText().toString());
		bundle.putInt("userType", 8);
		intent.putExtras(bundle);
		this.startActivityForResult(intent,
				2);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 1 goes to checkAutoLogin when CheckDataHolder has a nonzero age and the owner_login
		// resource is "1", or when an owner reset is requested; otherwise it goes straight to the
		// main screen.
		if (msg.what == 1) {

			// 判断是否需要跳转登陆页面
			boolean toLogin = false;
			if (CheckDataHolder.getInstance().getAge() != 0) {
				if ("1".equals(getResources().getString(R.string.owner_login)))
					toLogin = true;
			}

			if (getIntent().getBooleanExtra("resetOwnerLogin", false))
				toLogin = true;

			if (toLogin) {
				checkAutoLogin();
			} else
				enterMainScreen();
		} else if (msg.what == 350) {
			this.hideLoadingView();
			this.showLoginPanel(false);

			// The reply is read from the message's "object" bytes. A map is a login result; any
			// other object is shown as text, followed by code 3 to reopen the dialog.
			try {
				Object obj = DataSyncTask2.deserialize(msg.getData()
						.getByteArray("object"));
				if (obj instanceof AbstractMap) {
					Map dataMap = (Map) obj;
					Map ownerUser = (Map) dataMap.get("ownerUser");
					// 随访用户列表
					List mobiUsers = (List) dataMap.get("mobiUsers");
					// 随访用户索引
					List userIndexs = (List) dataMap.get("userIndexes");

					// A missing owner map is treated as userId "0", a failed login.
					String userId = ownerUser != null ? ownerUser.get("userId")
							.toString() : "0";

					// With userExists "false" and auto_regist_support set to "1", a confirm dialog
					// fills ${PHONE_NUM} and ${PASSWORD}; every other failure becomes code 4.
					if (userId.equals("0")) {
						Object obj1 = dataMap.get("userExists");
						if (obj1 != null && obj1.toString().equals("false")) {
							if ("1".equals(getResources().getString(
									R.string.auto_regist_support))) {
								TextView txtLoginName = (TextView) this.loginPanel
										.findViewById(R.id.txtLoginName);

								this.showLoginPanel(false);
								this.showMessage(getResources()
										.getString(
												R.string.phone_num_auto_regist_alert)
										.replace("${PHONE_NUM}",
												txtLoginName.getText().toString())
										.replace(
												"${PASSWORD}",
												getResources().getString(
														R.string.default_user_password)),
										12,
										new AutoRegistConfirmListener(this));
							} else
								// 密码错误 直接提示输入错误
								handler.sendEmptyMessage(4);
						} else
							// 密码错误 直接提示输入错误
							handler.sendEmptyMessage(4);
					} else {
						// 联网成功,用户名发生变化时，才删除本地的所有用户
						DatabaseHelper dbHelper = new DatabaseHelper(this);
						try {
						List localOwnerUsers = dbHelper
								.listUsers(new int[] { 5 });
						// Local data is kept only when the first stored owner has the same login
						// name as the server owner; with no local owner, or a different name, it
						// is rebuilt.
						boolean deleteFlag = true;
						if (localOwnerUsers != null
								&& localOwnerUsers.size() != 0) {
							if (((UserInfo) localOwnerUsers.get(0))
									.getLoginName().equals(
											ownerUser.get("loginName")
													.toString())) {
								deleteFlag = false;
							}
						}

						// The rebuild order matters: save the new owner, delete other type-5 rows
						// and owned type 1/2 users, drop bp_record rows whose user is gone, then
						// insert the followed users.
						if (deleteFlag) {
							CheckDataHolder.getInstance().setGuestUser(
									SplashActivity.buildUserFromServer(dbHelper,
											ownerUser, null));
							// 删除不是最新登录的用户
							dbHelper
									.execSql(
											"delete from user_info where _id<>? and user_type=?",
											new Object[] {
													CheckDataHolder.getInstance()
															.getGuestUser()
															.getId(),
													5 });

							dbHelper.execSql(
									"delete from user_info where owner_user_id is not null and owner_user_id<>'' and user_type in (?,?)",
									new Object[] { 1,
											2 });
							dbHelper.execRawSql("delete from bp_record where user_id not in (select _id from user_info)");

							// mobiUsers and userIndexes are read as parallel lists by position, so
							// entry i of one must describe entry i of the other.
							for (int i = 0; i < mobiUsers.size(); i++) {
								SplashActivity.buildUserFromServer(dbHelper,
										(Map) mobiUsers.get(i),
										(Map) userIndexs.get(i));
							}
						} else {
							CheckDataHolder.getInstance().setGuestUser(
									(UserInfo) localOwnerUsers.get(0));
						}

						// 保存登陆用户及密码
						this.saveLoginCredentials();

						} finally {
							// The helper is closed even if the rebuild throws; the catch below
							// then turns the error into code 4.
							dbHelper.close();
						}
						enterMainScreen();
					}
				} else {
					Toast toast = Toast.makeText(SplashActivity.this,
							obj.toString(), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					handler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 密码错误 直接提示输入错误
				handler.sendEmptyMessage(4);
			}
		} else if (msg.what == 2) {// 自动注册
			this.hideLoadingView();
			try {
				// A map reply means registration succeeded and carries the new userId; a non-null
				// non-map means the phone number exists; null means saving failed.
				Object obj = DataSyncTask2.fromMessage(msg);
				if (obj instanceof AbstractMap) {
					// 注册成功,保存主用户到本地
					Map ownerUserInfo = (Map) obj;
					loggedUser.setRemoteUserId(Long.parseLong(ownerUserInfo.get(
							"userId").toString()));
					// Unless the intent sets dataUserType, the new owner is saved and the same
					// cleanup as a fresh login removes other owners, owned users and orphan
					// records.
					if (!getIntent().getBooleanExtra("dataUserType", false)) {
						DatabaseHelper dbHelper = new DatabaseHelper(this);
						dbHelper.saveUserInfo(loggedUser);
						// 删除云端注册后 非最新主用户(情况较少，但本客户端当前注册的主用户不一定是最新的用户)
						dbHelper.execSql(
								"delete from user_info where _id<>? and user_type=?",
								new Object[] { loggedUser.getId(),
										5 });
						// 删除主用户下所有随访用户(不根据登录的用户名删除)(随访用户，通过云端同步下来)
						dbHelper.execSql(
								"delete from user_info where owner_user_id is not null and owner_user_id<>'' and user_type in (?,?)",
								new Object[] { 1,
										2 });
						dbHelper.execRawSql("delete from bp_record where user_id not in (select _id from user_info)");
						dbHelper.close();
					}
					CheckDataHolder.getInstance().setGuestUser(loggedUser);

					this.showMessageRes(
							R.string.auto_regist_success,
							1,
							new AutoRegistSuccessListener(this));
				} else if (obj != null) {
					/**
					 * 手机号已存在
					 */
					this.showTip(getResources().getString(
							R.string.phone_num_has_exists).replace(
							"${PHONE_NUM}", loggedUser.getLoginName()));
				} else {
					/**
					 * 注册失败
					 */
					this.showToast(R.string.user_clouds_save_error);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.showToast(R.string.user_clouds_save_error);
				handler.sendEmptyMessage(3);
			}
		} else if (msg.what == 4) {
			showToast(R.string.msg_owner_user_login_error);
			showLoginPanel(true);
		} else if (msg.what == 351) {
			this.hideLoadingView();
			// Code 351 closes the dialog and lets NetworkPrompt show its error prompt, which posts
			// code 3 back to reopen the login dialog.
			showLoginPanel(false);

			// 根据网络连接情况，显示错误提示
			requestDispatcher.showErrorPromptWithHandler(-1, handler, 3);
		} else if (msg.what == 3) {
			showLoginPanel(true);
		} else if (msg.what == 5) {// 获取动态密码
			this.hideLoadingView();
			showLoginPanel(true);
			
			// A reply such as "success\nXYZ" has its 8-character prefix removed, leaving "XYZ" to
			// show in a notification that opens DynPasswordDialog; an empty remainder shows
			// nothing, and any other reply becomes code 6.
			Object obj = DataSyncTask2.fromMessage(msg);
			String text = obj == null ? "" : (String) obj;
			if (text.startsWith("success\n")) {
				text = text.substring(8);
				if (text.length() > 0) {
					Intent intent = new Intent(this, DynPasswordDialog.class);
					Bundle b = new Bundle();
					b.putString("content", text);
					intent.putExtras(b);
					NotificationHelper.showNotification(this, getResources()
							.getString(R.string.app_name), text,
							intent, R.id.txtLoginName);
				}
			} else {
				handler.sendEmptyMessage(6);
			}
		} else if (msg.what == 6) {
			hideLoadingView();
			showLoginPanel(true);
			this.showToast(R.string.msg_dyn_pwd_error);

		}
		// Every code returns false, so the Handler still treats the message as not handled.
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Only a successful registration (request 1) is handled: the returned name and password
		// fill the panel, remember is forced on, and the user enters directly.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				TextView txtLoginName = (TextView) this.loginPanel
						.findViewById(R.id.txtLoginName);
				TextView txtPassword = (TextView) this.loginPanel
						.findViewById(R.id.txtPassword);
				CheckBox chkRemeberPwd = (CheckBox) this.loginPanel
						.findViewById(R.id.chkRemeberPwd);
				txtLoginName.setText(data.getStringExtra("loginName"));
				txtPassword.setText(data.getStringExtra("loginPassword"));
				chkRemeberPwd.setChecked(true);
				this.saveLoginCredentials();
				this.enterMainScreen();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash);
		this.handler = new Handler(this);
		this.requestDispatcher = new NetworkPrompt();

		ImageView imageView = (ImageView) this.findViewById(R.id.splash_main);
		BitmapDrawable bitmapDrawable = (BitmapDrawable) this.getResources()
				.getDrawable(R.drawable.splash);
		Bitmap bitmap = bitmapDrawable.getBitmap();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A 0.5625 (9:16) screen such as 720x1280 shows the bitmap unchanged; otherwise both axes
		// are scaled by screen width over bitmap width, e.g. 480 / 720 ≈ 0.667.
		if (dm.widthPixels * 1.0 / (dm.heightPixels * 1.0) == 0.5625) {
			imageView.setImageBitmap(bitmap);
		} else {
			Matrix matrix = new Matrix();
			matrix.setScale(dm.widthPixels * 1.0f / bitmap.getWidth(),
					dm.widthPixels * 1.0f / bitmap.getWidth());
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, false);
			imageView.setImageBitmap(bitmap);
		}
		SimOperatorChecker checker = new SimOperatorChecker();
		List simOperators = checker.getSimOperators(this);
		// The alert is shown only when the SIM check fails, at least one operator is listed and
		// the check_operator_on_sid resource is "0"; otherwise the SplashThread starts.
		if (!checker.isSimCodeAvailable(this) && simOperators.size() > 0
				&& getResources().getString(R.string.check_operator_on_sid).equals("0")) {

			String msg = this.getResources().getString(R.string.sim_error_alert);
			String operatorName = "";
			// Operator names are joined with the separator string resource, and the card name is
			// taken from the first operator.
			for (int i = 0; i < simOperators.size(); i++) {
				if (i > 0) { // 多个运营商
					operatorName += this.getResources().getString(
							R.string.color_vision_result_spliter);
				}
				operatorName += ((SimOperator) simOperators.get(i)).getName();
			}
			msg = msg.replace("${SIM_OPERATOR}", operatorName);
			msg = msg.replace("${CARD_NAME}",
					((SimOperator) simOperators.get(0)).getCardName());
			/**
			 * 弹出提示语
			 */
			this.showMessage(msg,
					1,
					new SimErrorAlertListener(this));
		} else {

			Thread thread = new SplashThread(this,
					handler);
			thread.start();
		}
	}


}
