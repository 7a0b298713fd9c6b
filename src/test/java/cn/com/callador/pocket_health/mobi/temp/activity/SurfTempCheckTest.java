/*
 * Runs the surface-temperature flow from start to finish with a simulated HealthDevice: addType
 * creates a measuring object through the dialog of SurfTempTypeConfigActivity, then the test
 * measures, picks that object in the spinner, saves, and checks both the on-screen record list and
 * the database. addType runs first, so the object exists before the check screen is built and
 * shows up at spinner index 1. The reading shown must lie strictly between the ambient 25 and body
 * 37 given to the device.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 物体表面温度：新增测量对象 → 测量 → 按对象保存，记录列在该对象下（读数来自设备替身）
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class SurfTempCheckTest extends DeviceCheckFixture {

	public SurfTempCheckTest() {
		// 不选检测人
		super();
	}

	private SurfTempHelpActivity openHelp() {
		Intent intent = new Intent(app, SurfTempHelpActivity.class);
		intent.putExtras(new Bundle());
		return Robolectric.buildActivity(SurfTempHelpActivity.class, intent).setup().get();
	}

	/** 帮助页的“测量对象”按钮 → 新增一个对象 */
	private void addType(String name) {
		SurfTempHelpActivity help = openHelp();
		// AppStart.press clicks the button, and the config screen's launch intent is then taken
		// from the help activity's shadow.
		AppStart.press(help, R.id.btnTempType);
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(SurfTempTypeConfigActivity.class.getName(), next.getComponent().getClassName());
		SurfTempTypeConfigActivity conf = Robolectric.buildActivity(SurfTempTypeConfigActivity.class, next).setup().get();
		conf.findViewById(R.id.btnNewTempType).performClick();
		((EditText) conf.dialogView.findViewById(R.id.txtTempTypeName)).setText(name);
		// The name is typed into the dialog's field before OK is pressed, so the saved type
		// carries it.
		conf.dialogView.findViewById(R.id.btnDlgOK).performClick();
		ListView types = (ListView) conf.findViewById(R.id.lstTempType);
		// The new object must be the first row of the type list, read through its "type_name" key.
		assertEquals(name, ((Map) types.getAdapter().getItem(0)).get("type_name"));
	}

	@Test
	public void surfaceTemperatureIsSavedAndListedUnderItsType() throws Exception {
		addType("奶瓶");
		device = HealthDevice.install().bodyTemperature(37f).ambient(25f);

		// 帮助页 → 开始测量
		SurfTempHelpActivity help = openHelp();
		// Opening the help screen may already start the check activity; only if it did not does
		// the test click btnBeginCheck, and either way an intent for SurfTempCheckActivity is
		// expected.
		Intent next = shadowOf(help).getNextStartedActivity();
		if (next == null) {
			help.findViewById(R.id.btnBeginCheck).performClick();
			next = shadowOf(help).getNextStartedActivity();
		}
		assertEquals(SurfTempCheckActivity.class.getName(), next.getComponent().getClassName());
		final SurfTempCheckActivity check = Robolectric.buildActivity(SurfTempCheckActivity.class, next).setup().get();

		// 读数出现后“保存”可用
		final View btnSave = check.findViewById(R.id.btnTempSave);
		// The save button turns visible only once a reading is shown; the wait is capped at 60000
		// ms.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return btnSave.getVisibility() == View.VISIBLE;
			}
		}, 60000);
		String shown = ((TextView) check.findViewById(R.id.txtSurfTemp)).getText().toString();
		// The shown text must parse as a float, or parseFloat throws.
		float reading = Float.parseFloat(shown);
		// 表面温度介于体温和室温之间
		assertTrue(shown, reading > 25f && reading < 37f);

		ExtSpinner types = (ExtSpinner) check.findViewById(R.id.selTempType);
		// Index 0 holds another entry, so the object added above sits at index 1.
		assertEquals("奶瓶", types.getEntries()[1]);
		types.setSelection(1);
		// Idling lets the selection and the save work posted to the main looper run before the
		// next step.
		shadowOf(Looper.getMainLooper()).idle();
		btnSave.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ListView records = (ListView) check.findViewById(R.id.lstTempRecord);
		assertEquals(1, records.getAdapter().getCount());
		Map row = (Map) records.getAdapter().getItem(0);
		assertEquals("奶瓶", row.get("object_name"));
		// temp_remark is the shown text followed by the unit string, for example "30.5" plus
		// temp_unit.
		assertEquals(shown + check.getString(R.string.temp_unit), row.get("temp_remark"));

		// 存入数据库，归在该对象（parent_type_id 1 = 表面温度）下
		DatabaseHelper db = new DatabaseHelper(app);
		// The selected value is the object's id as a string, so it is parsed; 1 is the parent
		// type, as the comment above says.
		List<Map> saved = db.listTempRecords(1, Integer.parseInt(types.getSelectedValue()));
		db.close();
		assertEquals(1, saved.size());
		// Stored as a Float; compared with the displayed, rounded value to within 0.05.
		assertEquals(reading, (Float) saved.get(0).get("temperature"), 0.05f);
	}
}
