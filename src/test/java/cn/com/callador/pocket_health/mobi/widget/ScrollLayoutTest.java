/*
 * Tests ScrollLayout, a paging container, with three blank children laid out at 480 by 800, so
 * each page is one 480-pixel width. Touch events go straight to onTouchEvent and a page listener
 * records every index it is told. The tests check the current page, the scroll offset and which
 * changes were announced, for swipes and for scrollToPage.
 */
package cn.com.callador.pocket_health.mobi.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * 翻页布局：滑动和跳页时页码的变化，以及翻页监听器收到的页码
 */
@RunWith(AppTestRunner.class)
public class ScrollLayoutTest {

	private ScrollLayout layout;
	private final List<Integer> pages = new ArrayList<Integer>();

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		layout = new ScrollLayout(context);
		for (int i = 0; i < 3; i++) {
			layout.addView(new View(context));
		}
		layout.setPageListener(new ProgressChangeListener() {
			@Override
			public void onProgressChanged(int index) {
				pages.add(index);
			}
		});
		layout.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
	}

	/**
	 * Sends DOWN at fromX, five MOVE events spaced evenly in x and time, and UP at toX after
	 * millis ms, all at y 400; millis sets the speed, e.g. 100 px in 50 ms is fast while 300 px in
	 * 3000 ms is slow.
	 */
	private void drag(float fromX, float toX, long millis) {
		long t = 1000;
		layout.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		int steps = 5;
		for (int i = 1; i <= steps; i++) {
			float x = fromX + (toX - fromX) * i / steps;
			layout.onTouchEvent(MotionEvent.obtain(t, t + millis * i / steps, MotionEvent.ACTION_MOVE, x, 400, 0));
		}
		layout.onTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	@Test
	public void swipesTurnPagesAndTellTheListener() {
		// 快速左滑一小段：翻到下一页
		drag(400, 300, 50);
		assertEquals(1, layout.getCurrentPage());

		// 慢慢右拖超过半页：停在最近的第0页
		drag(100, 400, 3000);
		assertEquals(0, layout.getCurrentPage());

		// 在首页再右滑：不越过首页，页码不变，不通知
		drag(100, 400, 50);
		assertEquals(0, layout.getCurrentPage());
		assertEquals(0, layout.getScrollX());
		// Only the two real page changes reach the listener; the drag at the first page reports
		// nothing.
		assertEquals("[1, 0]", pages.toString());
	}

	@Test
	public void scrollToPageStaysWithinThePages() {
		// 7 lies past the last of three pages and ends on page 2.
		layout.scrollToPage(7);
		assertEquals(2, layout.getCurrentPage());
		layout.scrollToPage(2);
		layout.scrollToPage(-1);
		assertEquals(0, layout.getCurrentPage());
		// Scrolling to 2 while already there adds nothing, and -1 ends on page 0, so the listener
		// hears 2 and then 0.
		assertEquals("[2, 0]", pages.toString());
	}
}
