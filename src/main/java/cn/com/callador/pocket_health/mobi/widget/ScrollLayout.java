/*
 * Horizontal pager. onMeasure forces each child to the full layout width and onLayout places the
 * children side by side, so page n starts at n times the width. Dragging moves the scroll offset
 * directly. On release, scrollToPage snaps to a page with a Scroller animation, and computeScroll
 * advances that animation frame by frame. currentPage is the shared state; it changes only in
 * scrollToPage, together with the listener call.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 可左右翻页的布局：每个子视图占满一页，横向滑动或调用scrollToPage翻页，
 * 页码改变时通知ProgressChangeListener。
 */
public class ScrollLayout extends ViewGroup {
	// 快速滑动翻页的速度(像素/秒)
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private int currentPage = 0;
	private float lastMotionX;
	private boolean dragging = false;
	private ProgressChangeListener pageListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		// Keeps the same page in view after a size change by aligning the offset to the new width.
		scrollTo(currentPage * width, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no space, so the children after them move one page to the left.
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	public final int getCurrentPage() {
		return currentPage;
	}

	/**
	 * 滚动到指定页(超出范围时取首页或末页)，页码改变时通知监听器。
	 */
	public final void scrollToPage(int page) {
		// Clamped first: with 3 children, page 5 becomes 2 and page -1 becomes 0.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int delta = page * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is 2 ms per pixel, so a 480 px move takes 960 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		if (page != currentPage) {
			currentPage = page;
			if (pageListener != null) {
				pageListener.onProgressChanged(page);
			}
		}
	}

	public final void setPageListener(ProgressChangeListener listener) {
		this.pageListener = listener;
	}

	public final ProgressChangeListener getPageListener() {
		return pageListener;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Asks for another frame until the Scroller reports that it has finished.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = ev.getX();
			// A touch during a running animation is taken over at once; otherwise the move must go
			// past the touch slop.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which scrolls towards later pages.
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			// 不超出首页和末页
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// Velocity is in px per second: a rightward fling faster than 600 goes back a page and
			// a leftward one goes forward. Anything slower snaps to the nearest page: with width
			// 480, scrollX 700 gives (700+240)/480 = page 1.
			if (velocityX > SNAP_VELOCITY && currentPage > 0) {
				scrollToPage(currentPage - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentPage < getChildCount() - 1) {
				scrollToPage(currentPage + 1);
			} else if (getWidth() > 0) {
				// 停在离当前位置最近的一页
				scrollToPage((getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		default:
			break;
		}
		// Always true, so the layout keeps receiving the rest of the gesture.
		return true;
	}
}
