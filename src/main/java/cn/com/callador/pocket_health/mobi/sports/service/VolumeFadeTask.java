/*
 * Raises the alarm stream volume one level at a time from 2 to its maximum, then waits two minutes
 * and calls resetPlayer() on the alarm service.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import android.media.AudioManager;

// 声音渐强
final class VolumeFadeTask implements Runnable
{
	final SportsAlarmService service;
	
	VolumeFadeTask(SportsAlarmService service)
	{
		this.service = service;
	}
	public final void run()
	{
		AudioManager audiomanager = (AudioManager) service.getSystemService("audio");
		int maxVolume = audiomanager.getStreamMaxVolume(4);
		
		for (int i = 2; i <= maxVolume; i++)
		{
			audiomanager.setStreamVolume(4, i, 0);
			// Each level is held longer than the one before: level 2 holds 420 ms and level 7
			// holds 720 ms.
			long waitTime = 300 + i * 60;
			
			try
			{
				Thread.sleep(waitTime);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			Thread.sleep(2 * 60 * 1000);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		service.resetPlayer();
	}
}
