/*
 * Edits the device owner's profile, either creating a new owner (when the intent's "userId" extra
 * is missing or not positive) or editing an existing one. setupViews arranges the form for the
 * chosen mode and btnOK_onClick validates the inputs into a UserInfo before passing it to saveUser
 * or to dialog 1. The server's replies come back through handleMessage, which stores the owner
 * locally, deletes other records and, for a new owner, queues a query for the default sub-user.
 * finishEdit then syncs the data and shows the success message. recordId and editingUser are
 * shared across these steps, so the mode and the user being saved stay the same from validation to
 * the final reply.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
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
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户个人信息编辑界面
 */
public class OwnerUserActivity extends UserEditBaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.owner_user;
	}

	@Override
	protected void setupViews() {
		findViewById(R.id.btnHome).setVisibility(View.GONE);
		
		// The request manager queues network tasks, and the handler routes their replies to
		// handleMessage.
		requestManager = new NetworkPrompt();
		handler = new Handler(this);

		ExtSpinner selSex = (ExtSpinner) findViewById(R.id.selSex);
		selSex.setEntriesFromResource(R.array.user_sexes);
		
		// A value of zero or below (the default is -1) puts the screen in add mode. Every later
		// branch on recordId depends on this value.
		recordId = getIntent().getIntExtra("userId", -1);
		TextView txtLoginName = (TextView) findViewById(R.id.txtLoginName);
		if(recordId<=0){
			// The extra auth-key row only appears when creating an owner and the string resource
			// is exactly "1".
			if(this.getResources().getString(R.string.is_dyn_password_support).equals("1")){
				findViewById(R.id.vw_user_regist_auth_key).setVisibility(View.VISIBLE);	
			}
			// 一旦点了添加，这选项就无法修改
			CheckBox chkModifyPassword = (CheckBox) findViewById(R.id.chkModifyPassword);
			// Hides the row that holds the checkbox, so a new owner cannot turn password entry
			// off.
			View view = (View)findViewById(R.id.chkModifyPassword).getParent();
			view.setVisibility(View.GONE);
			
			// 修改密码那部分不需要显示，但是密码问题那部分需要，所以把密码那部分调整顺序
			View vwPassword = findViewById(R.id.vw_user_password);
			View vwPassword2 = findViewById(R.id.vw_user_password2);
			LinearLayout parent = (LinearLayout)vwPassword.getParent();
			// Both password rows are taken out, but only vwPassword is added back. The second row
			// is therefore absent in add mode.
			parent.removeView(vwPassword);
			parent.removeView(vwPassword2);
			// 搜索密码问题那部分在第几个index
			int idx = 0;
			// If no question row is found, idx stays 0 and the password row moves to the top of
			// the parent.
			for(int i=0;i<parent.getChildCount();i++){
				View child = parent.getChildAt(i);
				if(child.getId()==R.id.vw_pwd_question){
					idx = i;
					break;
				}
			}
			// 移动到这里
			parent.addView(vwPassword, idx);
			
			chkModifyPassword.setChecked(true);
			chkModifyPassword.setFocusable(false);
			
			// Called directly with a null view so the password row visibility matches the forced
			// checked state.
			chkModifyPassword_onClick(null);
			
			String def_pwd_tip = this.getResources().getString(R.string.tip_default_pwd);
			((TextView) findViewById(R.id.txtPassword)).setHint(def_pwd_tip.replace("${PWD}", this.getResources().getString(R.string.default_user_password)));
		}else{
			// 编辑初始化相关信息
			UserInfo user = loadEditingUser();
			if (user != null) {
				txtLoginName.setFocusable(false);
				txtLoginName.setText(user.getLoginName());
				((TextView) findViewById(R.id.txtNickName)).setText(user.getNickName());
				// Age is shown as the current year minus the birth year plus one, so a birth year
				// equal to the current year shows 1. A non-positive birth year leaves the field
				// empty.
				int itemYear = user.getYearOfBirth();
				int currYear = Calendar.getInstance().get(Calendar.YEAR);
				if (itemYear > 0)
					((TextView) findViewById(R.id.txtAge)).setText(""+ (currYear - itemYear + 1));
				selSex.selectValue("" + user.getSex());

				// 解密问题答案
				String _passwordAnswer = null;
				// If decryption fails, the stored value is shown unchanged, so older plain-text
				// answers still display.
				try{
					String ba = DesCipher.decryptHex(user.getPasswordAnswer());
					_passwordAnswer = ba;
				}catch (Exception e1) {
					_passwordAnswer = user.getPasswordAnswer();
					e1.printStackTrace();
				}
				
				((TextView) findViewById(R.id.txtPasswordAnswer)).setText(_passwordAnswer);
				((TextView) findViewById(R.id.txtPasswordQuestion)).setText(user.getPasswordQuestion());
				((IconButton) findViewById(R.id.btnSaveUser)).setTextRes(R.string.btn_edit_owner_user);
				
				// 编辑，修改密码栏目显示
				View view = (View)findViewById(R.id.chkModifyPassword).getParent();
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 保存点击
	 */
	public void btnOK_onClick(View v) {
		btnOK_onClick(false ,false);
	}
	
	/**
	 * Each failed check shows a toast and returns without saving. The two flags skip the
	 * empty-password prompt and the missing security-question prompt, so the confirmation
	 * callbacks can save despite those warnings.
	 */
	public void btnOK_onClick(boolean force_save, boolean force_save_after_pop_pwd_question) {
		
		int userId = recordId;
		UserInfo user;
		// In edit mode the stored hash is kept in savedPassword, which decides later whether
		// dialog 1 is shown. A new owner starts with an empty password and user type 5.
		if (userId > 0) {
			// 编辑信息（修改信息）
			user = loadEditingUser();
			savedPassword = user.getLoginPassword();
		} else {
			// 添加信息
			user = new UserInfo();
			user.setLoginPassword("");
			user.setUserType(5);
			user.setRegisteredDate(new Date());
		}
		
		// 手机号码
		String sph = ((TextView) findViewById(R.id.txtLoginName)).getText().toString();
		if(sph.length()==0){
			ToastUtil.showToastRes(OwnerUserActivity.this, R.string.msg_please_input_your_phone_num);
			return;
		}else if(!UserUtils.isValidPhone(sph,OwnerUserActivity.this)){
			// 检查手机号是否不过关
			ToastUtil.showToastRes(OwnerUserActivity.this, R.string.msg_phone_num_input_error);
			return;
		}
		user.setLoginName(sph);
		
		// 姓名
		String username =  ((TextView) findViewById(R.id.txtNickName)).getText().toString();
		user.setNickName(username);
		// A blank name falls back to the phone number, which has already been checked as non-empty
		// above.
		if(user.getNickName().trim().length()==0){
			if(user.getLoginName()==null || user.getLoginName().length()==0){
				ToastUtil.showToastRes(OwnerUserActivity.this, R.string.msg_user_nickname_error);
				return;
			}else{
				user.setNickName(user.getLoginName());
			}
		}
		
		// 年龄
		TextView txtAge = (TextView) findViewById(R.id.txtAge);
		
		if(txtAge.getText().toString().length()==0){
			ToastUtil.showToastRes(OwnerUserActivity.this, R.string.msg_user_age_error);
			return;
		}else{
			// Accepted ages are 0 to 119. The same text is parsed again below to derive the birth
			// year.
			int age = Integer.parseInt(txtAge.getText().toString());
			if(age<0 || age>=120){
				ToastUtil.showToastRes(OwnerUserActivity.this, R.string.msg_user_age_error);
				return;
			}
		}
		
		int age = Integer.parseInt(txtAge.getText().toString());
		// This inverts the display formula, so age 1 gives the current year and age 30 gives the
		// current year minus 29.
		user.setYearOfBirth(Calendar.getInstance().get(Calendar.YEAR) - age + 1);
		
		// 性别
		user.setSex(Integer.parseInt(((ExtSpinner)findViewById(R.id.selSex)).getSelectedValue()));
		
		// 用户密码
		CheckBox chkModifyPassword = (CheckBox) findViewById(R.id.chkModifyPassword);
		if (chkModifyPassword.isChecked()) {
			String loginPassword = ((TextView) findViewById(R.id.txtPassword)).getText().toString().trim();
			// An empty password is only tolerated when adding an owner that was not opened with
			// the "dataUserType" flag.
			if (loginPassword.length() == 0 && (recordId > 0 || this.getIntent().getBooleanExtra("dataUserType",false) == true)) {
				ToastUtil.showToastRes(OwnerUserActivity.this, R.string.msg_user_password_required);
				return;
			}else{
				for(int i=0;loginPassword!=null && i<loginPassword.length();i++){
					char c = loginPassword.charAt(i);
					// Only printable ASCII from 0x20 to 0x7f passes. Any other character, such as
					// a Chinese character, rejects the whole password.
					if(c<0x20 || c >0x7f){
						ToastUtil.showToastRes(OwnerUserActivity.this, R.string.msg_user_password_char_err);
						return;
					}
				}
			}
			// A non-empty password is stored as a hash. An unchecked box in edit mode leaves the
			// loaded hash untouched.
			if(loginPassword!=null && loginPassword.length()>0){
				// 已设定密码
				user.setLoginPassword(PasswordHasher.hash(loginPassword));
			}else if((loginPassword == null || loginPassword.length()==0) && force_save == false){
				String msg = this.getResources().getString(R.string.msg_cancel_password_prompt);
				showMessage(msg.replace("${PWD}",this.getResources().getString(R.string.default_user_password)), 3,new OwnerDefaultPasswordCallback(this));
				return;
			}
		}
		
		// The security question is only checked and stored when CheckDataHolder reports a non-zero
		// age.
		if(CheckDataHolder.getInstance().getAge()!=0){
			boolean blnReg = true;
			if ((((TextView) findViewById(R.id.txtPasswordQuestion)).getText() == null)	|| (((TextView) findViewById(R.id.txtPasswordQuestion)).getText().toString().trim().length() == 0))
				blnReg = false;
			
			user.setPasswordQuestion(((TextView) findViewById(R.id.txtPasswordQuestion)).getText().toString());
			if ((((TextView) findViewById(R.id.txtPasswordAnswer)).getText() == null) || (((TextView) findViewById(R.id.txtPasswordAnswer)).getText().toString().trim().length() == 0)) {
				blnReg = false;
			}
			// If encryption throws, the exception is only printed and the previous answer stays on
			// the user.
			try{
				// 加密
				user.setPasswordAnswer(DesCipher.encryptToHex(((TextView) findViewById(R.id.txtPasswordAnswer)).getText().toString()));
			}catch (Exception e) {
				e.printStackTrace();
			}
			if(blnReg==false && force_save_after_pop_pwd_question==false){
				// 忘记密码的提醒
				showMessageRes(R.string.msg_cancel_pwd_question, 3, new OwnerSaveCallback(this));
				return;
			}
		}
		// Dialog 1 is used only when editing, a stored hash exists and the password is being
		// changed. Otherwise the user is saved at once.
		if (getIntent().getIntExtra("userId", -1) > 0 // 修改该用户的用户信息
					&& savedPassword != null && savedPassword.length() > 0 // 密码在内存当中有事先获取的旧密码
					&& chkModifyPassword.isChecked()) { // 修改密码
			editingUser = user;
			showDialog(1);

		} else {
			saveUser(user);
		}
	}

	@Override
	protected void fillReturnBundle(Bundle savedInstanceState) {
	}

	@Override
	protected void prepareExit() {}

	/**
	 * 是否需要修改密码的选择事件
	 */
	public void chkModifyPassword_onClick(View v) {
		CheckBox chkModifyPassword = (CheckBox) findViewById(R.id.chkModifyPassword);
		findViewById(R.id.vw_user_password).setVisibility(chkModifyPassword.isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void finishEdit() {
		// editingUser is null when no save reply arrived. In that case only the message is shown.
		// The version name stays null if the package lookup throws.
		if (editingUser != null) {
			String ver = null;
			try {
				ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			DatabaseHelper db = new DatabaseHelper(OwnerUserActivity.this);
			db.saveDebugUpload(editingUser.getId(), 0, ver);
			db.close();
			UserDataSync.sync(this, editingUser);
		}
		
		int msgId = (recordId > 0 ) ? R.string.tip_owner_user_update_success : R.string.tip_owner_user_insert_success;
    	showMessageRes(msgId, 1,new OwnerReturnResultCallback(this));
	}

	@Override
	public void onResult(int type) {
		// Type 8 runs the next queued task on a background thread. Any other type cancels the wait
		// and restores the form.
		if (type == 8) {
			showLoading();
            new Thread(requestManager.takeNextTask()).start();
		} else {
			showContent();
			ToastUtil.showToastRes(OwnerUserActivity.this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public void runTask(Runnable runnable) {
		// Tasks go through the request manager so they run only once the network check allows
		// them.
		requestManager.runWhenNetworkReady(runnable);
	}

	/**
	 * 相关事件的回调处理（显示相关消息等）
	 */
	@Override
	public boolean handleMessage(Message message) {
		// Code 1 carries the result of the save request. Code 351 reports a failed save, and code
		// 5 carries the default sub-user that is queued after a new owner is saved.
		if (message.what == 1) {
			// 保存结果
			showContent();
	
			try{
				Object obj = DataSyncTask2.fromMessage(message);
			
				// 如果返回结果是结果集
				if (obj instanceof AbstractMap<?, ?>) {
					Map<?,?> map = ((Map<?,?>)obj);
					// A map reply means success. Its "userId" becomes the remote id of the user
					// being saved.
					editingUser.setRemoteUserId(Long.parseLong(map.get("userId").toString()));
					// 不是登记过来
					if(!this.getIntent().getBooleanExtra("dataUserType",false)){
						// 保存用户用户数据
						DatabaseHelper db = new DatabaseHelper(OwnerUserActivity.this);
						db.saveUserInfo(editingUser);
						// Only one owner record of type 5 is kept: every other type-5 row is
						// deleted.
						db.execSql("delete from user_info where _id<>? and user_type=?",new Object[]{editingUser.getId(),5});			
						// When adding, rows of other types are also deleted unless their
						// owner_user_id equals the new owner's local id.
						if(recordId<=0){
							// 删除所有子用户
							db.execSql("delete from user_info where user_type<>? and owner_user_id<>?",new Object[]{5,editingUser.getId()});			
						}
						db.close();
					}
					
					// A new owner triggers a default sub-user query whose reply comes back as code
					// 5. Editing finishes right away.
					if(recordId<=0){
						// 查询默认子用户
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("ownerUserId", editingUser.getOwnerUserId());
						requestManager.addPendingTask(new DataSyncTask2("queryDefaultSubUser", params, handler, 5));
						requestManager.checkNetwork(OwnerUserActivity.this,OwnerUserActivity.this, R.raw.net_conn_prompt_save);
					} else {
						finishEdit();
					}
				}else if (obj != null && obj.equals("USER_EXISTS")){
					String msg = this.getResources().getString(R.string.phone_num_has_exists);
					msg = msg.replace("${PHONE_NUM}", editingUser.getLoginName());
					showTip(msg); 
					
				}else if(obj != null){
					showTip(obj.toString());
				}else {
					ToastUtil.showToastRes(OwnerUserActivity.this, R.string.user_clouds_save_error);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if (message.what == 351) {
			// 保存出错
			showContent();
			ToastUtil.showToastRes(OwnerUserActivity.this, R.string.user_clouds_save_error);

		} else if (message.what == 5) {
			// 获取默认结果
			// 写用户信息
			Object obj = DataSyncTask2.fromMessage(message);
			if (obj instanceof AbstractMap<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) obj;
				// The reply map is copied into a type-1 user. The null checks only cover the
				// question, answer, password and owner fields, so the other keys must be present.
				UserInfo user = new UserInfo();
				user.setLoginName(data.get("loginName").toString());
				user.setNickName(data.get("userName").toString());
				user.setLoginPassword(data.get("loginPassword") == null ? "" : data.get("loginPassword").toString());
				user.setRemoteUserId(Long.parseLong(data.get("userId").toString()));
				user.setUserType(1);
				user
						.setSex(Integer.parseInt(data.get("sex")
								.toString()));

				user.setYearOfBirth(Integer.parseInt(data
						.get("yearOfBirth").toString()));
				user.setTempCorrect(Float.parseFloat(data
						.get("tempCorrect").toString()));

				user
						.setPasswordQuestion(data.get("passwordQuestion") == null ? ""
								: data.get("passwordQuestion").toString());
				user
						.setPasswordAnswer(data.get("passwordAnswer") == null ? ""
								: data.get("passwordAnswer").toString());
				user.setOwnerUserId(data.get("ownerUserId") == null ? "" : data.get("ownerUserId").toString());

				// Unparsable or empty registration dates are skipped, which leaves the registered
				// date unset.
				String registeredDate = (String) data.get("registedDate");
				if (registeredDate != null && registeredDate.length() > 0) {
					String rd_format = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat sdf = new SimpleDateFormat(rd_format);
					try {
						user.setRegisteredDate(sdf.parse(registeredDate));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				DatabaseHelper db = new DatabaseHelper(OwnerUserActivity.this);
				db.saveUserInfo(user);
				db.close();

				finishEdit();
			}
			
		}
		// Every message, handled here or not, is also passed to the base class.
		return super.handleMessage(message);
	}
}
