/*
 * Drives the intelligence quiz end to end under Robolectric. A saved user starts the app, the help
 * screen's begin button leads to user choice and then the six-item test. Each item is answered by
 * clicking the option whose tag matches a number, then the report screen and the
 * intelligence_record table are checked. The test reads the test activity's items, flyingLayer,
 * flipper and currentIndex fields directly, so those must stay reachable from this package.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceItem;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * 脑力测试：6道题答对5道，报告得分83.3、评价"正常"，记录保存到本机。
 */
@RunWith(AppTestRunner.class)
public class IntelligenceJobTest {

	@Test
	public void answeredItemsShowScoreAndSaveRecord() throws Exception {
		long userId = AppStart.saveUser("李明");
		Activity main = AppStart.startApp();
		Intent open = new Intent(main, IntelligenceHelpActivity.class).putExtra("returnClassName", MainActivity.class.getName());
		IntelligenceHelpActivity help = Robolectric.buildActivity(IntelligenceHelpActivity.class, open).setup().get();
		AppStart.press(help, R.id.btnHelpBegin);
		// 本机数据：先选择做测试的用户
		final IntelligenceTestActivity test = (IntelligenceTestActivity) AppStart.chooseUser(AppStart.next(help), 0);

		int count = test.items.size();
		assertEquals(6, count);
		for (int i = 0; i < count; i++) {
			int key = ((IntelligenceItem) test.items.get(i)).getRefKey();
			// 第1题答错，其余答对
			int answer = i == 0 ? (key % 6) + 1 : key;
			option(test, answer).performClick();
			// 选项飞到题图上的动画结束后才进入下一题
			Animation flying = ((ViewGroup) test.flyingLayer).getChildAt(0).getAnimation();
			long now = SystemClock.uptimeMillis();
			flying.getTransformation(now, new Transformation());
			flying.getTransformation(now + 1000, new Transformation());
			if (i < count - 1) {
				final int answered = i;
				assertTrue(AppStart.waitUntil(() -> test.currentIndex > answered));
			}
		}

		IntelligenceReportActivity report = (IntelligenceReportActivity) AppStart.next(test);
		assertEquals("83.3", ((TextView) report.findViewById(R.id.txtIntelligenceValue)).getText().toString());
		assertEquals(report.getString(R.string.intelligence_result_80),
				((TextView) report.findViewById(R.id.txtIntelligenceRemark)).getText().toString());

		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.getReadableDatabase().rawQuery("select score, answers from intelligence_record where user_id=?",
				new String[] { Long.toString(userId) });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The score is stored as a float, so 83.3 is compared with a 0.1 tolerance; answers hold
		// one comma-separated entry per item.
		assertEquals(83.3f, c.getFloat(0), 0.1f);
		assertEquals(6, c.getString(1).split(",").length);
		c.close();
		db.close();
	}

	/** 当前题目下编号为 number(从1起) 的选项。 */
	private static View option(IntelligenceTestActivity test, int number) {
		View page = test.flipper.getCurrentView();
		for (int id : new int[] { R.id.vw_intelligence_options1, R.id.vw_intelligence_options2 }) {
			LinearLayout row = (LinearLayout) page.findViewById(id);
			for (int i = 0; i < row.getChildCount(); i++) {
				// Tags are compared as Integer objects, so a tag of another type never matches; if
				// neither row holds the number, an AssertionError ends the test.
				if (Integer.valueOf(number).equals(row.getChildAt(i).getTag())) {
					return row.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no option " + number);
	}
}
