/*
 * Serves a GestureDetector, and returning true consumes the fling.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 统计页的滚动视图截获了触摸，横向快速滑动由此翻到前一页或后一页。
 */
final class ChartFlingListener extends GestureDetector.SimpleOnGestureListener {
	ChartFlingListener(SportsGuideChartStep1 activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 只处理横向为主的滑动；向左滑看下一页
		if (Math.abs(velocityX) <= Math.abs(velocityY)) {
			// Flings that are mostly vertical are not consumed, and equal speeds count as
			// vertical.
			return false;
		}
		int page = activity.pageScrollLayout.getCurrentPage();
		// A negative velocityX advances one page. The target page is passed on as computed.
		activity.pageScrollLayout.scrollToPage(velocityX < 0 ? page + 1 : page - 1);
		return true;
	}

	final SportsGuideChartStep1 activity;
}
