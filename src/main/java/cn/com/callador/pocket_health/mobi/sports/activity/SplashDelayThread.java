/*
 * Waits about one second off the UI thread, then sends message 1 to the activity's handler. An
 * interrupt only cuts the wait short, and the message is still sent.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

final class SplashDelayThread extends Thread {
	SplashDelayThread(SportsCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        activity.handler.sendEmptyMessage(1);
    }

    final SportsCalendarActivity activity;
}
