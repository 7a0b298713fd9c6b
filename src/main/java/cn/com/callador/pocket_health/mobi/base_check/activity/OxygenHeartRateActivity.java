/*
 * Abstract check screen that turns device messages into pulse-rate and blood-oxygen results. Each
 * message 991 carries two big-endian 16-bit samples, pulse and oxygen, which are stored raw and
 * filtered, and every second pulse sample is smoothed onto the chart. Once 625 samples have
 * accumulated, both waves are analysed for pulse rate, the estimate is stabilised against a short
 * history, oxygen is computed natively, and results and progress go to the subclass hooks. The
 * oldest 125 samples are then dropped, so analysis repeats every 125 new samples. A TimeoutThread
 * is restarted on each connection and re-timed on every sample.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.report.ValueConverter;
import cn.com.callador.pocket_health.mobi.bp.calc.SyncLists;
import cn.com.callador.pocket_health.mobi.bp.calc.WaveformAnalyzer;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.signal.jni.NativeOxygen;
import cn.com.callador.pocket_health.mobi.signal.jni.SignalFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class OxygenHeartRateActivity extends CheckMonitorActivity {

	/**
	 * Declared before waveAnalyzer because field initializers run in textual order; moving these
	 * below it would hand the analyzer zeros.
	 */
	private float maxValue = 250, minValue = 37;

	// 波形分析
	protected WaveformAnalyzer waveAnalyzer = new WaveformAnalyzer(maxValue, minValue, 30);

	// 血氧计算
	protected NativeOxygen oxygenCalculator = new NativeOxygen();

	/**
	 * Hysteresis counter: positive values count estimates that strayed more than 3 from
	 * stableHeartRate, negative values count agreeing ones.
	 */
	private int unstableCount = 0;

	// 脉搏波滤波
	private SignalFilter rateCalculator = new SignalFilter();

	/**
	 * Latest accepted pulse-rate estimates, oldest first, capped at 13 entries.
	 */
	protected List recentRates;

	protected TimeoutThread sampleThread;

	protected abstract void updateProgress(float percent);

	protected abstract void showResult(float pressure, float heartRate);

	protected List heartRateHistory;

	private float stableHeartRate;

	@Override
	protected int getBtFlags() {
		return 12;
	}

	@Override
	protected final void setupViews() {

		// The four sample lists are synchronized and always grow and shrink together, so index i
		// refers to the same moment in each.
		pulseRawValues = Collections.synchronizedList(new ArrayList());
		pulseWaveValues = Collections.synchronizedList(new ArrayList());
		oxygenRawValues = Collections.synchronizedList(new ArrayList());
		oxygenWaveValues = Collections.synchronizedList(new ArrayList());

		recentRates = new ArrayList();

		waveFilter1 = new ValueConverter();
		waveFilter2 = new ValueConverter();
		rateCalculator.fir_flush();

		heartRateHistory = new ArrayList();

		super.setupViews();
	}

	@Override
	protected void prepareExit() {

		super.prepareExit();

		if (sampleThread != null)
			sampleThread.setRunning(false);

		// If the last two estimates differ by 10 or more, the earlier one is reported, e.g. 72
		// then 85 stores 72.
		if (recentRates.size() > 2) {
			float last = (Float) recentRates.get(recentRates.size() - 1);
			float last2 = (Float) recentRates.get(recentRates.size() - 2);
			if (Math.abs(last - last2) >= 10) {
				CheckDataHolder.getInstance().getReport().setSequence((int) last2);
			}
		}

	}

	@Override
	protected void onConnected() {
		// Any previous timeout thread is stopped before a fresh one starts, so only one runs at a
		// time.
		onWaveStop();

		if (sampleThread != null)
			sampleThread.setRunning(false);

		sampleThread = new TimeoutThread(this);
		sampleThread.setRunning(true);
		sampleThread.start();
	}

	private List pulseRawValues;

	private List pulseWaveValues;

	private List oxygenRawValues;

	private List oxygenWaveValues;

	private ValueConverter waveFilter1;

	private ValueConverter waveFilter2;

	private int sampleCount;

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case 991:
			Bundle data = msg.getData();
			int len = data.getInt("len");
			byte[] commands = data.getByteArray("bytes");

			synchronized (this) {

				int pulseData = toUnsignedShort(commands[0], commands[1]);
				pulseRawValues.add(pulseData);
				float wPulseValue = waveFilter1.convert(pulseData);
				pulseWaveValues.add(wPulseValue);

				// Only every second pulse sample passes through the FIR filter and moving average
				// to the chart and heartRateHistory.
				if (sampleCount % 2 == 0) {
					float movingAverage = rateCalculator.ma(rateCalculator.fir(pulseData));

					if (this.chartView != null && this.chartView.getWaveFormView() != null) {
						this.chartView.getWaveFormView().pushSample(movingAverage);
						heartRateHistory.add(movingAverage);
					}
				}

				sampleCount++;

				// Resets to 0 before reaching Integer.MAX_VALUE, so the parity test never sees an
				// overflowed negative count.
				if (sampleCount >= Integer.MAX_VALUE - 1) {
					sampleCount = 0;
				}

				int oxygenData = toUnsignedShort(commands[4], commands[5]);
				oxygenRawValues.add(oxygenData);
				float wOxygenValue = waveFilter2.convert(oxygenData);
				oxygenWaveValues.add(wOxygenValue);

				if (pulseRawValues.size() == 625) {
					// 由脉搏波和血氧波分别估算脉率
					float[] rate = new float[4];
					List pulseValues1 = new ArrayList();
					pulseValues1.addAll(pulseWaveValues);
					SyncLists lists = waveAnalyzer.analyze(pulseValues1);
					rate[0] = waveAnalyzer.computePulseRate(lists.getSynced());
					rate[1] = waveAnalyzer.computePulseRate(lists.getPending());

					List oxygenValues = new ArrayList();
					oxygenValues.addAll(oxygenWaveValues);
					lists = waveAnalyzer.analyze(oxygenValues);
					rate[2] = waveAnalyzer.computePulseRate(lists.getSynced());
					rate[3] = waveAnalyzer.computePulseRate(lists.getPending());
					// The four estimates are sorted and only the middle two are used, averaged
					// when within 1 bpm; e.g. 70.2, 71.0, 71.6, 90 gives 71.3. Otherwise the
					// result stays 0 and counts as no estimate.
					Arrays.sort(rate);

					float movingAverage = 0;
					if (Math.abs(rate[2] - rate[1]) < 1) {
						movingAverage = (rate[2] + rate[1]) / 2;
					}

					if (movingAverage != 0) {
						// A first estimate below 60 is raised to 60.
						if (recentRates.size() == 0 && movingAverage < 60) {
							movingAverage = 60;
						}

						// The first four estimates are simply averaged. Later ones must deviate by
						// more than 3 five times running to replace stableHeartRate, while an
						// agreeing estimate replaces it right after a deviation or on the second
						// agreement in a row (counter -2).
						if (recentRates.size() <= 3) {
							recentRates.add(movingAverage);
							float h = 0;
							for (Iterator iterator = recentRates.iterator(); iterator.hasNext();) {
								Float d = (Float) iterator.next();
								h += d;
							}

							stableHeartRate = h / recentRates.size();
						} else {
							if (Math.abs(movingAverage - stableHeartRate) > 3) {
								if (unstableCount < 0) {
									unstableCount = 0;
								}
								unstableCount++;
								if (unstableCount >= 5) {
									stableHeartRate = movingAverage;
									unstableCount = 0;
								}
							} else {
								if (unstableCount > 0) {
									stableHeartRate = movingAverage;
									unstableCount = 0;
								}
								unstableCount--;
								if (unstableCount <= -2) {
									stableHeartRate = movingAverage;
									unstableCount = 0;
								}
							}

							if (recentRates.size() > 12) {
								recentRates.remove(0);
							}

							recentRates.add(movingAverage);
						}

						int[] pulseValues2 = new int[pulseRawValues.size()];
						int[] oxygenValues2 = new int[oxygenRawValues.size()];
						for (int i = 0; i < pulseValues2.length; i++) {
							pulseValues2[i] = (Integer) pulseRawValues.get(i);
							oxygenValues2[i] = (Integer) oxygenRawValues.get(i);
						}

						// Both raw lists are the same size, so the copy loop above fills both
						// arrays; a result is shown only when the stable rate and the oxygen value
						// are both positive.
						int oxy = oxygenCalculator.calcOxygen(pulseValues2, oxygenValues2, (int) movingAverage);
						if (stableHeartRate > 0 && oxy > 0) {
							showResult(oxy, movingAverage);

							List source = new ArrayList();
							CheckSummary oxygenSummary = new CheckSummary();
							oxygenSummary.setTotal(Math.round(stableHeartRate));
							oxygenSummary.setCount(oxy);
							source.add(oxygenSummary);

							onDataReceived(source);

							if (this.chartView != null) {
								this.chartView.updateOxygen(oxygenSummary.getCount());
								this.chartView.updateHeartRate(oxygenSummary.getTotal());
							}
						}

						// Walks back over up to eight latest estimates, reporting 12.5% per step
						// while their rounded spread stays within 3; eight agreeing estimates
						// reach 100% and call onResultReady.
						float max = Integer.MIN_VALUE;
						float min = Integer.MAX_VALUE;
						for (int p = 0; p < 8 && p < recentRates.size(); p++) {
							float r = (Float) recentRates.get(recentRates.size() - p - 1);
							max = Math.max(r, max);
							min = Math.min(r, min);
							if (Math.round(max) - Math.round(min) > 3) {
								break;
							}
							float progress = 100f * (p + 1f) / 8f;
							updateProgress(progress);

							if (p == 7) {
								onResultReady();
							}
						}
					} else if (unstableCount < 0) {
						unstableCount--;
					}

					for (int p = 0; p < 125; p++) {
						pulseWaveValues.remove(0);
						pulseRawValues.remove(0);
						oxygenWaveValues.remove(0);
						oxygenRawValues.remove(0);
					}
				}

				// 数据更新
				if (sampleThread != null) {
					sampleThread.startTiming(new Date().getTime());
				}
			}

			long now = new Date().getTime();
			// startTime is set only once, so onFirstData runs on the first sample only.
			if (startTime == 0) {
				startTime = now;
				onFirstData();
			}

			break;
		}

		return super.handleMessage(msg);
	}

	protected abstract void onResultReady();

	/**
	 * Combines two bytes as an unsigned big-endian value, e.g. 1 and -12 (low 244) give 256 + 244
	 * = 500.
	 */
	private static final int toUnsignedShort(byte value1, byte value2) {
		int high = value1 < 0 ? value1 + 256 : value1;
		int low = value2 < 0 ? value2 + 256 : value2;
		return (high << 8) + low;
	}

	protected abstract void onFirstData();
}
