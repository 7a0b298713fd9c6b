/*
 * Walks user management from the main menu's help page to the user list and the detail form. It
 * checks both what the screens show and what the local database holds. One test adds, edits and
 * deletes a user and shows that deletion also removes the user's height and weight record. Others
 * show that deleting with nothing ticked is refused and that the form rejects an empty nickname,
 * an age outside 0–119 and unequal passwords. The last shows that a password is stored hashed and
 * that changing it asks for the old one. Each next screen is built by the test from the intent the
 * previous one started.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/**
 * 用户管理：主界面“用户管理” -> 帮助页 -> 用户列表，新建、修改、删除用户，以及表单的拒绝条件
 */
@RunWith(AppTestRunner.class)
public class UserListActivityTest {

	private Application app;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// 打开程序：启动页初始化后进入主菜单
		main = AppStart.startApp();
	}

	/** 从主界面的“用户管理”进入帮助页，点“开始”进入用户列表 */
	private UserListActivity openUserList() {
		// 主菜单“用户管理”打开的帮助页
		Intent intent = new Intent(main, UserManageHelpActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		UserManageHelpActivity help = Robolectric.buildActivity(UserManageHelpActivity.class, intent).setup().get();
		AppStart.press(help, R.id.btnHelpBegin);
		// The help page's start button must have launched the user list; its intent is reused to
		// build that screen.
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(UserListActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(UserListActivity.class, next).setup().get();
	}

	/**
	 * Builds the detail screen from the intent that from most recently started, failing if it was
	 * not the detail screen.
	 */
	private UserDetailActivity openStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(UserDetailActivity.class, next).setup().get();
	}

	/**
	 * Sex is chosen by its value string through ExtSpinner; value "0" shows as "男" on the list.
	 */
	private static void fillForm(Activity detail, String nickName, String age, String sex) {
		((EditText) detail.findViewById(R.id.txtNickName)).setText(nickName);
		((EditText) detail.findViewById(R.id.txtAge)).setText(age);
		((ExtSpinner) detail.findViewById(R.id.selSex)).selectValue(sex);
	}

	/**
	 * Opens and closes a helper on each call, so every check reads the database as it stands; only
	 * users of type 1 are listed.
	 */
	private List<UserInfo> storedUsers() {
		DatabaseHelper db = new DatabaseHelper(app);
		List<UserInfo> users = db.listUsers(new int[] { 1 });
		db.close();
		return users;
	}

	private static View row(UserListActivity list, int position) {
		ListView lv = list.userListView;
		// Row views exist only after populateItems, so without it getChildAt would find no row.
		shadowOf(lv).populateItems();
		return lv.getChildAt(position);
	}

	private static void clickRow(UserListActivity list, int position) {
		ListView lv = list.userListView;
		// The adapter's own item id is passed, as a real tap would pass it.
		lv.performItemClick(row(list, position), position, lv.getAdapter().getItemId(position));
	}

	@Test
	public void addEditAndDeleteUserThroughTheScreens() throws Exception {
		UserListActivity list = openUserList();
		// The list starts empty in a freshly started app.
		assertEquals(0, list.userListView.getAdapter().getCount());

		// 新建
		list.findViewById(R.id.btnNewUser).performClick();
		UserDetailActivity detail = openStarted(list);
		fillForm(detail, "张三", "35", "0");
		int toasts = ShadowToast.shownToastCount();
		detail.findViewById(R.id.btnSaveUser).performClick();
		assertEquals("用户已添加", AppStart.waitForToast(toasts));
		// Saving a new user finishes the form.
		assertTrue(detail.isFinishing());

		List<UserInfo> users = storedUsers();
		assertEquals(1, users.size());
		UserInfo saved = users.get(0);
		assertEquals("张三", saved.getNickName());
		assertEquals(0, saved.getSex());
		// Year of birth is the current year minus the age plus one, so age 35 gives the current
		// year minus 34.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 35 + 1, saved.getYearOfBirth());

		// 返回用户列表：显示昵称、性别、年龄
		Intent back = shadowOf(detail).getNextStartedActivity();
		assertEquals(UserListActivity.class.getName(), back.getComponent().getClassName());
		list = Robolectric.buildActivity(UserListActivity.class, back).setup().get();
		assertEquals(1, list.userListView.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("张三", ((TextView) first.findViewById(R.id.txtUserNickName)).getText().toString());
		assertEquals("男", ((TextView) first.findViewById(R.id.txtListItemUserSex)).getText().toString());
		// The age shown is "35" again, so turning year of birth back into age uses the same
		// plus-one rule.
		assertEquals("35", ((TextView) first.findViewById(R.id.txtListItemUserAge)).getText().toString());

		// 修改：点用户行打开详细资料，原值已填好
		clickRow(list, 0);
		detail = openStarted(list);
		// The row tap opens the form with the stored values already filled in.
		assertEquals("张三", ((TextView) detail.findViewById(R.id.txtNickName)).getText().toString());
		assertEquals("35", ((TextView) detail.findViewById(R.id.txtAge)).getText().toString());
		fillForm(detail, "张老三", "36", "0");
		toasts = ShadowToast.shownToastCount();
		detail.findViewById(R.id.btnSaveUser).performClick();
		assertEquals("用户已更新", AppStart.waitForToast(toasts));
		users = storedUsers();
		assertEquals(1, users.size());
		// The same id after saving shows the edit updated the row rather than inserting a second
		// one.
		assertEquals(saved.getId(), users.get(0).getId());
		assertEquals("张老三", users.get(0).getNickName());

		// 删除：选择删除 -> 勾选 -> 删除 -> 确认，用户及其数据（如身高体重记录）一并删除
		UserSyncInfo bodyData = new UserSyncInfo();
		bodyData.setUserId(saved.getId());
		bodyData.setHeight(170f);
		bodyData.setWeight(65f);
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveUserHeightWeight(bodyData);
		assertNotNull(db.loadLatestUserHeightWeight(saved.getId()));
		db.close();
		// The list built after the edit comes from the intent the form started on saving.
		list = Robolectric.buildActivity(UserListActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.btnMultiSelect).performClick();
		// Multi-select mode reveals the delete button.
		assertEquals(View.VISIBLE, list.findViewById(R.id.btnDeleteSelect).getVisibility());
		clickRow(list, 0);
		// In multi-select mode a row tap ticks its checkbox instead of opening the form.
		assertTrue(((CheckBox) row(list, 0).findViewById(R.id.chkUserSelect)).isChecked());
		list.findViewById(R.id.btnDeleteSelect).performClick();
		// Deletion waits for a confirmation dialog.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(confirm, "删除");
		assertEquals("删除成功", AppStart.waitForToast(toasts));
		assertEquals(0, storedUsers().size());
		db = new DatabaseHelper(app);
		// The height and weight record is gone along with the user.
		assertNull(db.loadLatestUserHeightWeight(saved.getId()));
		db.close();
		assertEquals(0, list.userListView.getAdapter().getCount());
		// With the list empty, the new-user button is shown.
		assertEquals(View.VISIBLE, list.findViewById(R.id.btnNewUser).getVisibility());
	}

	@Test
	public void deleteWithoutSelectionIsRefused() throws Exception {
		UserInfo user = new UserInfo();
		user.setNickName("李四");
		user.setLoginName("李四");
		user.setYearOfBirth(1990);
		// Type 1 makes the user appear both on the list and in storedUsers.
		user.setUserType(1);
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveUserInfo(user);
		db.close();

		UserListActivity list = openUserList();
		list.findViewById(R.id.btnMultiSelect).performClick();
		int toasts = ShadowToast.shownToastCount();
		list.findViewById(R.id.btnDeleteSelect).performClick();
		// Pressing delete with no row ticked only shows a hint.
		assertEquals("请先选择用户", AppStart.waitForToast(toasts));
		// The stored user survives the refused deletion.
		assertEquals(1, storedUsers().size());
	}

	private UserDetailActivity openNewUserForm() {
		UserListActivity list = openUserList();
		list.findViewById(R.id.btnNewUser).performClick();
		return openStarted(list);
	}

	@Test
	public void formRefusesEmptyNicknameBadAgeAndUnequalPasswords() throws Exception {
		UserDetailActivity detail = openNewUserForm();

		fillForm(detail, "", "30", "1");
		int toasts = ShadowToast.shownToastCount();
		detail.findViewById(R.id.btnSaveUser).performClick();
		assertEquals("请输入昵称", AppStart.waitForToast(toasts));

		fillForm(detail, "王五", "", "1");
		toasts = ShadowToast.shownToastCount();
		detail.findViewById(R.id.btnSaveUser).performClick();
		// An empty age is rejected with the same message as an out-of-range one.
		assertEquals("请输入正确的年龄（0～119）", AppStart.waitForToast(toasts));

		// 120 is one past the allowed top of 119.
		fillForm(detail, "王五", "120", "1");
		toasts = ShadowToast.shownToastCount();
		detail.findViewById(R.id.btnSaveUser).performClick();
		assertEquals("请输入正确的年龄（0～119）", AppStart.waitForToast(toasts));

		fillForm(detail, "王五", "30", "1");
		// Ticking the password box shows the two password fields.
		detail.findViewById(R.id.chkModifyPassword).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.vw_user_password).getVisibility());
		((EditText) detail.findViewById(R.id.txtPassword)).setText("abc123");
		((EditText) detail.findViewById(R.id.txtPassword2)).setText("abc124");
		toasts = ShadowToast.shownToastCount();
		detail.findViewById(R.id.btnSaveUser).performClick();
		assertEquals("两次输入的密码不一致", AppStart.waitForToast(toasts));

		// After all four refusals the form is still open and nothing was saved.
		assertFalse(detail.isFinishing());
		assertEquals(0, storedUsers().size());
	}

	@Test
	public void passwordOfAUserIsHashedAndItsChangeAsksTheOldOne() throws Exception {
		UserDetailActivity detail = openNewUserForm();
		fillForm(detail, "赵六", "40", "1");
		detail.findViewById(R.id.chkModifyPassword).performClick();
		((EditText) detail.findViewById(R.id.txtPassword)).setText("abc123");
		((EditText) detail.findViewById(R.id.txtPassword2)).setText("abc123");
		int toasts = ShadowToast.shownToastCount();
		detail.findViewById(R.id.btnSaveUser).performClick();
		assertEquals("用户已添加", AppStart.waitForToast(toasts));
		UserInfo saved = storedUsers().get(0);
		// The stored value is a hash that matches "abc123", not the password itself.
		assertTrue(PasswordHasher.matches("abc123", saved.getLoginPassword()));
		// 加盐: 同一密码每次散列都不同
		assertNotEquals(PasswordHasher.hash("abc123"), saved.getLoginPassword());

		// 修改密码时先问原密码
		UserListActivity list = Robolectric.buildActivity(UserListActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		clickRow(list, 0);
		// Tapping the row reopens the form for the saved user.
		detail = openStarted(list);
		detail.findViewById(R.id.chkModifyPassword).performClick();
		((EditText) detail.findViewById(R.id.txtPassword)).setText("xyz789");
		((EditText) detail.findViewById(R.id.txtPassword2)).setText("xyz789");
		detail.findViewById(R.id.btnSaveUser).performClick();
		// With a password already set, saving a new one first opens a dialog asking for the old
		// one.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());

		((EditText) ask.findViewById(R.id.txtOldPassword)).setText("wrong");
		toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(ask, "确定");
		assertEquals("原密码不正确", AppStart.waitForToast(toasts));
		// A wrong old password leaves the stored hash unchanged.
		assertEquals(saved.getLoginPassword(), storedUsers().get(0).getLoginPassword());

		((EditText) ask.findViewById(R.id.txtOldPassword)).setText("abc123");
		toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(ask, "确定");
		assertEquals("用户已更新", AppStart.waitForToast(toasts));
		// The right old password saves the new one, and its hash matches "xyz789".
		assertTrue(PasswordHasher.matches("xyz789", storedUsers().get(0).getLoginPassword()));
	}
}
