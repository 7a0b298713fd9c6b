/*
 * Watches OTAEnterActivity for a finished flag. If the flag is still unset after about 5.2
 * seconds, the thread sends notSupportMessage to the activity's handler.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

final class OTAEnterTimeoutThread extends Thread {
    final OTAEnterActivity activity;

    OTAEnterTimeoutThread(OTAEnterActivity a) {
        activity = a;
    }

    @Override
    public final void run() {
        // The loop makes up to 26 passes (i from 0 to 25) of 200 ms each, and stops early once
        // finished is set.
        for (int i = 0; (activity.finished == false) && (i <= 25); i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The flag is checked again after the loop, so a finish during the last sleep suppresses
        // the message.
        if (activity.finished == false) {
            activity.handler.sendEmptyMessage(OTAEnterActivity.notSupportMessage);
        }
    }
}
