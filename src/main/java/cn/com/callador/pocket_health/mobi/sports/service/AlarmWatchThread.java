/*
 * Polls the service's initAlarms() on a background thread once a minute, stopping when it returns
 * true or when the running flag is cleared.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

/**
 *检测闹钟
 */
final class AlarmWatchThread extends Thread
{
	final SportsAlarmService service;
	
	private AlarmWatchThread(SportsAlarmService service)
	{
		this.service = service;
	}

	AlarmWatchThread(SportsAlarmService service, byte unused)
	{
		this(service);
	}

	/**
	 * Starts false, so setRunning(true) must be called before start(), or run() exits at once.
	 */
	private volatile boolean running;

	public final void setRunning(boolean running)
	{
		this.running = running;
	}

	public final void run()
	{
		while (running)
		{
			if (service.initAlarms())
				return;
			try
			{
				Thread.sleep(60000L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
