/*
 * Marks the view with the "amin" tag while a fade-in runs and, when it ends, starts or restarts
 * its FadeViewController's five-second countdown.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.view.animation.Animation;

final class ShowAnimationListener implements Animation.AnimationListener {
    ShowAnimationListener(FadeViewController fadeViewController) {
        this.fadeViewController = fadeViewController;
    }

    public final void onAnimationEnd(Animation animation) {
        fadeViewController.view.setTag(null);
        // The first fade-in creates the single CountdownThread and sets running before start,
        // since otherwise the loop exits at once. Later fade-ins only reset it to 20.
        if (fadeViewController.countdownThread == null) {
            fadeViewController.countdownThread = new CountdownThread(fadeViewController, (byte) 0);
            fadeViewController.countdownThread.setRunning(true);
            fadeViewController.countdownThread.resetCountdown();
            fadeViewController.countdownThread.start();
        }
        else {
            fadeViewController.countdownThread.resetCountdown();
        }
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
        fadeViewController.view.setTag("amin");
    }

	final FadeViewController fadeViewController;
}
