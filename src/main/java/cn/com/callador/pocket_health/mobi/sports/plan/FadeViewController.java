/*
 * Fades a view in and out and runs a five-second countdown after each fade-in.
 * ShowAnimationListener starts or resets the CountdownThread when a fade-in ends, and the thread
 * sends 101 to the handler when it runs out. HideAnimationListener leaves the view visible after a
 * fade-out if the countdown was reset in the meantime.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public final class FadeViewController {
    public FadeViewController(Context context, View view,
            Handler handler) {
        this.context = context;
        this.view = view;
        this.handler = handler;
    }

    public final void fadeIn() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
        anim.setAnimationListener(new ShowAnimationListener(this));
        // The "amin" tag marks a running animation, so a fade-in during one restarts at 50 ms.
        // Otherwise a view that is already visible is not animated again.
        if ("amin".equals(view.getTag())) {
            view.setVisibility(View.VISIBLE);
            anim.setDuration(50L);
            view.startAnimation(anim);
        } else if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(anim);
        }
    }

    public final void fadeOut() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
        anim.setAnimationListener(new HideAnimationListener(this));
        view.startAnimation(anim);
    }

    /**
     * countdownThread exists only after the first fade-in has ended; before that there is nothing
     * to reset.
     */
    public final void resetTimer() {
        if (countdownThread != null) {
            countdownThread.resetCountdown();
        }
    }

    public final void stopTimer() {
        if (countdownThread != null) {
            countdownThread.setRunning(false);
        }
    }

    View view;
    Handler handler;
    CountdownThread countdownThread;
    private Context context;
}
