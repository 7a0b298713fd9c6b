/*
 * Shows the stored users of one of three tabbed categories in a list, and lets the user add,
 * import, multi-select and delete them. setupViews creates the database helper and syncManager,
 * then fires the tab listener for the starting tab. refreshUserList rebuilds the adapter from the
 * database, reading multiSelectMode for checkbox visibility. Deletions either finish locally at
 * once or are queued on syncManager as DataSyncTask2 jobs; onResult starts the queued job, and
 * handleMessage receives its outcome and calls onDeleteFinished, which deletes the checked users
 * locally and reloads the list.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.AudioActivity;
import cn.com.callador.pocket_health.mobi.system.activity.DataBackupActivity;
import cn.com.callador.pocket_health.mobi.system.activity.DataRestoreStep1Activity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.util.UserSeedEncoder;
import cn.com.callador.pocket_health.mobi.user.util.UserUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.SelectableAdapter;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户列表
 */
public class UserListActivity extends AudioActivity implements Handler.Callback,
		TaskCallback {

	/**
	 * 协同作业（云数据同步）消息处理
	 */
	private Handler handler;

	/**
	 * 用户列表视图
	 */
	ListView userListView = null;
	/**
	 * 标签页
	 */
	CommonTabPage tabPage;
	/**
	 * 用户列表适配器
	 */
	SelectableAdapter userAdapter = null;
	/**
	 * 用户列表项点击监听
	 */
	AdapterView.OnItemClickListener userItemClickListener = new UserListItemClickListener(this);
	/**
	 * 删除用户对话框
	 */
	private View dialogView;
	/**
	 * Opened in setupViews and closed in onDestroy; refreshUserList reads through it, while
	 * onDeleteFinished opens its own helper for each user.
	 */
	private DatabaseHelper userDbHelper;

	/**
	 * 供列表项点击监听调用，打开用户详细信息
	 */
	static void showUserDetail(UserListActivity activity, int userId) {
		// Static entry point so the item click listener can reach the private openUserDetail.
		activity.openUserDetail(userId);
	}

	@Override
	public final int getLayoutId() {
		return R.layout.user_list;
	}

	@Override
	protected final void onAudioStart(String startedAudioTag) {
	}

	@Override
	protected final void onAudioEnd(String endedAudioTag) {
	}

	@Override
	protected final void prepareExit() {
		stopMusic();

		super.prepareExit();
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}

	@Override
	protected void onDestroy() {
		// Null check covers destruction before setupViews assigned the helper.
		if (userDbHelper != null) {
			userDbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected final void setupViews() {
		userDbHelper = new DatabaseHelper(this);
		// This must exist before any delete queues a task or runTask runs.
		syncManager = new NetworkPrompt();
		// 标签页
		tabPage = (CommonTabPage) findViewById(R.id.vw_user_list_tabs);
		// Three tabs, each 0.32 of the width; this count must match the tab-to-category table in
		// refreshUserList.
		tabPage.setTabs(new String[] {
				getResources().getString(R.string.lbl_normal_user_type),
				getResources().getString(R.string.lbl_report_user_type),
				getResources().getString(R.string.lbl_user_list_advance) }, new float[] {
				0.32f, 0.32f, 0.32f }, null);
		tabPage.setListener(new UserListTabListener(this));
		// Calls the listener for the starting tab directly so it is handled the same as a tap. The
		// starting tab is the one a detail or import screen hands back as tabIndex, else the first.
		int tabIndex = getIntent().getIntExtra("tabIndex", 0);
		tabPage.selectTab(tabIndex);
		tabPage.getListener().onItemSelect(tabIndex);
		// 异步协同作业（云数据同步）
		this.handler = new Handler(this);
		// 如果有云服务，加载更新中提示
		String cloudsSupport = getResources().getString(R.string.clouds_data_support);
		// The resource string must parse as an integer or this throws NumberFormatException; any
		// nonzero value enables the cloud-sync loading text, shows the tabs and hides a bottom-bar
		// ImageButton.
		if (Integer.parseInt(cloudsSupport) != 0) {
			setLoadingText(R.string.clouds_data_sync_updating);
			// 用户管理标签显示
			findViewById(R.id.vw_user_list_tabs).setVisibility(View.VISIBLE);
			LinearLayout buttons = (LinearLayout) findViewById(R.id.vw_user_list_bottom);
			for (int i = 0; i < buttons.getChildCount(); i++) {
				// Exact class comparison, so subclasses of ImageButton are not matched, and the
				// break hides only the first match.
				if (buttons.getChildAt(i).getClass().equals(ImageButton.class)) {
					buttons.getChildAt(i).setVisibility(View.GONE);
					break;
				}
			}
		}
	}

	/**
	 * 打开用户详细信息
	 * 
	 * @param userId
	 *            用户编号
	 */
	private void openUserDetail(int userId) {
		Bundle bundle = new Bundle();
		bundle.putInt("userId", userId);
		// The current tab is passed along so the detail screen can return it.
		bundle.putInt("tabIndex", tabPage.getSelectedIndex());
		this.navigate(UserDetailActivity.class, bundle, false);
	}

	/**
	 * 获取用户性别名称
	 * 
	 * @param sex
	 *            性别标识
	 * @return 性别名称
	 */
	private String getSexLabel(int sex) {
		String[] sexes = getResources().getStringArray(R.array.user_sexes);
		// Each array entry is "code,label"; for sex 1 the key is "1," and an entry "1,X" yields
		// "X". The trailing comma keeps "1," from matching "10,...". Returns an empty string when
		// nothing matches.
		String sexKey = sex + "" + ",";
		for (int i = 0; i < sexes.length; i++) {
			if (sexes[i].startsWith(sexKey)) {
				return sexes[i].substring(sexKey.length());
			}
		}
		return "";
	}

	/**
	 * 刷新用户列表
	 */
	private void refreshUserList() {
		int selTab = tabPage.getSelectedIndex();
		// Maps the selected tab (0, 1 or 2) to user category 1, 2 or 3. A tab index above 2 would
		// throw, so this must change together with the three tabs set in setupViews.
		int courseCategory = new int[] { 1, 2, 3 }[selTab];

		List<UserInfo> userList = userDbHelper.listUsers(new int[] { courseCategory });
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Calendar currTime = Calendar.getInstance();
		int year = currTime.get(Calendar.YEAR);
		for (UserInfo ui : userList) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("user_id", ui.getId());
			map.put("remote_user_id", ui.getRemoteUserId());
			// 单机用户及用户版本时直接显示昵称,否则比较本地和远端昵称，一致时显示昵称，不一致时显示"本地(远端)"
			if (CheckDataHolder.getInstance().getAge() == 0) {
				map.put("nick_name", ui.getNickName());
			} else {
				if (!ui.getNickName().equals(ui.getLoginName())) {
					map.put("nick_name", ui.getNickName() + "(" + ui.getLoginName() + ")");
				} else {
					map.put("nick_name", ui.getNickName());
				}
			}
			map.put("user_icon", UserUtils.getAvatarResId(ui));
			map.put("sex", getSexLabel(ui.getSex()));
			// Counts the birth year as age 1: a birth year two years before the current year gives
			// "3". Stored as a String for the adapter.
			map.put("age", year - ui.getYearOfBirth() + 1 + "");
			map.put("owner_phone_num", ui.getOwnerPhoneNum());
			list.add(map);
		}
		// Only four keys are bound to views; user_id and remote_user_id stay in each map for the
		// delete handlers, which read them back through getCheckedItems.
		userAdapter = new UserListAdapter(this, this, list, new String[] { "user_icon",
				"nick_name", "sex", "age" }, new int[] { R.id.imgUser,
				R.id.txtUserNickName, R.id.txtListItemUserSex, R.id.txtListItemUserAge });
		// A new adapter is built on every refresh, so earlier checkbox selections are dropped.
		userAdapter.setCheckVisible(multiSelectMode);
		userAdapter.setCheckBoxId(R.id.chkUserSelect);
		userListView.setAdapter(userAdapter);
		// 提示信息显示切换
		ViewGroup extras = (ViewGroup) userListView.getParent();
		// Relies on the list view's parent holding the empty-list tip as its child at index 1.
		extras.getChildAt(1).setVisibility((list.size() == 0) ? View.VISIBLE : View.GONE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches openImportUser. A returned userType of 1 switches to the first
		// tab through its listener; any other value, including the -1 default, reloads the current
		// tab.
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			int userType = data.getIntExtra("userType", -1);
			if (userType == 1) {
				tabPage.selectTab(0);
				tabPage.getListener().onItemSelect(0);
			} else {
				refreshUserList();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 打开用户导入作业窗口
	 * 
	 * @param courseCategory
	 *            导入用户类别
	 */
	private void openImportUser(int courseCategory) {
		Intent it = new Intent(this, ImportUserActivity.class);
		Bundle param = new Bundle();
		// Marks the import screen as started for a result, which onActivityResult handles.
		param.putBoolean("isForResult", true);
		param.putInt("userType", courseCategory);
		it.putExtras(param);
		this.startActivityForResult(it, 1);
	}

	/**
	 * 多选模式
	 */
	boolean multiSelectMode = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			// Id 1 is the delete confirmation, built only on the first showDialog(1); dialogView
			// is kept for btnDlgDeleteOK_onClick. With the remote-account checkbox hidden, its
			// checked state there comes from the layout alone.
			dialog = new Dialog(this, R.style.dialog);
			dialog.setTitle(R.string.tip_dialog_title);
			dialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_delete_user_confirm,
					null);
			dialogView.findViewById(R.id.chkDeleteRemoteAccount).setVisibility(View.GONE);
			dialog.setContentView(dialogView);
			showCentered(dialog);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * 切换底部按钮
	 * 
	 * @param btn
	 */
	public void btnSwitchButton_onClick(View btn) {
		// Hides the bottom-bar child whose tag equals the clicked button's tag and shows every
		// other child.
		LinearLayout extras = (LinearLayout) findViewById(R.id.vw_user_list_bottom);
		for (int i = 0; i < extras.getChildCount(); i++) {
			if (btn.getTag().equals(extras.getChildAt(i).getTag())) {
				extras.getChildAt(i).setVisibility(View.GONE);
			} else {
				extras.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 新建用户
	 * 
	 * @param btn
	 *            按钮
	 */
	public void btnNewUser_onClick(View btn) {
		// On the first tab a new user is created with id -1; on the other tabs the import screen
		// opens with category 2.
		if (tabPage.getSelectedIndex() == 0) {
			openUserDetail(-1);
		} else {
			openImportUser(2);
		}
	}

	/**
	 * 切换为多选模式
	 * 
	 * @param btn
	 *            按钮
	 */
	public void btnMultiSelect_onClick(View btn) {
		Button btnNewUser = (Button) findViewById(R.id.btnNewUser);
		Button btnMultiSelect = (Button) findViewById(R.id.btnMultiSelect);
		Button btnDeleteSelect = (Button) findViewById(R.id.btnDeleteSelect);
		Button btnCancelSelect = (Button) findViewById(R.id.btnCancelSelect);
		btnNewUser.setVisibility(View.GONE);
		btnMultiSelect.setVisibility(View.GONE);
		btnDeleteSelect.setVisibility(View.VISIBLE);
		btnCancelSelect.setVisibility(View.VISIBLE);
		multiSelectMode = true;
		refreshUserList();
	}

	/**
	 * 删除选中的用户
	 */
	public void btnDelete_onClick(View btn) {
		List<Map<String, Object>> selectList = userAdapter.getCheckedItems();
		if (selectList.size() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_no_user_selected);
			return;
		}
		// On the second tab the deletion skips the confirmation dialog and goes straight to a
		// remote index delete for the guest user.
		if (tabPage.getSelectedIndex() == 1) {
			// Comma-joins remote ids, e.g. 5 and 9 become "5,9", before encoding them under
			// "userIds".
			StringBuffer userValue = new StringBuffer();
			for (Map<String, Object> item : selectList) {
				if (userValue.length() > 0) {
					userValue.append(",");
				}
				userValue.append(item.get("remote_user_id"));
			}
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
			data.put("isReportUser", "true");
			UserSeedEncoder.putEncodedParam(data, userValue.toString(), "userIds");

			syncManager.addPendingTask(new DataSyncTask2("deleteMobiIndexes", data,
					this.handler, 2));
			// Only queues and checks the network; the task starts later through onResult.
			syncManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		} else {
			showDialog(1);
		}
	}

	/**
	 * 确认删除选中的用户
	 */
	public void btnDlgDeleteOK_onClick(View btn) {
		// The list is not rebuilt between the dialog opening and here, so getCheckedItems still
		// returns the selection.
		dismissDialog(1);

		List<Map<String, Object>> selectList = userAdapter.getCheckedItems();
		CheckBox chkDeleteRemoteAccount = (CheckBox) dialogView
				.findViewById(R.id.chkDeleteRemoteAccount);
		StringBuffer userValue = new StringBuffer();
		for (Map<String, Object> item : selectList) {
			if (userValue.length() > 0) {
				userValue.append(",");
			}
			userValue.append(item.get("remote_user_id"));

		}
		Map<String, Object> data = new HashMap<String, Object>();
		UserSeedEncoder.putEncodedParam(data, userValue.toString(), "userIds");
		// A checked box deletes the remote account with the loading view shown. Otherwise age 0
		// deletes locally right away, and any other age deletes cloud indexes, but only when a
		// guest user exists; without one nothing further happens and the selection stays.
		if (chkDeleteRemoteAccount.isChecked()) {
			showLoading();
			syncManager
					.addPendingTask(new DataSyncTask2("deleteMobiUser", data, this.handler, -1));
			syncManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);

		} else {
			// age为0时直接删除本机数据
			if (CheckDataHolder.getInstance().getAge() == 0) {
				onDeleteFinished();
			} else {
				// 删除云端的索引数据
				if(CheckDataHolder.getInstance().getGuestUser()!=null){
					data.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
					syncManager.addPendingTask(new DataSyncTask2("deleteMobiIndexes", data,
							this.handler, 1));
					syncManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
				}
			}

		}
	}

	@Override
	public final void runTask(Runnable task) {
		// Queued tasks run through syncManager once the network is ready.
		syncManager.runWhenNetworkReady(task);
	}

	/**
	 * 删除用户取消
	 * 
	 * @param btn
	 *            按钮
	 */
	public void btnDlgDeleteCancel_onClick(View btn) {
		dismissDialog(1);
	}

	/**
	 * 取消选择
	 * 
	 * @param btn
	 *            按钮
	 */
	public void btnCancel_onClick(View btn) {
		Button btnNewUser = (Button) findViewById(R.id.btnNewUser);
		Button btnMultiSelect = (Button) findViewById(R.id.btnMultiSelect);
		Button btnDeleteSelect = (Button) findViewById(R.id.btnDeleteSelect);
		Button btnCancelSelect = (Button) findViewById(R.id.btnCancelSelect);
		btnNewUser.setVisibility(View.VISIBLE);
		btnMultiSelect.setVisibility(View.VISIBLE);
		btnDeleteSelect.setVisibility(View.GONE);
		btnCancelSelect.setVisibility(View.GONE);
		multiSelectMode = false;
		refreshUserList();
	}

	public void btnDataBackup_onClick(View btn) {
		this.navigate(DataBackupActivity.class, new Bundle());
	}

	public void btnDataRestore_onClick(View btn) {
		this.navigate(DataRestoreStep1Activity.class, new Bundle());
	}

	/**
	 * 启动数据导入
	 * 
	 * @param btn
	 *            按钮
	 */
	public void btnImport_onClick(View btn) {
		openImportUser(1);
	}

	/***
	 * 接口协同作业（云同步）
	 */
	private static final int MSG_SYNC_ERROR = 350;// 接口操作异常
	/**
	 * Both codes, plus the plain values 1 and 2, are the msg.what values handleMessage reacts to.
	 */
	private static final int MSG_GROUP_FINISH = 351;// 任务队列完成

	/**
	 * Created in setupViews; holds the queue of pending sync tasks that the delete handlers fill
	 * and onResult drains.
	 */
	NetworkPrompt syncManager;

	@Override
	public final void onResult(int taskId) {
		// taskId 8 starts the next queued task on a new thread; any other id restores the content
		// view and shows the cancel toast.
		if (taskId == 8) {
			new Thread(this.syncManager.takeNextTask()).start();
		} else {
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The payload is deserialized from the "object" bytes: null gives a generic save-error
		// toast, non-empty text is shown as a long toast, and empty text counts as success and
		// deletes locally. Exceptions are only printed.
		if (msg.what == MSG_SYNC_ERROR) { // 提示出错信息
			showContent();
			try {
				Bundle dataBundle = msg.getData();
				byte[] bytes = dataBundle.getByteArray("object");
				Object result = DataSyncTask2.deserialize(bytes);
				if (result == null) {
					ToastUtil.showToastRes(this, R.string.user_clouds_save_error);
				} else if (result.toString().length() > 0) {
					ToastUtil.showToastText(this, result.toString(), Toast.LENGTH_LONG);
				} else {
					onDeleteFinished();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (msg.what == MSG_GROUP_FINISH) {
			showContent();
			syncManager.showErrorPrompt(-1); // 提示错误
		} else if (msg.what == 1) { // 删除用户成功;
			onDeleteFinished();
			showContent();
		} else if (msg.what == 2) { // 删除用户成功;
			showContent();
			onDeleteFinished();
		}
		// Returning false lets the Handler go on to its own handleMessage.
		return false;
	}

	/**
	 * 删除用户结束
	 */
	private void onDeleteFinished() {
		// 直接删除本机上的数据
		List<Map<String, Object>> selectList = userAdapter.getCheckedItems();
		// A separate helper is opened and closed for each checked user, and user_id is parsed from
		// its string form.
		for (Map<String, Object> item : selectList) {
			DatabaseHelper helper = new DatabaseHelper(this);
			int userId = Integer.parseInt(item.get("user_id").toString());
			helper.deleteUserData(userId); // 删除用户及相关数据
			helper.close();
		}
		ToastUtil.showToastRes(this, R.string.del_honest_record_success);
		// Leaves multi-select mode and restores the normal buttons; btnCancel_onClick never reads
		// its argument, so null is passed.
		btnCancel_onClick(null);
		// 刷新用户列表
		refreshUserList();
	}

}
