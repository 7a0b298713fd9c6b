/*
 * Lets a user import accounts stored on the server into the local database, either one account
 * found by login name and password or several picked from a list of accounts tied to an owner.
 * Button handlers queue a DataSyncTask2 on the NetworkPrompt, and onResult runs it on a background
 * thread once the network prompt is accepted. Results come back through the Handler to
 * handleMessage, which switches on the message code to import a user, fill the selectable list,
 * finish, or report a network error. The "userType" intent extra and the ownerMode flag read in
 * setupViews steer labels, filtering and the result returned.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.service.BPInitSyncService;
import cn.com.callador.pocket_health.mobi.user.util.UserUtils;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.SelectableAdapter;
import cn.com.callador.pocket_health.mobi.util.ServiceStarter;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取家用的用户列表
 * */
public class ImportUserActivity extends BaseActivity implements Handler.Callback,
		TaskCallback {
	/**
	 * Server records for the list view; handleMessage filters this list in place before the
	 * adapter binds it.
	 */
	private List userList;
	/**
	 * Stays null until a code 2 message builds it, so the select-all and import-selected buttons
	 * work only once the list has loaded.
	 */
	SelectableAdapter userListAdapter;
	Handler handler;
	NetworkPrompt requestManager;
	/**
	 * Set in setupViews when the owner_login string resource is "1"; it switches login to phone
	 * numbers and makes a found user lead to a list query instead of a direct import.
	 */
	private boolean ownerMode;

	/*
	 * 查询新用户信息
	 */
	private void queryUserByOwner(Map newUser) {
		// A userId of "0" marks a lookup with no usable account.
		if (newUser.get("userId").toString().equals("0")) {
			showTipRes(R.string.msg_import_user_error);
		} else {
			Map parameters = new HashMap();
			parameters.put("loginName", newUser.get("loginName").toString());
			// 负数模糊用户id识别
			parameters.put("ownerUserId", 0L - (Long.parseLong(newUser.get(
					"userId").toString()) ^ (long) 0x6D));
			requestManager.addPendingTask(new DataSyncTask2(
					"queryMobiUsersByOwnerId", parameters, this.handler, 2));
			requestManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
	}

	private String buildTipText(int resourceID) {
		String text = getResources().getString(resourceID);
		// Type 2 fills ${OP} with the "add" wording and every other type with the "restore"
		// wording.
		if (getIntent().getExtras().getInt("userType") == 2) {
			text = text.replace("${OP}", getResources().getString(
					R.string.tip_user_import_op_add));
		} else {
			text = text.replace("${OP}", getResources().getString(
					R.string.tip_user_import_op_restore));
		}
		return text;
	}

	void importUser(Map newUser) {
		String importUserId = newUser.get("userId").toString();
		if (importUserId.equals("0")) {
			showTipRes(R.string.msg_import_user_error);
		} else {
			DatabaseHelper dataBaseHelper = new DatabaseHelper(this);
			// Rejects an account whose remote id already exists locally, so the same server user
			// is never saved twice.
			if (dataBaseHelper.hasUserWithRemoteId(importUserId)) {
				showTipRes(R.string.msg_import_user_exists);
				dataBaseHelper.close();
			} else {
				UserInfo newUserInfo = new UserInfo();
				newUserInfo.setLoginName(newUser.get("loginName").toString());
				newUserInfo.setNickName(newUser.get("userName").toString());
				// Optional fields missing from the map are stored as empty strings, while sex,
				// yearOfBirth and tempCorrect must be present and numeric or the parse calls
				// throw.
				newUserInfo
						.setLoginPassword(newUser.get("loginPassword") == null ? ""
								: newUser.get("loginPassword").toString());
				newUserInfo.setRemoteUserId(Long.parseLong(newUser.get("userId")
						.toString()));
				newUserInfo.setUserType(getIntent().getExtras().getInt(
						"userType"));
				newUserInfo.setSex(Integer.parseInt(newUser.get("sex")
						.toString()));
				newUserInfo.setYearOfBirth(Integer.parseInt(newUser.get(
						"yearOfBirth").toString()));
				newUserInfo.setTempCorrect(Float.parseFloat(newUser.get(
						"tempCorrect").toString()));
				newUserInfo
						.setPasswordQuestion(newUser.get("passwordQuestion") == null ? ""
								: newUser.get("passwordQuestion").toString());
				newUserInfo
						.setPasswordAnswer(newUser.get("passwordAnswer") == null ? ""
								: newUser.get("passwordAnswer").toString());
				newUserInfo
						.setOwnerUserId(newUser.get("ownerUserId") == null ? ""
								: newUser.get("ownerUserId").toString());
				String registedDateStr = (String) newUser.get("registedDate");
				// A missing or empty date leaves the registered date unset; a date not matching
				// the pattern is logged and likewise left unset.
				if (registedDateStr != null && registedDateStr.length() > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					try {
						newUserInfo.setRegisteredDate(sdf.parse(registedDateStr));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if (getIntent().getExtras().getInt("userType") == 2) {
					// For type 2 the login name typed on this screen is kept as the owner's phone
					// number.
					newUserInfo
							.setOwnerPhoneNum(((TextView) findViewById(R.id.txtLoginName))
									.getText().toString());
				}

				dataBaseHelper.saveUserInfo(newUserInfo);
				dataBaseHelper.close();
				// Outside owner mode a single import ends the screen at once.
				if (!ownerMode) {
					finishWithResult();
				}
			}
		}
	}

	final void finishWithResult() {
		showContent();
		Intent intent = new Intent();
		// Echoes the requested user type back so the caller knows which kind of user was added.
		intent.putExtra("userType", getIntent().getExtras().getInt("userType"));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.user_import;
	}

	@Override
	public final void onResult(int action) {
		// Action 8 runs the task queued by addPendingTask on a new thread behind the loading view;
		// any other action restores the content and shows a cancel toast.
		if (action == 8) {
			showLoading();
			new Thread(requestManager.takeNextTask()).start();
		} else {
			showContent();
			ToastUtil.showToastRes(ImportUserActivity.this,
					R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
		// Type 2 returns to tab 0 and every other type to tab 1.
		if (getIntent().getExtras().getInt("userType") == 2) {
			savedInstanceState.putInt("tabIndex", 0);
		} else {
			savedInstanceState.putInt("tabIndex", 1);
		}
	}

	@Override
	public final void runTask(Runnable task) {
		requestManager.runWhenNetworkReady(task);
	}

	@Override
	protected final void setupViews() {
		ownerMode = "1".equals(getResources().getString(R.string.owner_login));

		handler = new Handler(this);
		this.requestManager = new NetworkPrompt();

		TextView el = (TextView) findViewById(R.id.txtUserTypeRemark);
		String[] remarks = getResources().getStringArray(
				R.array.user_type_remark);
		// Entries have the form "type,text", e.g. "2,xyz" shows "xyz" for user type 2; with no
		// break, the last matching entry wins.
		for (int i = 0; i < remarks.length; i++) {
			String typePrefix = getIntent().getExtras().getInt("userType") + ",";
			if (remarks[i].startsWith(typePrefix)) {
				el.setText(remarks[i].substring(typePrefix.length()));
			}
		}

		String defaultPwdTip = getResources().getString(R.string.tip_default_pwd);
		// The hint shows the default password, which btnOK_onClick uses when the field is left
		// blank.
		defaultPwdTip = defaultPwdTip.replace("${PWD}", getResources().getString(
				R.string.default_user_password));
		el = (TextView) findViewById(R.id.txtUserPassword);
		el.setHint(defaultPwdTip);

		if (ownerMode) {
			((TextView) findViewById(R.id.lblLoginName))
					.setText(R.string.lbl_owner_login_name);
			((TextView) findViewById(R.id.lblPassword))
					.setText(R.string.lbl_owner_password);
			((TextView) findViewById(R.id.txtHelpTitle2))
					.setText(R.string.owner_user_import_help_tip);
			TextView txtLoginName = ((TextView) findViewById(R.id.txtLoginName));
			txtLoginName.setInputType(InputType.TYPE_CLASS_PHONE);

			// For type 1 with a guest user held in CheckDataHolder, the screen jumps straight to
			// the list frame and queries the accounts owned by that guest without waiting for
			// input.
			if (getIntent().getExtras().getInt("userType") == 1
					&& CheckDataHolder.getInstance().getGuestUser() != null) {// 如果选择高级用户登陆
				setHeaderTitle(R.string.lbl_user_list_advance);
				FrameLayout vg = (FrameLayout) findViewById(R.id.vw_user_import_frame);
				vg.getChildAt(0).setVisibility(View.GONE);
				vg.getChildAt(1).setVisibility(View.VISIBLE);
				Map newUser = new HashMap();
				newUser.put("userId", CheckDataHolder.getInstance()
						.getGuestUser().getRemoteUserId());
				newUser.put("loginName", CheckDataHolder.getInstance()
						.getGuestUser().getLoginName());
				newUser.put("ownerUserId", CheckDataHolder.getInstance()
						.getGuestUser().getRemoteUserId());
				queryUserByOwner(newUser);
			}

		}

		((IconButton) findViewById(R.id.btnImportUser))
				.setLabel(buildTipText(R.string.btn_restore_user));
		((TextView) findViewById(R.id.txtUserImportTip2)).setText(buildTipText(
				R.string.tip_own_user_import_page2));
	}

	public void btnFindPassword_onClick(View view) {
		TextView txtLoginName = ((TextView) findViewById(R.id.txtLoginName));
		Intent intent = new Intent(ImportUserActivity.this,
				UserFindPwdActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isForResult", true);
		bundle.putString("loginName", txtLoginName.getText().toString());
		if (ownerMode) {
			// In owner mode the password recovery screen is opened as user type 8.
			bundle.putInt("userType", 8);
		}
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	public void btnImportSelected_onClick(View view) {
		List checkedUsers = userListAdapter.getCheckedItems();
		if (checkedUsers.size() == 0) {
			showTip(buildTipText(R.string.msg_import_user_select_none));
		} else {
			String tipText = buildTipText(R.string.msg_import_user_ques);
			// The ${COUNT} placeholder takes the number of checked rows, e.g. 3 checked users give
			// "3"; dialog 12 runs ImportUserUploadCallback on those rows.
			tipText = tipText.replace("${COUNT}", "" + checkedUsers.size());
			showMessage(tipText, 12, new ImportUserUploadCallback(this, checkedUsers));
		}
	}

	public void btnOK_onClick(View view) {
		TextView txtLoginName = ((TextView) findViewById(R.id.txtLoginName));
		if (txtLoginName.getText().toString().trim().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_user_login_name_required);
		} else if (ownerMode
				&& !UserUtils.isValidPhone(txtLoginName.getText().toString(),
						this)) {
			ToastUtil.showToastRes(this, R.string.msg_phone_num_input_error);
		} else {
			TextView txtPassword = ((TextView) findViewById(R.id.txtUserPassword));
			if (txtPassword.getText().toString().trim().length() == 0) {
				// A blank password is replaced in the field itself by the default password before
				// it is sent.
				txtPassword.setText(getResources().getString(
						R.string.default_user_password));
			}
			Map parameters = new HashMap();
			parameters.put("loginName", txtLoginName.getText().toString()
					.trim());
			// The trimmed password passes through AsciiReverser before it goes into the request.
			parameters.put("password", AsciiReverser.reverseAsciiChars(
					txtPassword.getText().toString().trim()));
			if (ownerMode) {
				parameters.put("ownerUserType", true);
			}
			requestManager
					.addPendingTask(new DataSyncTask2("queryMobiUserByLoginAndPwd",
							parameters, this.handler, -1));
			requestManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
	}

	public void btnSelectAll_onClick(View view) {
		ListView lstUser = (ListView) findViewById(R.id.lstUser);
		// 列表里每一行都勾上，包括滚出屏幕的行
		for (int i = 0; i < lstUser.getCount(); i++) {
			// The loop builds a row view for every position, not only the visible ones, so rows
			// scrolled off screen are checked as well; invalidateViews then redraws the visible
			// rows.
			CheckBox chkUserSelect = (CheckBox) userListAdapter.getView(i, null, lstUser)
					.findViewById(userListAdapter.getCheckBoxId());
			chkUserSelect.setChecked(true);
		}
		lstUser.invalidateViews();
	}

	@Override
	protected final void prepareExit() {
		// Starts the blood pressure initial sync service when the screen exits.
		ServiceStarter.startServices(this, BPInitSyncService.class);
	}

	@Override
	public boolean handleMessage(Message message) {
		// The user record arrives as a serialized byte array under "object"; a decode failure
		// shows the import error tip.
		if (message.what == 350) { // 从远程发现用户信息
			showContent();
			Map newUser;
			try {
				newUser = (Map) DataSyncTask2.deserialize(message.getData()
						.getByteArray("object"));
				if (!ownerMode) {
					importUser(newUser);
				} else {// 新增所属用户
					queryUserByOwner(newUser);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showTipRes(R.string.msg_import_user_error);
			}

		} else if (message.what == 2) { // 从远程获取用户列表
			showContent();
			Object result = DataSyncTask2.fromMessage(message);
			// Any result that is not a List is handled as a network failure by posting code 351.
			if (result instanceof List) {
				this.userList = (List) result;
				if (this.userList.size() == 0) {
					showTipRes(R.string.own_no_user_for_import);
				} else {
					int curYear = Calendar.getInstance().get(Calendar.YEAR);

					DatabaseHelper dataBaseHelper = new DatabaseHelper(this);
					for (int i = 0; i < this.userList.size(); i++) {
						Map newUser = (Map) this.userList.get(i);
						if (dataBaseHelper.hasUserWithRemoteId(newUser.get(
								"userId").toString())) {
							// Removing an item shifts the later ones down, so i is stepped back to
							// examine the item that now holds this index.
							this.userList.remove(i);
							i--;
						} else { // 如果是普通用户，则过滤掉所属用户
							// For type 2 requests, accounts with status 0 are dropped from the
							// list.
							if ((getIntent().getExtras().getInt("userType") == 2 && Integer
									.parseInt(newUser.get("status").toString()) == 0)) {
								this.userList.remove(i);
								i--;
							} else {
								UserInfo tempUser = new UserInfo();
								tempUser.setSex(Integer.parseInt(newUser
										.get("sex").toString()));
								tempUser.setYearOfBirth(Integer.parseInt(newUser
										.get("yearOfBirth").toString()));
								int sex = tempUser.getSex();
								String sexRemark = "";
								String[] sexRemarks = getResources()
										.getStringArray(R.array.user_sexes);
								String sexPrefix = sex + ",";
								// Sex labels use the same "value,text" form and the first match is
								// taken; with no match the label stays empty.
								for (int j = 0; j < sexRemarks.length; j++) {
									if (sexRemarks[j].startsWith(sexPrefix)) {
										sexRemark = sexRemarks[j]
												.substring(sexPrefix
														.length());
										break;
									}
								}
								newUser.put("sexRemark", sexRemark);
								// Age counts the birth year as year one, e.g. a birth year one
								// before the current year gives an age of 2.
								newUser.put("age", ""
										+ (curYear
												- Integer.parseInt(newUser.get(
														"yearOfBirth")
														.toString()) + 1));
								int imgResId = UserUtils
										.getAvatarResId(tempUser);
								newUser.put("user_icon", imgResId);
								// The login name is appended in brackets only when it differs from
								// the display name, e.g. "A" with login "b1" shows "A(b1)", while
								// equal names show just "A".
								newUser.put(
										"user_name",
										newUser.get("userName")
												+ (newUser
														.get("userName")
														.equals(newUser
																.get("loginName")) ? ""
														: "("
																+ newUser
																		.get("loginName")
																+ ")"));
							}
						}

					}
					dataBaseHelper.close();
					// The four map keys bind in order to the avatar, name, sex and age views of
					// each row.
					userListAdapter = new SelectableAdapter(this, userList,
							R.layout.user_list_item, new String[] {
									"user_icon", "user_name", "sexRemark",
									"age" }, new int[] { R.id.imgUser,
									R.id.txtUserNickName,
									R.id.txtListItemUserSex,
									R.id.txtListItemUserAge });
					userListAdapter.setCheckBoxId(R.id.chkUserSelect);
					userListAdapter.setCheckVisible(true);
					ListView lstUser = ((ListView) findViewById(R.id.lstUser));
					lstUser.setAdapter(userListAdapter);
					lstUser.setOnItemClickListener(new ImportUserItemClickListener(this));
					((ViewGroup) lstUser.getParent()).getChildAt(1)
							.setVisibility(
									userList.size() == 0 ? View.VISIBLE
											: View.GONE);
					FrameLayout vg = (FrameLayout) findViewById(R.id.vw_user_import_frame);
					// Hides the login form in child 0 and shows the list in child 1.
					vg.getChildAt(0).setVisibility(View.GONE);
					vg.getChildAt(1).setVisibility(View.VISIBLE);
				}

			} else {
				handler.sendEmptyMessage(351);
			}
		} else if (message.what == 1) {// 返回成功
			// Code 1 ends the screen with a success result.
			finishWithResult();
		} else if (message.what == 351) { // 网络无法连接
			showContent();
			ToastUtil.showToastRes(ImportUserActivity.this,
					R.string.clouds_sync_net_error);
		}
		// Returning false tells the Handler the message was not consumed here.
		return false;
	}
}
