/*
 * Turns horizontal flings on a ViewFlipper into page changes and tracks the shown child index
 * itself. The constructor installs this object as the flipper's touch listener. onTouch feeds
 * events to a GestureDetector, whose onFling calls showNext or showPrevious depending on swipe
 * direction. Each flip sets sliding animations first, then flips and updates currentIndex.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * ViewFlipper 的滑动手势翻页监听
 */

public final class FlipperGestureListener implements GestureDetector.OnGestureListener, View.OnTouchListener { 
    private ViewFlipper flipper;
    private GestureDetector detector;
    private boolean wrapAround = false;
    /**
     * Cleared by disableTouch; once it is false, onTouch stops feeding the detector and flings no
     * longer turn pages.
     */
    private boolean touchEnabled = true;

    private OnFlipListener listener;

    /**
     * Kept in step with the displayed child only by the show methods here, so flipping the
     * ViewFlipper directly leaves it stale.
     */
    private int currentIndex;
    /**
     * Minimum horizontal travel in pixels, and minimum horizontal speed in pixels per second, for
     * a fling to count as a page turn.
     */
    private static final int SWIPE_MIN_DISTANCE = 40;
    private static final int SWIPE_THRESHOLD_VELOCITY = 75;

    public FlipperGestureListener(ViewFlipper viewFlipper) {
        flipper = viewFlipper;
        detector = new GestureDetector(this);
        flipper.setOnTouchListener(this);
        // onTouch returns false, so the flipper itself must accept the down event; making it
        // long-clickable lets it do so and keep receiving the rest of the gesture.
        flipper.setLongClickable(true);
        currentIndex = 0;
    }

    /**
     * Return the current index of the flipper.
     */
    public final int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * 从右侧滑入的动画
     */

    private static Animation createInAnimation() {
        // Starts one parent width to the right and slides in over 300 ms, accelerating;
        // createOutAnimation moves the old child one width to the left.
        Animation rightIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        rightIn.setDuration(300);
        rightIn.setInterpolator(new AccelerateInterpolator());
        return rightIn;
    }

    private static Animation createOutAnimation() {
        Animation leftOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        leftOut.setDuration(300);
        leftOut.setInterpolator(new AccelerateInterpolator());
        return leftOut;
    }

    public final void disableTouch() {
        touchEnabled = false;
    }

    /**
     * 向左滑动，翻到下一页
     */
    public final void showNext() {
        flipper.setInAnimation(createInAnimation());
        flipper.setOutAnimation(createOutAnimation());

        // Stops at the last child unless wrapAround is set; when wrapping, the modulo brings the
        // index back to 0, e.g. index 2 of 3 children becomes 0.
        if (currentIndex < flipper.getChildCount() - 1 || wrapAround) {
            flipper.showNext();
            currentIndex = (currentIndex + 1) % flipper.getChildCount();
        }
    }

    /**
     * 向右滑动，翻到上一页
     */
    public final void showPrevious() {
        // custom animations
        ViewFlipper f = flipper;
        Animation leftIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        leftIn.setDuration(300);
        leftIn.setInterpolator(new AccelerateInterpolator());
        f.setInAnimation(leftIn);
        ViewFlipper f1 = flipper;
        Animation rightOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        rightOut.setDuration(300);
        rightOut.setInterpolator(new AccelerateInterpolator());
        f1.setOutAnimation(rightOut);
        if (currentIndex > 0 || wrapAround) {
            flipper.showPrevious();
            // Java's % keeps the sign, so index 0 gives -1 and the correction adds the child
            // count; with 3 children the result is 2.
            currentIndex = (currentIndex - 1) % flipper.getChildCount();
            if (currentIndex < 0) currentIndex += flipper.getChildCount();
        }
    }

    public final void forceNext() {
        flipper.setInAnimation(createInAnimation());
        flipper.setOutAnimation(createOutAnimation());

        flipper.showNext();
        // Has no bound check, so from the last child it wraps to index 0 even when wrapAround is
        // false.
        currentIndex = (currentIndex + 1) % flipper.getChildCount();
    }

    /**
     * 长按无动作
     */
    @Override
    public final void onLongPress(final MotionEvent e) {
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        boolean record = false;
        // Moves of 5 pixels or less on both axes return false. Otherwise a page turns only if
        // horizontal travel exceeds 40 pixels, is larger than vertical travel, and |velocityX|
        // exceeds 75; e.g. x from 300 to 200, y change 10 and velocityX -500 call showNext.
        if (Math.abs(e1.getY() - e2.getY()) > 5 || Math.abs(e1.getX() - e2.getX()) > 5) {
            record = true;
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(e1.getY() - e2.getY()) < Math.abs(e1.getX() - e2.getX()) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                showNext();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(e1.getY() - e2.getY()) < Math.abs(e1.getX() - e2.getX()) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                showPrevious();
            }
        }
        return record;
    }

    /**
     * 对滚动手势无动作
     */
    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        return false;
    }

    /**
     * 按下未移动时无动作
     */
    @Override
    public final void onShowPress(final MotionEvent e) {
    }

    /**
     * 对释放手势无动作
     */
    @Override
    public final boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    /**
     * Declare the touch action for the flipper
     */
    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        if (touchEnabled) {
            detector.onTouchEvent(event);
        }
        // Always returns false, so the flipper still processes the event after the detector has
        // seen it.
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }
}
