/*
 * Marks the view with the "amin" tag while a fade-out runs and decides its final visibility when
 * the fade-out ends.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {
    HideAnimationListener(FadeViewController fadeViewController) {
        this.fadeViewController = fadeViewController;
    }

    public final void onAnimationEnd(Animation animation) {
        fadeViewController.view.setTag(null);
        // The view is removed only if no countdown exists or it has run out. A countdown reset
        // during the fade keeps the view shown.
        if ((fadeViewController.countdownThread == null)
                || (fadeViewController.countdownThread.getCountdown() <= 0)) {
            fadeViewController.view.setVisibility(View.GONE);
        }
        else {
            fadeViewController.view.setVisibility(View.VISIBLE);
        }
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
        fadeViewController.view.setTag("amin");
    }

	final FadeViewController fadeViewController;
}
