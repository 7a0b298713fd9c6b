/*
 * Base monitor screen that takes 4-byte packets from handler message 991, each holding two
 * unsigned 16-bit big-endian values. The first value loses sudden spikes and is buffered to a
 * 625-sample window, which is filtered in three stages and passed to drawFilteredWave. The window
 * then slides on by 125 samples. The second value is buffered the same way and passed on
 * unfiltered. onDataReceived turns changes in the summaries' high count into finger-in and
 * finger-out calls.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.base_check.activity.CheckMonitorActivity;
import cn.com.callador.pocket_health.mobi.base_check.activity.MonitorPollThread;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.bp.calc.SmoothingFilter;
import cn.com.callador.pocket_health.mobi.bp.calc.WaveformAnalyzer;
import cn.com.callador.pocket_health.mobi.signal.jni.SignalFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class ECGWaveBaseActivity extends CheckMonitorActivity {
	protected WaveformAnalyzer waveView;
	private List rawValues = new ArrayList();
	private List filteredValues = new ArrayList();
	private List secondValues = new ArrayList();
	protected MonitorPollThread checkView;
	private int pollInterval = 5;
	private SignalFilter smoothFilter = new SignalFilter();
	private SmoothingFilter scaleFilter = new SmoothingFilter();
	private SmoothingFilter baseFilter = new SmoothingFilter();
	private int sampleWindow;
	private int sampleRate;
	private int jumpCount;
	private int lastState;

	// combines two bytes into an unsigned 16-bit big-endian value
	protected static int combineBytes(byte hi, byte lo) {
		// A negative byte gets 256 added back, e.g. 0x01 and 0xF4 (-12) give (1 << 8) + 244 = 500,
		// and 0xFF, 0xFF give 65535.
		final int bigEndian = (hi < 0 ? 256 : 0) + hi;
		final int littleEndian = (lo < 0 ? 256 : 0) + lo;
		return (bigEndian << 8) + littleEndian;
	}

	/**
	 * Runs every value through scaleFilter, then through smoothFilter's moving average on the
	 * value truncated to int, then through baseFilter. Each pass finishes the whole list before
	 * the next starts.
	 */
	private List filterValues(final List rawList) {
		List result = new ArrayList();
		for (int i = 0; i < rawList.size(); i++) {
			result.add(scaleFilter.smooth(((Integer) rawList.get(i)).floatValue()));
		}
		for (int i = 0; i < rawList.size(); i++) {
			result.set(i, (float) smoothFilter.ma(((Float) result.get(i)).intValue()));
		}
		for (int i = 0; i < rawList.size(); i++) {
			result.set(i, baseFilter.smooth((Float) result.get(i)));
		}
		return result;
	}

	protected final void setRateWindow(float bpm) {
		// For 70 bpm: sampleWindow = 7500 / 100 = 75 and sampleRate = 7500 / 40 = 187. Only
		// sampleWindow is passed to the analyzer.
		sampleWindow = (int) (60 * 125 / (bpm + 30));
		sampleRate = (int) (60 * 125 / (bpm - 30));
		waveView.setMinGap(sampleWindow);
	}

	@Override
	protected final void onParserReady(CheckResultInfo d) {
	}

	@Override
	protected final void setupViews() {
		// The analyzer is built from these defaults before super.setupViews runs.
		sampleRate = 250;
		sampleWindow = 37;
		smoothFilter.fir_flush();
		waveView = new WaveformAnalyzer(sampleRate, sampleWindow, 3 * 5);
		super.setupViews();
	}

	@Override
	protected final int getChartViewId() {
		return 0;
	}

	@Override
	protected final void onHeartRateRules(List rl) {
	}

	@Override
	protected void onDataReceived(List sl) {
		for (Object rec : sl) {
			final CheckSummary ccr = (CheckSummary) rec;
			// Only summaries with a low count and a nonzero abnormal count are used. lastState
			// starts at 0, so the first high count of 1 reports a finger in. A high count other
			// than 0 or 1 is stored, and then neither callback fires on the next change.
			if (ccr.getLowCount() > 0 && ccr.getAbnormalCount() != 0) {
				if (ccr.getHighCount() == 0 && lastState == 1) {
					onFingerOut();
				} else if (ccr.getHighCount() == 1 && lastState == 0) {
					onFingerIn();
				}
				lastState = ccr.getHighCount();
			}
		}
	}

	@Override
	protected final void onSocketError() {
		// The poll thread is stopped, if present, before the subclass is told of the failure.
		if (checkView != null) {
			checkView.setRunning(false);
		}
		onSocketFailure();
	}

	@Override
	protected void onConnected() {
	}

	@Override
	protected void onWaveStart() {
	}

	@Override
	protected void onWaveStop() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The bundle carries the packet under "bytes" and its length under "len"; the message
		// still reaches the superclass.
		if (msg.what == 991) {
			Bundle extras = msg.getData();
			handleWaveBytes(extras.getByteArray("bytes"), extras.getInt("len"));
		}
		return super.handleMessage(msg);
	}

	@Override
	protected int getBtFlags() {
		return 12;
	}

	/**
	 * Needs at least 4 bytes and is synchronized on the activity, so the two buffers are changed
	 * by one caller at a time.
	 */
	protected void handleWaveBytes(byte[] byteData, final int packetLen) {
		synchronized (this) {
			int v = combineBytes(byteData[0], byteData[1]);
			// sudden jumps above 500 are replaced by the previous value, at most 100 times in a row
			if (jumpCount >= 100 || rawValues.size() <= 0 || Math.abs(v - (Integer) rawValues.get(rawValues.size() - 1)) <= 500) {
				jumpCount = 0;
			} else {
				v = (Integer) rawValues.get(rawValues.size() - 1);
				jumpCount++;
			}
			rawValues.add(v);
			onRawValue(v);
			// a full window of 625 samples is filtered, then slides on by 125 samples
			if (rawValues.size() == 625) {
				final List sublist = new ArrayList();
				List resultList;
				if (filteredValues.size() != 0) {
					for (int i = 0; i < 1 * 125; i++) {
						filteredValues.remove(0);
					}
					// 4 × 125 = 500, so this is the last 125 samples, the only ones not yet
					// filtered.
					sublist.addAll(rawValues.subList(4 * 125, 625));
					resultList = filterValues(sublist);
				} else {
					resultList = filterValues(rawValues);
				}
				filteredValues.addAll(resultList);
				drawFilteredWave(filteredValues);
				// Dropping 125 raw samples leaves 500, so the next window is ready after 125 more
				// packets.
				for (int i = 0; i < 1 * 125; i++) {
					rawValues.remove(0);
				}
			}
			v = combineBytes(byteData[2], byteData[3]);
			secondValues.add(v);
			onSecondValue(v);
			// The second channel uses the same 625-sample window and 125-sample slide, without
			// filtering.
			if (secondValues.size() == 625) {
				onSecondValues(secondValues);
				for (int i = 0; i < 1 * 125; i++) {
					secondValues.remove(0);
				}
			}
		}
	}

	protected abstract void onRawValue(int v);

	protected abstract void onSecondValue(int v);

	protected abstract void onSecondValues(List sl);

	protected abstract void drawFilteredWave(List r);

	// 手指移开（状态位由1变0）
	protected abstract void onFingerOut();

	// 手指放回（状态位由0变1）
	protected abstract void onFingerIn();
}
