/*
 * Walks one astigmatism session through Robolectric activities, taking each screen with
 * AppStart.next from the one before, so the steps only work in this order. A saved user is chosen,
 * the left eye answers yes to both images, and the right eye answers no then yes. The report texts
 * and the single row written to astigmatism_record are then checked.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
 * 散光测试：帮助 -> 选择用户 -> 左眼说明 -> 看图回答 -> 右眼说明 -> 看图回答 -> 报告，记录保存到本机。
 */
@RunWith(AppTestRunner.class)
public class AstigmatismJobTest {

	@Test
	public void answeredTestShowsReportAndSavesRecord() throws Exception {
		// The returned id is the key that the database query below filters on.
		long userId = AppStart.saveUser("李明");
		Activity main = AppStart.startApp();
		Intent open = new Intent(main, AstigmatismHelp1.class).putExtra("returnClassName", MainActivity.class.getName());
		// setup() drives the help screen through create, start, resume and visible before its
		// begin button is pressed.
		AstigmatismHelp1 help = Robolectric.buildActivity(AstigmatismHelp1.class, open).setup().get();
		AppStart.press(help, R.id.btnHelpBegin);

		// 本机数据：先选择做测试的用户
		AstigmatismTestStep1 left = (AstigmatismTestStep1) AppStart.chooseUser(AppStart.next(help), 0);
		AppStart.press(left, R.id.btnTestLeftEye);
		AstigmatismTest leftTest = (AstigmatismTest) AppStart.next(left);
		// 左眼两幅图都答"是"(线条一样清楚)
		AppStart.button(leftTest, R.string.btn_astigmatism_answer_yes).performClick();
		// Each eye gets two answers; after the second, AppStart.next must yield the right-eye
		// step, or the cast below fails.
		AppStart.button(leftTest, R.string.btn_astigmatism_answer_yes).performClick();

		AstigmatismTestStep3 right = (AstigmatismTestStep3) AppStart.next(leftTest);
		AppStart.press(right, R.id.btnTestRightEye);
		AstigmatismTest rightTest = (AstigmatismTest) AppStart.next(right);
		// 右眼第一幅图答"否"
		AppStart.button(rightTest, R.string.btn_astigmatism_answer_no).performClick();
		AppStart.button(rightTest, R.string.btn_astigmatism_answer_yes).performClick();

		AstigmatismReport report = (AstigmatismReport) AppStart.next(rightTest);
		String[] results = report.getResources().getStringArray(R.array.astigmatism_result);
		// The expected texts come from the astigmatism_result array: the all-yes left eye is
		// expected to show entry 1, and the right eye, with one no, entry 0.
		assertEquals(results[1], ((TextView) report.findViewById(R.id.txtAstigmatismReportLeftValue)).getText().toString());
		assertEquals(results[0], ((TextView) report.findViewById(R.id.txtAstigmatismReportRightValue)).getText().toString());
		assertTrue(((TextView) report.findViewById(R.id.txtAstigmatismLeftRemark)).getText().toString().contains("右眼"));

		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.getReadableDatabase().rawQuery(
				"select left_eye_is_ok, right_eye_is_ok, health_level from astigmatism_record where user_id=?",
				new String[] { Long.toString(userId) });
		// Exactly one row for this user is expected, with left_eye_is_ok 1, right_eye_is_ok 0 and
		// health_level 1, matching the answers given above.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertEquals(0, c.getInt(1));
		assertEquals(1, c.getInt(2));
		c.close();
		db.close();
	}
}
