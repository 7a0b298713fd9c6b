/*
 * Turns the pedometer service's recording flag on or off when a broadcast arrives whose action is
 * the service's package name with a PedometerStart or PedometerStop suffix.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PedometerStateReceiver extends BroadcastReceiver
{
	final PedometerService service;
	
	private PedometerStateReceiver(PedometerService service)
	{
		this.service = service;
	}
	
	PedometerStateReceiver(PedometerService service, byte unused)
	{
		this(service);
	}
	
	public final void onReceive(Context context, Intent intent)
	{
		// Both action names are rebuilt from getPackageName() on each call, e.g. package p gives
		// p.PedometerStart; any other action leaves recording unchanged.
		if (intent.getAction().equals(new StringBuilder(String.valueOf(service.getPackageName())).append(".PedometerStart").toString()))
			service.recording = true;
		
		else if(intent.getAction().equals(new StringBuilder(String.valueOf(service.getPackageName())).append(".PedometerStop").toString()))
				service.recording = false;
	}
}
