/*
 * Fills in the first-time blood-pressure setting for a saved user. It checks both what
 * BPSettingActivity passes to the next screen and what it writes to the database. The bpCheckClass
 * extra names the activity to start after saving. The test waits for the loading view to hide
 * before reading or editing the form, and for the next activity to start before inspecting the
 * intent. It then reloads the setting and body data through DatabaseHelper.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import static cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * 血压设置：第一次测量前填写病史、服药时间、身高体重，保存后进入血压测量
 */
@RunWith(AppTestRunner.class)
public class BPSettingActivityTest {

	private Application app;
	private int userId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DeviceCheckFixture.start(app);
		UserInfo user = DeviceCheckFixture.saveUser(app, "李强", 1960, 1);
		userId = user.getId();
		// The report is started for this user before any BP screen opens, as in the other BP
		// tests.
		DeviceCheckFixture.startReport(user);
	}

	@Test
	public void savesHistoryMedicineTimeAndBodyThenOpensMeasurement() throws Exception {
		Intent intent = new Intent(app, BPSettingActivity.class);
		Bundle extras = new Bundle();
		extras.putString("bpCheckClass", BPTrendActivity.class.getName());
		intent.putExtras(extras);
		final BPSettingActivity setting = Robolectric.buildActivity(BPSettingActivity.class, intent).setup().get();
		// The form is read only after the loading view is no longer visible.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return setting.findViewById(R.id.vw_loading).getVisibility() != View.VISIBLE;
			}
		}, 5000);
		// 年龄按出生年份算，当年算 1 岁
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1960 + 1),
				((TextView) setting.findViewById(R.id.txtAge)).getText().toString());

		LinearLayout history = (LinearLayout) setting.findViewById(R.id.vw_medical_history);
		// Indexes follow the children of vw_medical_history; child 0 is the no-history box, which
		// is unticked once another is ticked.
		CheckBox hypertension = (CheckBox) history.getChildAt(1);
		CheckBox medicine = (CheckBox) history.getChildAt(5);
		hypertension.performClick();
		medicine.performClick();
		// 勾了“正在服用降压药”才显示服药时间，“无病史”被取消
		assertEquals(View.VISIBLE, setting.findViewById(R.id.vw_take_midicine_time).getVisibility());
		assertEquals(false, ((CheckBox) history.getChildAt(0)).isChecked());
		((TextView) setting.findViewById(R.id.txtTakeMedicineTime)).setText("7:30");
		((TextView) setting.findViewById(R.id.txtUserHeight)).setText("172");
		((TextView) setting.findViewById(R.id.txtUserWeight)).setText("68.5");

		setting.findViewById(R.id.btnOK).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(setting).peekNextStartedActivity() != null;
			}
		}, 5000);

		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(BPTrendActivity.class.getName(), next.getComponent().getClassName());
		// The two ticked boxes give the bit set 1 | 16 = 17, sent as the medicalHistory extra and
		// stored unchanged in the setting.
		assertEquals(1 | 16, next.getIntExtra("medicalHistory", 0));
		DatabaseHelper db = new DatabaseHelper(app);
		TimeSpan saved = db.loadBpSetting(userId);
		UserSyncInfo body = db.loadLatestUserHeightWeight(userId);
		db.close();
		assertEquals(17, saved.getMedicalHistory());
		// The text 7:30 is stored as 7*60+30 = 450.
		assertEquals(7 * 60 + 30, saved.getTakeMedicineTime());
		// Height and weight are read back from the user's latest height/weight entry, not from the
		// BP setting.
		assertEquals(172f, body.getHeight(), 0.01f);
		assertEquals(68.5f, body.getWeight(), 0.01f);
	}
}
