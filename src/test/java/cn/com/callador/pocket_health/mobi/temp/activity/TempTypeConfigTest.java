/*
 * Drives the ambient-temperature measurement-object screen through its dialog. Two names are added
 * with the new button, one is renamed by tapping its row, and the other is deleted in multi-select
 * mode. Each step is checked against the list adapter's row count and names. Finally the database
 * is read directly to show the surviving type is filed under parent type 2 and that nothing is
 * filed under 1. The dialog helper only works after a button or row tap has opened the dialog,
 * since it reads the activity's dialogView.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * 环境温度的测量对象：新增、点选改名、多选删除（对话框 dlg_input_temp_type）
 */
@RunWith(AppTestRunner.class)
public class TempTypeConfigTest {

	private Application app;
	private EmvTempTypeConfigActivity screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The fixture is started before the activity is built, so whatever it prepares is in place
		// when the screen first loads.
		DeviceCheckFixture.start(app);
		Intent intent = new Intent(app, EmvTempTypeConfigActivity.class);
		intent.putExtras(new Bundle());
		screen = Robolectric.buildActivity(EmvTempTypeConfigActivity.class, intent).setup().get();
	}

	/**
	 * Types into the open dialog's name field and confirms; the same path serves both adding and
	 * renaming.
	 */
	private void enterName(String name) {
		((EditText) screen.dialogView.findViewById(R.id.txtTempTypeName)).setText(name);
		screen.dialogView.findViewById(R.id.btnDlgOK).performClick();
	}

	private ListAdapter rows() {
		return ((ListView) screen.findViewById(R.id.lstTempType)).getAdapter();
	}

	private static String name(ListAdapter rows, int i) {
		// Each adapter row is a map, and the name sits under the "type_name" key.
		return ((Map) rows.getItem(i)).get("type_name").toString();
	}

	@Test
	public void typesAreAddedRenamedAndDeleted() {
		screen.findViewById(R.id.btnNewTempType).performClick();
		enterName("卧室");
		screen.findViewById(R.id.btnNewTempType).performClick();
		enterName("客厅");
		assertEquals(2, rows().getCount());

		// 点一行改名
		ListView list = (ListView) screen.findViewById(R.id.lstTempType);
		// The adapter's order of the two rows is not assumed: if row 0 is "卧室" its index is 0,
		// otherwise 1.
		int bedroom = name(rows(), 0).equals("卧室") ? 0 : 1;
		shadowOf(list).performItemClick(bedroom);
		assertEquals("卧室", ((EditText) screen.dialogView.findViewById(R.id.txtTempTypeName)).getText().toString());
		enterName("主卧");
		assertEquals(2, rows().getCount());
		// The renamed row keeps its position and the count stays 2, so the edit replaced the entry
		// rather than adding one.
		assertEquals("主卧", name(rows(), bedroom));

		// 多选 → 勾选客厅 → 删除
		screen.findViewById(R.id.btnMultiSelect).performClick();
		list = (ListView) screen.findViewById(R.id.lstTempType);
		// Runs pending main-thread work so the list has child views before getChildAt is called.
		shadowOf(Looper.getMainLooper()).idle();
		// 1 - bedroom picks the other row: a bedroom index of 0 clicks row 1, and 1 clicks row 0.
		list.performItemClick(list.getChildAt(1 - bedroom), 1 - bedroom, 0);
		screen.findViewById(R.id.btnDeleteSelect).performClick();
		assertEquals(1, rows().getCount());
		assertEquals("主卧", name(rows(), 0));

		// 只属于环境温度（parent_type_id 2），表面温度下没有
		DatabaseHelper db = new DatabaseHelper(app);
		List<Map> emv = db.listTempTypeConfigs(2);
		List<Map> surf = db.listTempTypeConfigs(1);
		db.close();
		assertEquals(1, emv.size());
		assertEquals("主卧", emv.get(0).get("type_name"));
		assertEquals(0, surf.size());
	}
}
