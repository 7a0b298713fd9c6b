/*
 * Runs the add-or-edit form for a user account, and picks between a local-only save and a save
 * through the network task queue. setupViews fills the sex spinner from resource entries, loads
 * the existing record when recordId is positive, and shows or hides rows according to the
 * CheckDataHolder age flag and several resource and intent switches. btnOK_onClick checks the
 * fields in a fixed order and stops at the first failure with a toast or a confirmation dialog. It
 * then either shows dialog 1, calls saveUser, or writes to userDb and calls finishEdit.
 * handleMessage takes the replies that arrive through handler, stores the remote user id on
 * editingUser and ends in finishEdit, which syncs the account and returns a result.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.protocol.UserDataSync;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.util.UserUtils;
import cn.com.callador.pocket_health.mobi.util.DesCipher;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 表单编辑
 */
public class UserDetailActivity extends UserEditBaseActivity {

	/**
	 * Local database helper, opened in setupViews and closed in prepareExit; btnOK_onClick and
	 * handleMessage use it for local saves.
	 */
	private DatabaseHelper userDb;

	@Override
	public final int getLayoutId() {
		return R.layout.user_detail;
	}

	@Override
	protected final void setupViews() {
		// The launching intent must carry extras; a missing or zero "userId" means a new account
		// is being added.
		recordId = getIntent().getExtras().getInt("userId");

		userDb = new DatabaseHelper(this);
		requestManager = new NetworkPrompt();

		// Owner login holds only when the holder's age is nonzero and the owner_login resource
		// equals "1"; btnOK_onClick works this out again the same way.
		boolean isOwnerLogin = (CheckDataHolder.getInstance().getAge() != 0 && "1"
				.equals(getResources().getString(R.string.owner_login)));

		String[] userSexInfos = getResources().getStringArray(
				R.array.user_sexes);
		String availSex = getIntent().getExtras().getString("availSex");

		// The first pass only counts matching entries, so that both arrays can be sized exactly.
		// Each entry is split at its first comma: the part before it is the label, which is what
		// availSex is matched against, and the part after it is the value. For example, "A,1"
		// gives label "A" and value "1". A null or empty availSex keeps every entry.
		int l = 0;
		for (int i = 0; i < userSexInfos.length; i++) {
			int idx = userSexInfos[i].indexOf(',');
			if (availSex == null
					|| availSex.length() <= 0

					// 按可用性别过滤
					|| availSex.equals(userSexInfos[i].substring(0, idx))) {

				l++;
			}
		}

		String[] userSexValues = new String[l];
		String[] userSexLabels = new String[l];

		int cnt = 0;
		for (int i = 0; i < userSexInfos.length; i++) {
			int idx = userSexInfos[i].indexOf(',');

			if (availSex == null
					|| availSex.length() <= 0

					// 按可用性别过滤
					|| availSex.equals(userSexInfos[i].substring(0, idx))) {

				userSexValues[cnt] = userSexInfos[i].substring(idx + 1);
				userSexLabels[cnt] = userSexInfos[i].substring(0, idx);
				cnt++;
			}
		}

		final ExtSpinner selSex = (ExtSpinner) findViewById(R.id.selSex);
		selSex.setEntries(userSexLabels, userSexValues);

		final EditText txtAge = (EditText) findViewById(R.id.txtAge);

		String tipText = getIntent().getExtras().getString("ageInputTip");
		if (tipText != null) {
			txtAge.setHint(tipText);
		}

		// When editing, the form is filled from the stored record; a null result leaves the fields
		// blank.
		if (recordId > 0) {
			UserInfo user = loadEditingUser();

			if (user != null) {
				// 用户名修改
				if (!isOwnerLogin) {
					((TextView) findViewById(R.id.txtLoginName))
							.setFocusable(false);
				}

				((TextView) findViewById(R.id.txtLoginName)).setText(user
						.getLoginName());
				((TextView) findViewById(R.id.txtNickName)).setText(user
						.getNickName());

				// The answer is stored as DES-encrypted hex. If decrypting fails, the stored text
				// is shown as it is.
				String answerText;
				try {
					answerText = new String(DesCipher.decryptHex(user
							.getPasswordAnswer()));
				} catch (Exception ex) {
					answerText = user.getPasswordAnswer();

					ex.printStackTrace();
				}

				((TextView) findViewById(R.id.txtPasswordAnswer))
						.setText(answerText);

				((TextView) findViewById(R.id.txtPasswordQuestion))
						.setText(user.getPasswordQuestion());

				// 年份转换为年龄
				int dbYear = user.getYearOfBirth();
				int nowYear = Calendar.getInstance().get(Calendar.YEAR);
				// This is the inverse of the year-of-birth formula in btnOK_onClick. A birth year
				// 10 below the current year shows age 11.
				int age = nowYear - dbYear + 1;

				((TextView) findViewById(R.id.txtAge)).setText(age + "");

				((ExtSpinner) findViewById(R.id.selSex)).selectValue(user
						.getSex() + "");

				// Accounts whose type is not 1 lose the save button and the password rows. The age
				// check below runs later, though, and can make the question and answer rows
				// visible again.
				if (user.getUserType() != 1) {
					findViewById(R.id.btnSaveUser).setVisibility(View.GONE);
					findViewById(R.id.vw_pwd_question).setVisibility(View.GONE);
					findViewById(R.id.vw_pwd_answer).setVisibility(View.GONE);
					((View) findViewById(R.id.chkModifyPassword).getParent())
							.setVisibility(View.GONE);
				}
			}
		}

		handler = new Handler(this);
		setLoadingText(R.string.clouds_data_sync_updating);

		// When the age flag is set, the login name, the question and answer rows and the
		// modify-password checkbox are shown, overriding the hiding above.
		if (CheckDataHolder.getInstance().getAge() != 0) {
			findViewById(R.id.vw_user_login_name).setVisibility(View.VISIBLE);
			findViewById(R.id.vw_pwd_question).setVisibility(View.VISIBLE);
			findViewById(R.id.vw_pwd_answer).setVisibility(View.VISIBLE);
			((View) findViewById(R.id.chkModifyPassword).getParent())
					.setVisibility(View.VISIBLE);
		}

		// 新增账户时直接显示密码输入框
		if (recordId <= 0 && CheckDataHolder.getInstance().getAge() != 0) {
			// For a new account, the two password rows are removed and put back just before the
			// question row. idx is searched after both removals. Inserting pwdLine2 and then
			// pwdLine1 at the same index leaves pwdLine1 on top. If no question row is found, idx
			// stays 0 and the rows go first.
			CheckBox chkModifyPassword = (CheckBox) findViewById(R.id.chkModifyPassword);

			((View) findViewById(R.id.chkModifyPassword).getParent())
					.setVisibility(View.GONE);

			View pwdLine1 = (View) findViewById(R.id.vw_user_password);
			View pwdLine2 = (View) findViewById(R.id.vw_user_password2);

			LinearLayout parent = (LinearLayout) pwdLine1.getParent();

			// 删除密码输入框
			parent.removeView(pwdLine1);

			// 删除确认密码输入框
			parent.removeView(pwdLine2);

			// 添加到密码问题前
			int idx = 0;
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i).getId() == R.id.vw_pwd_question) {
					idx = i;
					break;
				}
			}

			// 添加确认密码
			parent.addView(pwdLine2, idx);

			// 添加密码
			parent.addView(pwdLine1, idx);

			chkModifyPassword.setChecked(true);
			chkModifyPassword.setFocusable(false);

			// Called with a null view only to show the password rows, now that the checkbox is
			// checked.
			chkModifyPassword_onClick(null);

			// 年龄框输入提示
			if (txtAge.getHint() == null || txtAge.getHint().length() == 0) {
				txtAge.setHint(getResources().getString(R.string.tip_required));
			}

			// 默认密码提示
			String tip = getResources().getString(R.string.tip_default_pwd);

			((TextView) findViewById(R.id.txtPassword)).setHint(tip.replace(
					"${PWD}",
					getResources().getString(R.string.default_user_password)));
		}

		// 只有云备份时显示、弹出的窗口
		if (getIntent().getBooleanExtra("dataUserType", false)) {
			// 年龄预设25
			txtAge.setText("25");

			// 隐藏昵称
			((View) ((View) findViewById(R.id.txtNickName).getParent())
					.getParent()).setVisibility(View.GONE);

			// 隐藏年龄
			((View) ((View) txtAge.getParent()).getParent())
					.setVisibility(View.GONE);

			// 隐藏性别
			((View) ((View) selSex.getParent()).getParent())
					.setVisibility(View.GONE);

			setHeaderTitle(R.string.title_data_backup);
		}

		// 业主登录时隐藏密码相关项（不再勾选修改密码，使用默认密码）
		if (isOwnerLogin) {
			((CheckBox) findViewById(R.id.chkModifyPassword)).setChecked(false);
			((View) findViewById(R.id.chkModifyPassword).getParent())
					.setVisibility(View.GONE);
			findViewById(R.id.vw_user_password).setVisibility(View.GONE);
			findViewById(R.id.vw_user_password2).setVisibility(View.GONE);
			findViewById(R.id.vw_pwd_question).setVisibility(View.GONE);
			findViewById(R.id.vw_pwd_answer).setVisibility(View.GONE);
		}

		// 是否全程手机号登陆，不支持自定义用户名
		boolean isUsePhoneNumLogin = getResources()
				.getString(R.string.is_use_phone_num_login).equals("1");

		// 获取动态密码提示
		if (getResources().getString(R.string.is_dyn_password_support).equals(
				"1")

				// 只支持新增时显示
				&& recordId <= 0) {

			findViewById(R.id.vw_user_regist_auth_key).setVisibility(
					View.VISIBLE);
		}

		// In phone-number login, an edited account whose stored name is already a valid phone
		// number cannot be focused, so it cannot be changed; an invalid one can still be edited.
		if (isUsePhoneNumLogin) {
			TextView txtLoginName = (TextView) findViewById(R.id.txtLoginName);
			txtLoginName.setInputType(InputType.TYPE_CLASS_PHONE);

			if (recordId > 0) {
				txtLoginName.setFocusable(UserUtils.isValidPhone(
						txtLoginName.getText().toString(), UserDetailActivity.this) ? false : true);
			}
		} else {
			LinearLayout vw_user_login_name = (LinearLayout) findViewById(R.id.vw_user_login_name);
			((TextView) vw_user_login_name.getChildAt(0))
					.setText(R.string.lbl_user_login_name2);
			((TextView) findViewById(R.id.txtLoginName)).setHint("");
		}

		// Initial focus goes to this placeholder view instead of the first input field.
		findViewById(R.id.vw_hide_focus).requestFocus();
	}

	@Override
	public final void onResult(int requestId) {
		// Request 8 starts the next queued network task on a new thread, with the loading view
		// shown. Any other id is treated as a cancel.
		if (requestId == 8) {
			showLoading();

			new Thread(requestManager.takeNextTask()).start();
		} else {
			showContent();

			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	protected final void fillReturnBundle(Bundle state) {
		// Passes the caller's "tabIndex" extra back through the return bundle.
		state.putInt("tabIndex", getIntent().getExtras().getInt("tabIndex"));
	}

	@Override
	public final void runTask(Runnable runnable) {
		// The runnable is handed to requestManager, which runs it once the network is ready.
		requestManager.runWhenNetworkReady(runnable);
	}

	public void btnOK_onClick(View view) {
		btnOK_onClick(false, false);
	}

	/**
	 * Each flag skips one warning dialog: saveWithoutPwd skips the empty-password prompt,
	 * saveWithoutPwdQst skips the missing-question prompt. The View overload passes false for
	 * both.
	 */
	public void btnOK_onClick(boolean saveWithoutPwd, boolean saveWithoutPwdQst) {
		boolean isOwnerLogin = (CheckDataHolder.getInstance().getAge() != 0 && "1"
				.equals(getResources().getString(R.string.owner_login)));

		// 是否全程手机号登陆，不支持自定义用户名
		boolean isUsePhoneNumLogin = getResources()
				.getString(R.string.is_use_phone_num_login).equals("1");

		if (isOwnerLogin) {
			// 此时隐藏了密码选项、或密码为默认，不提示警告
			saveWithoutPwd = true;

			// 此时隐藏了密码问题、答案选项，不提示警告
			saveWithoutPwdQst = true;
		}

		UserInfo user;

		if (recordId > 0) {
			user = loadEditingUser();

			// savedPassword records whether the stored account already had a password; the final
			// branch uses it to choose dialog 1.
			savedPassword = user.getLoginPassword();

			// 若修改时没有父ID，则填充
			if ((user.getOwnerUserId() == null
					|| user.getOwnerUserId().length() == 0 || user
					.getOwnerUserId().equals("0"))

					// 当前访客帐户存在
					&& CheckDataHolder.getInstance().getGuestUser() != null) {

				// 以访客帐户ID作为父ID
				user.setOwnerUserId(CheckDataHolder.getInstance().getGuestUser()
						.getRemoteUserId() + "");
			}
		} else {
			user = new UserInfo();

			// 占位串
			user.setLoginPassword("");
			user.setRegisteredDate(new Date());

			if (isOwnerLogin) {
				user.setLoginPassword(PasswordHasher.hash(getResources()
						.getString(R.string.default_user_password)));
			}

			// 如果访客帐户存在，填充父帐户外键
			if (CheckDataHolder.getInstance().getGuestUser() != null) {
				user.setOwnerUserId(CheckDataHolder.getInstance()
						.getGuestUser().getRemoteUserId() + "");
			}

			user.setUserType(1);
		}

		// 校验用户名
		if (CheckDataHolder.getInstance().getAge() != 0) {
			// Each check below shows a toast and returns, so nothing is saved until every field
			// passes.
			String loginName = ((TextView) findViewById(R.id.txtLoginName))
					.getText().toString();

			if (!isUsePhoneNumLogin) {

				// 用户名不能为空
				if (loginName.length() == 0) {
					ToastUtil.showToastRes(this,
							R.string.msg_user_login_name_required);
					return;
				}

				// 特殊字符
				String rstFilterChars = " ~!#$%^&*()+=,?/|\\<>\"'～！@#￥%……&×（）——+=『』【】；：“”‘’《》，。？/";

				// The login name is rejected if it contains any character from the filter set,
				// including the space and full-width punctuation.
				for (int i = 0; i < rstFilterChars.length(); i++) {
					for (int j = 0; j < loginName.length(); j++) {
						if (rstFilterChars.charAt(i) == loginName.charAt(j)) {
							ToastUtil
									.showToastRes(
											this,
											R.string.msg_user_login_name_err_char);
							return;
						}
					}
				}

			} else {

				if (loginName.length() == 0) {
					ToastUtil.showToastRes(this,
							R.string.msg_please_input_your_phone_num);
					return;
				} else if (!UserUtils.isValidPhone(loginName, this)) {
					ToastUtil.showToastRes(this,
							R.string.msg_phone_num_input_error);
					return;
				}

			}

			user.setLoginName(loginName);
		} else {
			// Without the age flag there is no login-name field, so the nickname is used as the
			// login name.
			user.setLoginName(((TextView) findViewById(R.id.txtNickName))
					.getText().toString());
		}

		user.setNickName(((TextView) findViewById(R.id.txtNickName)).getText()
				.toString());

		// 昵称不能为空，未填写时使用用户名
		if (user.getNickName().trim().length() == 0) {
			if (user.getLoginName() == null
					|| user.getLoginName().length() == 0
					|| isUsePhoneNumLogin) {
				ToastUtil.showToastRes(this, R.string.msg_user_nickname_error);
				return;
			}

			((TextView) findViewById(R.id.txtNickName)).setText(user
					.getLoginName());

			user.setNickName(user.getLoginName());
		}

		// 年龄
		TextView txtAge = (TextView) findViewById(R.id.txtAge);

		if (txtAge.getText().toString().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_user_age_error);

			return;
		}

		int age = Integer.parseInt(txtAge.getText().toString());

		// Ages from 0 to 119 are accepted.
		if (age < 0 || age >= 120) {
			ToastUtil.showToastRes(this, R.string.msg_user_age_error);

			return;
		}

		CheckBox chkModifyPassword = (CheckBox) findViewById(R.id.chkModifyPassword);

		// The password section runs when the checkbox is ticked, or for a new cloud-backup account
		// even if the checkbox is hidden.
		if (chkModifyPassword.isChecked()
				|| (recordId == 0 && getIntent().getBooleanExtra(
						"dataUserType", false))) {

			// 密码，trim
			String password = ((TextView) findViewById(R.id.txtPassword))
					.getText().toString().trim();

			// 不设置密码
			if (password.length() == 0

					// 修改或云备份时密码必输
					&& (recordId > 0 || getIntent().getBooleanExtra(
							"dataUserType", false))) {

				ToastUtil.showToastRes(this,
						R.string.msg_user_password_required);
				return;
			}

			// 确认密码
			String password1 = ((TextView) findViewById(R.id.txtPassword2))
					.getText().toString();

			if (!password1.equals(password)) {
				ToastUtil.showToastRes(this,
						R.string.msg_user_password_valid_error);
				return;
			}

			boolean isPassed = true;
			char c;

			// Only characters from 0x20 to 0x7F are allowed. A tab (0x09) or any non-ASCII letter
			// fails the check.
			for (int i = 0; password != null && i < password.length(); i++) {
				c = password.charAt(i);

				if (!(c >= 0x20 && c <= 0x7F)) { // 密码不允许的字符
					isPassed = false;
					break;
				}
			}

			if (!isPassed) {
				ToastUtil.showToastRes(this, R.string.msg_user_password_char_err);
				return;
			}

			// An edit always has a non-empty password by this point. A new account hashes its
			// password if one was typed. Otherwise it asks about using the default password,
			// unless saveWithoutPwd is already set, in which case it keeps the empty placeholder.
			if (recordId > 0) {
				user.setLoginPassword(PasswordHasher.hash(password));
			}
			else if(password != null && password.length() > 0) {
				user.setLoginPassword(PasswordHasher.hash(password));
			}
			else if ((password == null || password.length() == 0)
					
					// 直接点击确定，不填密码
					&& !saveWithoutPwd) {
				
				// 无密码警告。
				String tip = getResources().getString(
						R.string.msg_cancel_password_prompt);

				tip = tip.replace("${PWD}", getResources().getString(
						R.string.default_user_password));

				showMessage(tip, 3, new UserDetailDefaultPasswordCallback(
						UserDetailActivity.this));

				return;
			}
		}

		if (CheckDataHolder.getInstance().getAge() != 0) {
			// 密码提醒问题与答案
			TextView txtPasswordQuestion = (TextView) findViewById(R.id.txtPasswordQuestion);

			// The question and answer count only if both are non-blank. The question is stored
			// either way, and the answer is encrypted even when blank.
			boolean hasQuestionAnswer = (txtPasswordQuestion.getText() != null && txtPasswordQuestion
					.getText().toString().trim().length() != 0);

			// 问题
			user.setPasswordQuestion(txtPasswordQuestion.getText().toString());

			TextView txtPasswordAnswer = (TextView) findViewById(R.id.txtPasswordAnswer);

			if (txtPasswordAnswer.getText() == null
					|| txtPasswordAnswer.getText().toString().trim().length() == 0) {
				hasQuestionAnswer = false;
			}

			try {
				user.setPasswordAnswer(DesCipher.encryptToHex(txtPasswordAnswer
						.getText().toString()));
			} catch (Exception e) {
				// If encryption fails, the user keeps whatever answer it already had: the stored
				// one for an edit, none for a new account.
				e.printStackTrace();
			}

			if (!hasQuestionAnswer

					&& !saveWithoutPwdQst) {
				// When the question or answer is missing and saveWithoutPwdQst is false, the user
				// is asked to confirm and the save stops here.
				showMessageRes(R.string.msg_cancel_pwd_question, 3,
						new UserDetailSaveCallback(UserDetailActivity.this));

				return;
			}
		}

		// Age 11 in the current year gives a birth year 10 below it, which matches how setupViews
		// turns the year back into an age.
		user.setYearOfBirth(Calendar.getInstance().get(Calendar.YEAR) - age
				+ 1);
		user.setSex(Integer.parseInt(((ExtSpinner) findViewById(R.id.selSex))
				.getSelectedValue()));

		// There are three routes. An edit of an account that already has a password, with the
		// checkbox ticked, goes through dialog 1 with editingUser set. A backup account, or any
		// account while the age flag is set, goes through saveUser. Everything else is saved
		// locally only.
		if (getIntent().getExtras().getInt("userId") > 0
				&& savedPassword != null && savedPassword.length() > 0

				&& chkModifyPassword.isChecked()) {
			editingUser = user;

			showDialog(1);
		} else if (getIntent().getBooleanExtra("dataUserType", false)
				|| CheckDataHolder.getInstance().getAge() != 0
				
				) {
			saveUser(user);
		} else {
			userDb.saveUserInfo(user);

			finishEdit();
		}
	}

	@Override
	protected final void prepareExit() {
		// Closes the helper opened in setupViews; the null check covers an exit before setupViews
		// ran.
		if (userDb != null) {
			userDb.close();
		}
	}

	public void chkModifyPassword_onClick(View view) {
		CheckBox chkModifyPassword = (CheckBox) findViewById(R.id.chkModifyPassword);

		View txtPassword = (View) findViewById(R.id.vw_user_password);

		View txtPassword2 = (View) findViewById(R.id.vw_user_password2);

		// Both password rows follow the checkbox state together.
		txtPassword.setVisibility(chkModifyPassword.isChecked() ? View.VISIBLE
				: View.GONE);

		txtPassword2.setVisibility(chkModifyPassword.isChecked() ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * 完成编辑
	 */
	@Override
	protected final void finishEdit() {
		// The toast wording depends on recordId, so it says update for an edit and insert for a
		// new account.
		ToastUtil.showToastRes(this,
				(recordId > 0) ? R.string.tip_user_update_success
						: R.string.tip_user_insert_success);

		// 成功更新账户数据后，记录刷新
		if (editingUser != null) {
			String version = null;

			try {
				// If the version lookup fails, the debug record is saved with a null version.
				version = getPackageManager().getPackageInfo(getPackageName(),
						0).versionName;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			userDb.saveDebugUpload(editingUser.getId(), 0, version);

			// 更新访客帐户云数据
			if (CheckDataHolder.getInstance().getGuestUser() != null) {
				// The guest account is synced before the edited account whenever a guest exists.
				UserDataSync.sync(UserDetailActivity.this,
						CheckDataHolder.getInstance().getGuestUser());
			}

			// 更新修改或添加的账户云数据
			UserDataSync.sync(UserDetailActivity.this, editingUser);
		}

		// The login name and the auto-select flag are returned only when editingUser is set;
		// otherwise RESULT_OK carries an empty intent.
		if (getIntent().getExtras().getBoolean("isForResult")) {
			Intent data = new Intent();

			if (this.editingUser != null) {
				data.putExtra("autoSelectAfterNew",
						getIntent().getBooleanExtra(
								"autoSelectAfterNew",
								false));

				data.putExtra("loginName", this.editingUser.getLoginName());
			}

			setResult(RESULT_OK, data);
		}

		btnBack_onClick(null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean handleMessage(Message message) {
		// A map reply carries the new "userId", which becomes the remote id. The text codes
		// USER_EXISTS and USER_EXISTS_FORBIDDEN get their own messages, and a null reply shows the
		// generic save error. An exception only hides the loading view and prints a stack trace.
		if (message.what == 1) { // web返回
			showContent();

			try {
				Object o = DataSyncTask2.fromMessage(message);
				if (o instanceof AbstractMap<?, ?>) {
					Map<String, Object> data = (Map<String, Object>) o;

					editingUser.setRemoteUserId(Long.parseLong(data.get("userId")
							.toString()));

					// 云备份账户不保存本地
					if (!getIntent().getBooleanExtra("dataUserType", false)) {
						userDb.saveUserInfo(editingUser);
					}

					finishEdit();
				} else if (o != null) {
					if ("USER_EXISTS".equals(o.toString())) {
						String tip = getResources().getString(
								R.string.msg_user_save_exists).replace(
								"${LOGIN_NAME}", editingUser.getLoginName());

						ToastUtil.showToastText(this, tip, 1);
					} else if ("USER_EXISTS_FORBIDDEN".equals(o.toString())) {
						String tip = getResources().getString(
								R.string.msg_user_save_exists_forbidden)
								.replace("${LOGIN_NAME}",
										editingUser.getLoginName());

						showMessage(tip, 12,
								new UserDetailRestoreCallback(this));
					} else {
						ToastUtil.showToastText(this, o.toString(), 1);
					}
				} else {
					ToastUtil.showToastRes(this,
							R.string.user_clouds_save_error);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (message.what == 2) { // 更新
			showContent();

			try {
				Object o = DataSyncTask2.fromMessage(message);
				// A map reply is saved locally and finishes the edit. Any other reply is passed to
				// the 351 branch as a web error.
				if (o instanceof AbstractMap<?, ?>) {
					Map<String, Object> data = (Map<String, Object>) o;

					editingUser.setRemoteUserId(Long.parseLong(data.get("userId")
							.toString()));

					userDb.saveUserInfo(editingUser);

					finishEdit();
				} else {
					handler.sendEmptyMessage(351);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (message.what == 351) { // web异常
			showContent();

			// The message shown depends on the method of the current task: a failed
			// registration-key request gets its own toast.
			DataSyncTask2 task = (DataSyncTask2) requestManager
					.getCurrentTask();

			// 新增账户，获取动态密钥错误提示
			if (task.getMethod().equals("createRegistAuthKey")) {
				ToastUtil.showToastRes(this, R.string.auth_key_get_error);
			} else {
				ToastUtil.showToastRes(this, R.string.user_clouds_save_error);
			}
		}

		// Every message, handled here or not, is also passed to the base class.
		return super.handleMessage(message);
	}
}
