/*
 * Holds one filtered extreme from StepDetector, namely its sample timestamp and whether it was
 * stored as rising; the service reference is kept but never read here.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

final class StepEvent
{
	final PedometerService service;
	
	private StepEvent(PedometerService service)
	{
		this.service = service;
	}
	
	StepEvent(PedometerService service, byte unused)
	{
		this(service);
	}
	
	private long time;
	private boolean rising;

	public final long getTime()
	{
		return this.time;
	}

	public final void setTime(long time)
	{
		this.time = time;
	}

	public final void setRising(boolean rising)
	{
		this.rising = rising;
	}

	public final boolean isRising()
	{
		return this.rising;
	}
}
