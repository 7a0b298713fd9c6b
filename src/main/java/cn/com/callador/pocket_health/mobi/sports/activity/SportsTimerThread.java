/*
 * Thread that ticks about once a second for HaveSportsActivity. Each tick posts handler messages
 * chosen by the sports layout's tag and the plan type, posts the configured tick message and
 * counts one elapsed second. The caller must call setRunning(true) before start, or the loop exits
 * at once. setRunning(false) stops the thread after the current sleep, and setPaused suspends
 * ticks and counting without ending it.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import java.util.Date;

final class SportsTimerThread extends Thread
{
    private volatile boolean running;
    private int tickMessage;
    private long startTime;
    private volatile boolean paused;
    private int elapsedSeconds;
	final HaveSportsActivity activity;

	SportsTimerThread(HaveSportsActivity activity) {
		super();
		this.activity = activity;
	}

	SportsTimerThread(HaveSportsActivity activity,	byte b) {
		this(activity);
	}

    public final void setTickMessage(int tickMessage)
    {
        this.tickMessage = tickMessage;
    }

    public final void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public final void setRunning(boolean running)
    {
        this.running = running;
    }

    public final boolean isRunning()
    {
        return running;
    }

    public final long getStartTime()
    {
        return startTime;
    }

    public final void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public final int getElapsedSeconds()
    {
        return elapsedSeconds;
    }

    public final void run()
    {
        // The start time is reset when the thread starts, which overrides any earlier
        // setStartTime.
        startTime = (new Date()).getTime();
        activity.handler.sendEmptyMessage(tickMessage);
        while(running) 
        {
            try
            {
                Thread.sleep(1000L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
            // Running is checked again after the sleep, so a stop during the sleep sends no extra
            // tick.
            if(running && !paused)
            {
                if(activity.sportsLayout.getTag().equals("walk_and_run"))
                    activity.handler.sendEmptyMessage(7);
                if(activity.sportsLayout.getTag().equals("other"))
                    activity.handler.sendEmptyMessage(6);
                if(activity.plan != null && activity.plan.getPlanType() == 3)
                    activity.handler.sendEmptyMessage(8);
                // A tick message of 0 or less is skipped inside the loop.
                if(tickMessage > 0)
                    activity.handler.sendEmptyMessage(tickMessage);
                elapsedSeconds = elapsedSeconds + 1;
            }
        }
    }
}
