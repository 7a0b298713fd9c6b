/*
 * Turns the magnitude samples buffered in PedometerService into step broadcasts, with one pass
 * every 200 ms under service.lock. Each pass averages the samples newer than service.startTime and
 * records alternating above-average and below-average events in steps. It then checks each new
 * rising event's timing and broadcasts the package name plus ".StepDetected", with the event time
 * as "time". stopDetecting() ends the loop, and the event list is then cleared.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 步伐检测。遍历结果集，判断上升沿。
 */
final class StepDetector extends Thread
{
	final PedometerService service;
	private boolean running = true;
	private int lastIndex = 0;
	private List steps = new ArrayList();
	
	public StepDetector(PedometerService service)
	{
		this.service = service;
	}

	public final void stopDetecting()
	{
		this.running = false;
	}

	@Override
	public final void run()
	{
		while (running)
		{
			synchronized (service.lock)
			{
				//计算平均值
				float avgMagnitude = 0.0F;
				int no = 0;
				int i = 0;
				while (i < service.magnitudes.size())
				{
					if (((Long) service.timestamps.get(i)).longValue() > service.startTime)
					{
						avgMagnitude += ((Float) service.magnitudes.get(i)).floatValue();
						no++;
					}

					i++;
				}

				// When no sample is new, no becomes 1 and the division is skipped, so the average
				// stays 0 instead of dividing by zero.
				if (no == 0)
					no = 1;

				else
					avgMagnitude /= no;

				//过滤 寻找波峰波谷
				for (int index = 0; index < service.magnitudes.size(); index++)
				{
					if (((Long) service.timestamps.get(index)).longValue() > service.startTime)
					{
						float curMagnitude = ((Float) this.service.magnitudes.get(index)).floatValue();
						// Only samples more than 1.2 away from the average count: with an average
						// of 9.8, 11.2 is a peak, 8.4 is a trough, and 10.5 is ignored.
						if (Math.abs(curMagnitude - avgMagnitude) > 1.2F)
						{
							boolean rising = curMagnitude > avgMagnitude;
							StepEvent step = new StepEvent(service, (byte) 0);
							// The flag is inverted, so a peak is stored as not rising and a trough
							// as rising.
							step.setRising(!rising);
							step.setTime(((Long) service.timestamps.get(index)).longValue());

							// An event is appended only when its direction differs from the last
							// one, so the list alternates.
							if (steps.size() == 0)
								steps.add(step);
							else
							{
								//保持波峰波谷规律
								if (((StepEvent) this.steps.get(this.steps.size() - 1))
										.isRising() != step.isRising())
									this.steps.add(step);
							}
						}

						// startTime advances past every processed sample, including those under
						// the threshold, so the next pass skips them.
						this.service.startTime = ((Long) this.service.timestamps.get(index)).longValue();
					}
				}
				
				//出现上升沿且间隔合适为一次有效“踏步”，发送广播
				for (int j = this.lastIndex + 1; j < this.steps.size(); j++)
				{
					if (((StepEvent) this.steps.get(j)).isRising() && j >= 2)
					{

						long duration = ((StepEvent) this.steps.get(j)).getTime()
								- ((StepEvent) this.steps.get(j - 1)).getTime();
						long durationBefore = ((StepEvent) this.steps.get(j - 1)).getTime()
								- ((StepEvent) this.steps.get(j - 2)).getTime();

						// The last gap must be 100–800 ms and, unless it is under 200 ms, the gap
						// before it must also be 100–800 ms: gaps 300 then 900 are rejected, but
						// 150 then 900 are accepted.
						if (duration >= 100L
								&& duration <= 800L
								&& (duration < 200L || durationBefore >= 100L && durationBefore <= 800L))
						{
							Intent step = new Intent(new StringBuilder(
									String.valueOf(this.service.getPackageName())).append(
									".StepDetected").toString());
							Bundle bundle = new Bundle();
							bundle.putLong("time", ((StepEvent) this.steps.get(j)).getTime());
							step.putExtras(bundle);
							this.service.sendBroadcast(step);
						}
					}

					// lastIndex moves past each examined event, so no event is tested twice.
					this.lastIndex = j;
				}
			}
			try
			{
				Thread.sleep(200L);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		this.steps.clear();
	}
}
