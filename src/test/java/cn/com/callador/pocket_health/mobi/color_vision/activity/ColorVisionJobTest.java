/*
 * Robolectric test of the full color vision check. It opens the help screen, begins the check, and
 * picks the first local user. It answers all 14 plates, choosing the red-green weakness option on
 * the first plate that offers it and the normal option on every other plate. It then expects the
 * report to say abnormal and the color_vision_record table to hold one row for the user with
 * result 1 and that remark.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * 色觉检查：14幅检查图逐一作答，其中一幅选"红绿色弱"，报告显示异常，记录保存到本机。
 */
@RunWith(AppTestRunner.class)
public class ColorVisionJobTest {

	@Test
	public void answeredPlatesShowReportAndSaveRecord() throws Exception {
		long userId = AppStart.saveUser("李明");
		Activity main = AppStart.startApp();
		Intent open = new Intent(main, ColorVisionHelpActivity.class).putExtra("returnClassName", MainActivity.class.getName());
		ColorVisionHelpActivity help = Robolectric.buildActivity(ColorVisionHelpActivity.class, open).setup().get();
		AppStart.press(help, R.id.btnHelpBegin);
		// 本机数据：先选择做检查的用户
		final ColorVisionTestActivity test = (ColorVisionTestActivity) AppStart.chooseUser(AppStart.next(help), 0);

		String normal = test.getString(R.string.color_vision_normal_remark);
		// Once set, later plates skip the lookup, so exactly one plate is answered with the
		// weakness option.
		boolean weak = false;
		for (int plate = 0; plate < 14; plate++) {
			// 第一幅有"红绿色弱"选项的图选它，其余选正常
			View option = weak ? null : option(test, "红绿色弱");
			// weak becomes true only when the option was found on this plate; otherwise the normal
			// option is pressed.
			weak |= option != null;
			if (option == null) {
				option = option(test, normal);
			}
			AppStart.press(option);
			// A final copy of the loop index for the lambda. The wait ends when currentIndex moves
			// past the plate just answered.
			final int answered = plate;
			assertTrue(AppStart.waitUntil(() -> test.currentIndex > answered));
		}

		ColorVisionReportActivity report = (ColorVisionReportActivity) AppStart.next(test);
		assertEquals("异常", ((TextView) report.findViewById(R.id.txtColorVisionValue)).getText().toString());
		assertTrue(((TextView) report.findViewById(R.id.txtColorVisionRemark)).getText().toString().contains("红绿色弱"));

		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.getReadableDatabase().rawQuery("select result, remark from color_vision_record where user_id=?",
				new String[] { Long.toString(userId) });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Result 1 is stored for the abnormal outcome shown on the report.
		assertEquals(1, c.getInt(0));
		assertEquals("红绿色弱", c.getString(1));
		c.close();
		db.close();
	}

	/** 当前检查图下说明为 remark 的选项。 */
	private static View option(ColorVisionTestActivity test, String remark) {
		LinearLayout page = (LinearLayout) ((android.widget.ViewFlipper) test.findViewById(R.id.viewFlipper)).getCurrentView();
		LinearLayout options = (LinearLayout) page.findViewById(R.id.vwColorVisionOptions);
		for (int i = 0; i < options.getChildCount(); i++) {
			View item = ((LinearLayout) options.getChildAt(i)).getChildAt(0);
			if (remark.equals(item.getTag())) {
				return item;
			}
		}
		return null;
	}
}
