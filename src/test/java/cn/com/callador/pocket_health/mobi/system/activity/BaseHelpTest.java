/*
 * Checks the blood-pressure help pages reached from the main menu. They are three pages in a
 * ScrollLayout, and a ProgDottedBarView with three dots follows the current page as the begin
 * button turns one page per press. On the last page, with the don't-show-again box ticked, the
 * same button starts BPSelectUserActivity. Opening help a second time from the same MainActivity
 * must then forward straight to that activity and finish the help activity, so the choice has to
 * survive between the two launches.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import cn.com.callador.pocket_health.mobi.bp.activity.BPHelpActivity;
import cn.com.callador.pocket_health.mobi.bp.activity.BPSelectUserActivity;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * 使用帮助页（BaseHelpActivity）：分页说明和页码圆点，"下次不再显示"后直接进入下一步。
 */
@RunWith(AppTestRunner.class)
public class BaseHelpTest extends ServerTest {

	/** 在主菜单点"血压"，返回打开的帮助页。 */
	private static BPHelpActivity openBpHelp(MainActivity main) {
		GridView grid = main.gridViews[0];
		// A cell view for position 3 is built with a null convertView and clicked with position
		// and id both 3. The resulting intent can only be read from MainActivity's shadow, which
		// the next line does.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(BPHelpActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(BPHelpActivity.class, next).setup().get();
	}

	@Test
	public void helpPagesWithDotsAndDontShowAgain() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		BPHelpActivity help = openBpHelp(main);
		ProgDottedBarView dots = (ProgDottedBarView) help.findViewById(R.id.vwDottedBar);
		ScrollLayout pages = (ScrollLayout) help.findViewById(R.id.vw_scroll_pages);
		assertEquals(3, pages.getChildCount());
		assertEquals(3, dots.getCount());
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(0, dots.getSelectedIndex());

		// "下一步"翻到最后一页，圆点跟着变
		AppStart.press(help, R.id.btnHelpBegin);
		// Two presses from page 0 land on page 2, the last of the three.
		AppStart.press(help, R.id.btnHelpBegin);
		assertEquals(2, pages.getCurrentPage());
		assertEquals(2, dots.getSelectedIndex());
		// Before the checkbox step the button only turns pages, so nothing has been launched yet.
		assertNull(Shadows.shadowOf(help).getNextStartedActivity());

		// 勾选"下次不再显示"，开始
		((CheckBox) help.findViewById(R.id.chkHideCheckHelp)).setChecked(true);
		AppStart.press(help, R.id.btnHelpBegin);
		Intent next = Shadows.shadowOf(help).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(BPSelectUserActivity.class.getName(), next.getComponent().getClassName());

		// 再从主菜单进入：帮助页不再显示，直接进入选择用户
		BPHelpActivity again = openBpHelp(main);
		next = Shadows.shadowOf(again).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(BPSelectUserActivity.class.getName(), next.getComponent().getClassName());
		// The help activity forwards and finishes during setup, so it is already finishing when
		// the test reads it.
		assertTrue(again.isFinishing());
	}
}
