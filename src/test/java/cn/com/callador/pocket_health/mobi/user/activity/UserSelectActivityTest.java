/*
 * Drives the ECG check's user-selection screen under Robolectric, with users written straight into
 * the database before the screen opens. Each test starts the app, clears the shared
 * CheckDataHolder report and rules, and walks from the help activity to ECGSelectUserActivity. It
 * then checks what the screen hands on: the picked user in the report and in the "user_id" extra,
 * a fixed anonymous user, or a user created through UserDetailActivity that is listed once its
 * result comes back.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.activity.ECGHelpActivity;
import cn.com.callador.pocket_health.mobi.ecg.activity.ECGSelectUserActivity;
import cn.com.callador.pocket_health.mobi.ecg.activity.ECGTestActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * 选择体检对象（十个检测模块共用的选择界面，这里用心电检测的）：选中的用户带到下一界面，匿名体检，没有用户时新建
 */
@RunWith(AppTestRunner.class)
public class UserSelectActivityTest {

	/**
	 * app is the context DatabaseHelper opens the database with; main is the launched activity
	 * that serves as the source of the help screen's Intent.
	 */
	private Application app;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		main = AppStart.startApp();
		// CheckDataHolder is a singleton that outlives each test, so report and rules are cleared
		// here; a filled report or rule set afterwards can then only come from this run's
		// selection.
		CheckDataHolder.getInstance().setReport(null);
		CheckDataHolder.getInstance().setRules(null);
	}

	private UserInfo addUser(String nickName, int age, int sex) {
		UserInfo user = new UserInfo();
		user.setNickName(nickName);
		user.setLoginName(nickName);
		// The birth year is the current year minus the age plus one, so age 8 in year Y stores
		// Y-7; the row asserting "8" shows the screen counts age as Y minus birth year plus one.
		user.setYearOfBirth(Calendar.getInstance().get(Calendar.YEAR) - age + 1);
		user.setSex(sex);
		user.setUserType(1);
		user.setLoginPassword("");
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveUserInfo(user);
		db.close();
		return user;
	}

	/** 主菜单“心电检测”打开帮助页，翻完帮助进入选择用户界面 */
	private ECGSelectUserActivity openSelect() throws Exception {
		Intent intent = new Intent(main, ECGHelpActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		ECGHelpActivity help = Robolectric.buildActivity(ECGHelpActivity.class, intent).setup().get();
		// 帮助有三页，“开始”先逐页翻，最后一页再点才进入选择用户
		for (int i = 0; i < 3 && shadowOf(help).peekNextStartedActivity() == null; i++) {
			AppStart.press(help, R.id.btnHelpBegin);
		}
		ECGSelectUserActivity select = (ECGSelectUserActivity) AppStart.next(help);
		// Idling the main looper runs work the select screen posted on start, so the list and any
		// dialog are in place before a test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return select;
	}

	private static View row(ListView list, int position) {
		// populateItems makes the unattached ListView create its child rows from the adapter, so
		// getChildAt has views to return.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	@Test
	public void chosenUserReachesTheTestScreen() throws Exception {
		addUser("张三", 35, 0);
		UserInfo li = addUser("李四", 8, 1);

		ECGSelectUserActivity select = openSelect();
		ListView list = (ListView) select.findViewById(R.id.lstUser);
		// Two users were saved, so there are two rows; row 1 holding the second saved user shows
		// the list keeps the order of saving.
		assertEquals(2, list.getAdapter().getCount());
		View second = row(list, 1);
		assertEquals("李四", ((TextView) second.findViewById(R.id.txtListItemUserNickName)).getText().toString());
		// Sex 1 is shown as "女".
		assertEquals("女", ((TextView) second.findViewById(R.id.txtListItemUserSex)).getText().toString());
		assertEquals("8", ((TextView) second.findViewById(R.id.txtListItemUserAge)).getText().toString());

		// The click starts ECGTestActivity, passes the user's id as "user_id" and stores the same
		// user in the shared report.
		list.performItemClick(second, 1, list.getAdapter().getItemId(1));
		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(ECGTestActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(li.getId(), next.getIntExtra("user_id", 0));
		UserInfo chosen = CheckDataHolder.getInstance().getReport().getUser();
		assertEquals(li.getId(), chosen.getId());
		assertEquals("李四", chosen.getNickName());
		// 检测界面要用的标准库（检测规则）已读入
		assertFalse(CheckDataHolder.getInstance().getRules().isEmpty());

		// 已进入下一界面后再点，不会再打开一次
		list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
		// getNextStartedActivity already took the first Intent off the queue, so null here means
		// the second click started nothing.
		assertNull(shadowOf(select).getNextStartedActivity());
	}

	@Test
	public void anonymousTestUsesAge25AndSex0() throws Exception {
		addUser("张三", 35, 0);
		ECGSelectUserActivity select = openSelect();
		// The anonymous button is shown even when users exist.
		assertEquals(View.VISIBLE, select.findViewById(R.id.btnAnonymous).getVisibility());
		select.findViewById(R.id.btnAnonymous).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(ECGTestActivity.class.getName(), next.getComponent().getClassName());
		UserInfo anonymous = CheckDataHolder.getInstance().getReport().getUser();
		// The anonymous user has id -1, which is also what the "user_id" extra carries.
		assertEquals(-1, anonymous.getId());
		assertEquals("匿名", anonymous.getNickName());
		assertEquals(0, anonymous.getSex());
		// Y-24 is age 25 under the same plus-one rule addUser uses.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 24, anonymous.getYearOfBirth());
		assertEquals(-1, next.getIntExtra("user_id", 0));
	}

	@Test
	public void withoutUsersANewOneIsCreatedAndListed() throws Exception {
		// No user was saved, so the list is empty and the screen asks whether to create one.
		ECGSelectUserActivity select = openSelect();
		assertEquals(0, ((ListView) select.findViewById(R.id.lstUser)).getAdapter().getCount());
		// 提示新建用户，确定后打开新建用户界面
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		AppStart.clickButton(ask, "确定");
		shadowOf(Looper.getMainLooper()).idle();

		Intent newUser = shadowOf(select).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), newUser.getComponent().getClassName());
		// A "userId" of -1 opens the detail screen for a new user rather than an existing one.
		assertEquals(-1, newUser.getIntExtra("userId", 0));
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, newUser).setup().get();
		((EditText) detail.findViewById(R.id.txtNickName)).setText("王五");
		((EditText) detail.findViewById(R.id.txtAge)).setText("60");
		((ExtSpinner) detail.findViewById(R.id.selSex)).selectValue("0");
		detail.findViewById(R.id.btnSaveUser).performClick();
		// Saving finishes the detail activity with RESULT_OK.
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		// Robolectric does not carry a result from one activity to another by itself, so the
		// detail activity's result Intent is handed to the select screen here; the list then holds
		// the new user.
		shadowOf(select).receiveResult(newUser, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		ListView list = (ListView) select.findViewById(R.id.lstUser);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("王五", ((TextView) row(list, 0).findViewById(R.id.txtListItemUserNickName)).getText().toString());
	}
}
