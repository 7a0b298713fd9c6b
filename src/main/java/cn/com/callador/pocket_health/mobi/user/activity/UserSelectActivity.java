/*
 * Base screen for choosing who a check is for. Setup loads the users from DatabaseHelper into the
 * list. It then either auto-selects the remembered user or asks for a pick with audio prompts.
 * Button clicks post messages to the handler: what 1 builds an anonymous user and goes straight to
 * enterSelectedUser, and what 2 opens the create or import screen. A new or imported user returns
 * through onActivityResult, which refreshes the list. Other classes reach the private steps
 * through the static access methods. enterSelectedUser loads rules and results and navigates to
 * the subclass's target activity.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.activity.AudioActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.util.UserUtils;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 选择体检对象抽象界面
 *
 */
public abstract class UserSelectActivity extends AudioActivity implements Handler.Callback {

	/**
	 * refreshUserList replaces this list's adapter, and onActivityResult searches its rows.
	 */
	protected ListView userListView;
	protected DatabaseHelper userDao;
	/**
	 * Created in setupViews with this activity as its callback, so the messages posted by the
	 * button handlers arrive in handleMessage. It is null until setupViews runs.
	 */
	public Handler handler;
	/**
	 * Holds the dialog last built for id 1 in onCreateDialog.
	 */
	Dialog anonymousDialog = null;
	private Dialog createUserDialog = null;
	/**
	 * Rebuilt on every refreshUserList. Each row map holds user_id, nick_name, login_name,
	 * remote_user_id, sex and age, plus user_icon when the id is positive.
	 */
	UserSelectAdapter userAdapter;
	/**
	 * Set when navigation to the target starts. Nothing in this class resets it, so later calls to
	 * enterSelectedUser on this instance do nothing.
	 */
	private boolean userSelectPending;
	/**
	 * True only from the start of the can_use_only_self clip until any clip ends.
	 */
	private boolean canUseOnlySelf;
	/**
	 * Static, so the count is shared by every instance. The first auto-selection shows a dialog;
	 * later ones show a toast and proceed.
	 */
	private static int autoSelectCount = 0;

	@Override
	public final int getLayoutId() {
		return R.layout.select_user;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
		// 不使用父类的fillReturnBundle方法
	}

	@Override
	protected final void onAudioStart(String url) {
		if (url.equals("audios/can_use_only_self")) {
			canUseOnlySelf = true;
		}
	}

	@Override
	protected final void onAudioEnd(String url) {
		canUseOnlySelf = false;
	}
	
	/**
	 * 取得目标Activity
	 *
	 * @return
	 */
	protected abstract Class getTargetActivity();

	/**
	 * 进入下一Activity前的附加参数
	 *
	 * @param bundle
	 */
	protected abstract void fillSelectArguments(Bundle bundle);
	
	/**
	 * 是否支持匿名体检
	 *
	 * @return
	 */
	protected abstract boolean supportsAnonymous();
	
	protected abstract String getTipText();
	
	protected abstract String getTitleText();
	
	protected abstract boolean isAnonymousOnly();

	/**
	 * 性别中文字符
	 *
	 * @param sex
	 * @return
	 */
	private String getSexLabel(int sex) {
		String[] values = getResources().getStringArray(R.array.user_sexes);
		// Each user_sexes entry has the form "code,label". The code plus a comma is matched as a
		// prefix, so sex 1 matches "1,..." but not "10,...", and the text after the comma is
		// returned. An unknown code gives an empty string.
		String prefix = sex + ",";
		for (int i = 0; i < values.length; i++) {
			if (values[i].startsWith(prefix)) {
				return values[i].substring(prefix.length());
			}
		}
		return "";
	}

	/**
	 * 供其他类调用：显示文字提示
	 */
	static void accessShowToastText(UserSelectActivity activity, String msg) {
		ToastUtil.showToastText(activity, msg, 1);
	}

	/**
	 * 供其他类调用：进入选定用户的下一步处理
	 */
	static void accessEnterSelectedUser(UserSelectActivity activity) {
		activity.enterSelectedUser();
	}

	/**
	 * 供其他类调用：提示年龄错误
	 */
	static void accessShowAgeError(UserSelectActivity activity) {
		ToastUtil.showToastRes(activity, R.string.msg_user_age_error);
	}

	/**
	 * 刷新用户列表
	 */
	private void refreshUserList() {
		// 初始化用户对象
		List<UserInfo> users = userDao.listUsers(new int[] { 1, 3 });
		// 判断是否支持匿名对象
		if (!supportsAnonymous()) {
			// The button is only ever hidden here, never shown again.
			findViewById(R.id.btnAnonymous).setVisibility(View.GONE);
		}
		List<Map<String, Object>> userMaps = new ArrayList<Map<String, Object>>();
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		for (UserInfo user : users) {
			Map<String, Object> userMap = new HashMap<String, Object>();
			userMap.put("user_id", user.getId());
			// When CheckDataHolder's age is 0, only the nick name is listed. Otherwise the login
			// name is added in brackets when it differs: nick Nick with login nick01 gives
			// "Nick(nick01)".
			if (CheckDataHolder.getInstance().getAge() == 0) {
				userMap.put("nick_name", user.getNickName());
			} else {
				if (!user.getNickName().equals(user.getLoginName())) {
					userMap.put("nick_name", user.getNickName() + "(" + user.getLoginName() + ")");
				} else {
					userMap.put("nick_name", user.getNickName());
				}
			}
			userMap.put("login_name", user.getLoginName());
			userMap.put("remote_user_id", user.getRemoteUserId());
			userMap.put("sex", getSexLabel(user.getSex()));
			// The birth year counts as age 1, so a birth year 30 years before the current year
			// gives age 31.
			userMap.put("age", (currentYear - user.getYearOfBirth() + 1) + "");
			// Users with an id of 0 or less get no user_icon key.
			if (user.getId() > 0) {
				userMap.put("user_icon", UserUtils.getAvatarResId(user));
			}
			userMaps.add(userMap);
		}
		// The key and view-id arrays pair by position: user_icon goes to imgUser, nick_name, sex
		// and age to their text views.
		userAdapter = new UserSelectAdapter(this, this, userMaps, new String[] { "user_icon", "nick_name", "sex", "age" }, new int[] { R.id.imgUser, R.id.txtListItemUserNickName, R.id.txtListItemUserSex, R.id.txtListItemUserAge });
		this.userListView.setAdapter(userAdapter);
	}
	
	/**
	 * 自动选择用户进行下一步处理
	 */
	private void enterSelectedUser() {
		// Selection proceeds only when no help clip is playing (audioState 0) or the
		// can_use_only_self clip is playing. Otherwise a toast is shown and nothing else happens.
		if (audioState == 0 || canUseOnlySelf) {
			if (!userSelectPending) {
				// 读取标准库（本机数据方式下检测界面也要用）
				CheckRulesLoader.loadRules(this);
				CheckRulesLoader.loadResults(this);
				// 设置下一Activity的参数
				Bundle bundle = new Bundle();
				// A report with a user must already be in CheckDataHolder; an anonymous user
				// carries id -1.
				bundle.putInt("user_id", CheckDataHolder.getInstance().getReport().getUser().getId());
				// With remembering on, only users with an id above 0 are stored, so an anonymous
				// pick is never remembered.
				if (CheckDataHolder.getInstance().getSettings().getRememberUserSelection() == 1 && CheckDataHolder.getInstance().getReport().getUser().getId() > 0) {
					CheckDataHolder.getInstance().setUser(CheckDataHolder.getInstance().getReport().getUser());
				}
				fillSelectArguments(bundle);
				// The same setting supplies the clearHistory flag passed to navigate.
				boolean clearHistory = CheckDataHolder.getInstance().getSettings().getRememberUserSelection() == 1;
				// The pending flag is set only when a target exists, so a subclass that returns
				// null leaves selection repeatable.
				if (getTargetActivity() != null) {
					userSelectPending = true;
					this.navigate(getTargetActivity(), bundle, clearHistory);
				}
			}
		} else {
			ToastUtil.showToastRes(this, R.string.msg_help_audio_playing);
		}
	}

	@Override
	protected final void setupViews() {
		// 创建Handler对象
		this.handler = new Handler(this);
		// 用户提示
		TextView txtUserTips = (TextView) findViewById(R.id.txtSelUserTip);
		// The tip text is parsed as HTML, so subclasses may return markup.
		txtUserTips.setText(Html.fromHtml(getTipText()));
		this.userListView = (ListView) findViewById(R.id.lstUser);
		userDao = new DatabaseHelper(this);
		// This must run after userDao and userListView are assigned, since refreshUserList uses
		// both.
		refreshUserList();
		userListView.setOnItemClickListener(new UserSelectItemClickListener(this));
		CheckDataHolder holder = CheckDataHolder.getInstance();
		// With remembering on and a remembered user, a new report is built around that user and
		// auto-selection starts. Otherwise, audio prompts ask for a pick.
		if (holder.getSettings().getRememberUserSelection() == 1 && holder.getUser() != null) {
			holder.getUser();
			CheckRecord report = new CheckRecord();
			report.setUser(holder.getUser());
			holder.setReport(report);
			autoSelectCount++;
			// ${USER_NAME} in the message is replaced by the remembered user's nick name. The
			// first auto-selection uses the dialog text; later ones use the tip text.
			String msg = this.getResources().getString(autoSelectCount == 1 ? R.string.msg_auto_select_user_dlg : R.string.msg_auto_select_user_tip).replace("${USER_NAME}", holder.getUser().getNickName());
			if (autoSelectCount == 1) {
				this.showMessage(msg, 1, new UserSelectLoadCallback(this));
			} else {
				ToastUtil.showToastText(this, msg, 0);
				this.enterSelectedUser();
			}
		} else {
			// 如果没有用户，提示新增用户
			stopMusic();
			// An empty list also opens the new-user message dialog and queues the create prompt
			// instead of the select prompt.
			if (userListView.getAdapter().getCount() == 0) {
				this.showMessageRes(R.string.lbl_select_user_new_user, 3, new UserSelectNewUserCallback(this));
				queue("audios/please_create_user");
			} else {
				queue("audios/please_select_user");
			}
			// Queued after either prompt. While this clip plays, onAudioStart sets the flag that
			// lets enterSelectedUser proceed.
			queue("audios/can_use_only_self");
		}
	}

	public void btnAnonymous_onClick(View view) {
		// Anonymous-only screens ask for sex and age in dialog 1. Other screens post what 1 at
		// once with age 25 and sex 0.
		if (isAnonymousOnly()) {
			super.showDialog(1);
		} else {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("age", 25);
			bundle.putInt("sex", 0);
			msg.what = 1;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	public void btnNewUser_onClick(View view) {
		Bundle bundle = new Bundle();
		// Method 0 makes handleMessage open the user detail screen for a new user rather than the
		// import screen.
		bundle.putInt("method", 0);
		Message msg = Message.obtain();
		msg.setData(bundle);
		msg.what = 2;
		handler.sendMessage(msg);
	}

	@Override
	protected final void prepareExit() {
		// userDao is null if setupViews never ran.
		if (userDao != null) {
			userDao.close();
		}
		this.stopMusic();
		super.prepareExit();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Builds an anonymous user with id -1 and the anonymous label as nick name, puts it in a
		// fresh report, then enters selection.
		if (msg.what == 1) {
			Bundle bundle = msg.getData();
			UserInfo editing = new UserInfo();
			editing.setId(-1);
			editing.setNickName(getResources().getString(R.string.btn_anonymous));
			editing.setSex(bundle.getInt("sex"));
			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			// This reverses the age rule in refreshUserList: age 25 gives a birth year 24 years
			// back, which the list would show again as 25.
			editing.setYearOfBirth(currentYear - bundle.getInt("age") + 1);
			CheckRecord report = new CheckRecord();
			report.setUser(editing);
			CheckDataHolder.getInstance().setReport(report);
			this.enterSelectedUser();
		} else if (msg.what == 2) {
			if (createUserDialog != null) {
				createUserDialog.dismiss();
			}
			// Method 0 creates a user. Any other method imports: method 1 passes userType 1 and
			// every other value passes 3.
			if (msg.getData().getInt("method") == 0) {
				Intent intent = new Intent(this, UserDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("userId", -1);
				bundle.putBoolean("isForResult", true);
				// btnNewUser_onClick never puts this key, so Bundle.getBoolean yields false on
				// that path.
				bundle.putBoolean("autoSelectAfterNew", msg.getData().getBoolean("autoSelectAfterNew"));
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			} else {
				// 导入已有用户
				Intent intent = new Intent(this, ImportUserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isForResult", true);
				int method = msg.getData().getInt("method");
				bundle.putInt("userType", method == 1 ? 1 : 3);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		}
		// Returning false lets the Handler run its own handleMessage as well.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results for request code 1, used by both the create and import screens, refresh
		// the list. A cancelled child screen leaves the list as it was.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				refreshUserList();
				// The returned Intent must not be null here; the flag is read from it, not from
				// the request.
				if (data.getBooleanExtra("autoSelectAfterNew", false)) {
					for (int i = 0; i < this.userListView.getAdapter().getCount(); i++) {
						Map row = (Map) this.userListView.getAdapter().getItem(i);
						// Rows are matched on login_name against the returned loginName. The first
						// match is passed to the list's own click listener as if it were tapped,
						// with null parent and view and user_id as the id.
						if (row.get("login_name").equals(data.getStringExtra("loginName"))) {
							this.userListView.getOnItemClickListener().onItemClick(null, null, i, Long.parseLong(row.get("user_id").toString()));
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Only id 1 builds a dialog, which asks an anonymous person's sex and age; any other id
		// returns null.
		case 1:
			Dialog d = new Dialog(this, R.style.dialog);
			d.setTitle(R.string.dlg_title_anonymous);
			LinearLayout vwItem = (LinearLayout) getLayoutInflater().inflate(R.layout.anonymous_dialog, null);
			// 设置性别和年龄选择
			String[] values = getResources().getStringArray(R.array.user_sexes);
			final String[] texts = new String[values.length];
			final String[] codes = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				// Each entry is split at its first comma into code and label, the same
				// "code,label" form that getSexLabel reads.
				int splitter = values[i].indexOf(',');
				texts[i] = values[i].substring(splitter + 1);
				codes[i] = values[i].substring(0, splitter);
			}
			ExtSpinner selSex = (ExtSpinner) vwItem.findViewById(R.id.selSex);
			selSex.setEntries(codes, texts);
			Button btnOK = (Button) vwItem.findViewById(R.id.btnAnonymousDlgOK);
			// The confirm listener is given the sex spinner so it can read the chosen code.
			btnOK.setOnClickListener(new AgeSexConfirmListener(this, selSex));
			Button btnCancel = (Button) vwItem.findViewById(R.id.btnAnonymousDlgCancel);
			btnCancel.setOnClickListener(new DialogDismissListener(this));
			d.setContentView(vwItem);
			showCentered(d);
			anonymousDialog = d;
			dialog = anonymousDialog;
			break;
		}
		return dialog;
	}
}
