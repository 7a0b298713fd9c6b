/*
 * Runnable that waits about 1.5 seconds and then broadcasts an intent with an empty bundle, whose
 * action is the app's package name plus ".PedometerStart". An interrupted sleep is logged, and the
 * broadcast still goes out.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.os.Bundle;

final class StartPedometerTask implements Runnable
{
    final HaveSportsActivity activity;

    StartPedometerTask(HaveSportsActivity activity) {
		this.activity = activity;
	}

	public final void run()
    {
        try
        {
            Thread.sleep(1500L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        Intent intent = new Intent((new StringBuilder(String.valueOf(activity.getPackageName()))).append(".PedometerStart").toString());
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        activity.sendBroadcast(intent);
    }
}
