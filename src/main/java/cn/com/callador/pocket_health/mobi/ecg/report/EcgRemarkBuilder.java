/*
 * analyze turns one window of detected R peaks into counts on an EcgRecord. It adds to the counts
 * already there, so repeated calls over successive windows build totals. buildRemark reads those
 * counts back as a joined list of event names, and fillRemarkList shows label and count pairs in a
 * ListView. The record is the state the two static methods share. Beat events come from the sample
 * gaps between peaks, measured against the window's median gap.
 */
package cn.com.callador.pocket_health.mobi.ecg.report;

import android.content.Context;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi.bp.calc.WaveformAnalyzer;
import cn.com.callador.pocket_health.mobi.bp.model.Peak;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 心电分析：由一个窗口的 R 波峰值统计漏搏、停搏、不齐、过速、过缓次数，并生成心电结论文字和结果列表。
 */
public final class EcgRemarkBuilder {

	/** 采样率 125 点/秒 */
	private static final int SAMPLE_RATE = 125;

	/**
	 * 分析一个窗口的 R 波（Peak 列表，按序号排列），把心率写入记录并累加各类事件次数。
	 * 少于 3 个 R 波时不分析，返回 false。
	 */
	public static boolean analyze(WaveformAnalyzer analyzer, List beats, EcgRecord record) {
		// Three peaks give two gaps, the fewest from which a median is taken.
		if (beats == null || beats.size() < 3 || record == null) {
			return false;
		}
		float rate = analyzer.computePulseRate(beats);
		// A non-positive rate from the analyzer returns before any count changes.
		if (rate <= 0) {
			return false;
		}
		int[] gaps = new int[beats.size() - 1];
		for (int i = 0; i < gaps.length; i++) {
			// abs keeps each gap positive even if the peaks are out of order.
			gaps[i] = Math.abs(((Peak) beats.get(i + 1)).getIndex() - ((Peak) beats.get(i)).getIndex());
		}
		int[] sorted = gaps.clone();
		Arrays.sort(sorted);
		// This is the upper median: for sorted gaps {100,110,120,200}, index 2 gives 120.
		float median = sorted[sorted.length / 2];
		for (int i = 0; i < gaps.length; i++) {
			// The tests run from largest to smallest, so each gap counts once. With a median of
			// 100, a gap of 250 is a stop, 190 is a leak, 125 is irregular (more than 20 away) and
			// 115 is normal.
			if (gaps[i] >= 2 * SAMPLE_RATE) {
				// 间隔 2 秒以上为停搏
				record.setStopCount(record.getStopCount() + 1);
			} else if (gaps[i] > 1.8f * median) {
				// 约两个心动周期才出现下一个 R 波为漏搏
				record.setLeakCount(record.getLeakCount() + 1);
			} else if (Math.abs(gaps[i] - median) > 0.2f * median) {
				record.setIrregularCount(record.getIrregularCount() + 1);
			}
		}
		// Rate events count once per window, not once per beat.
		if (rate > 100) {
			record.setFastCount(record.getFastCount() + 1);
		} else if (rate < 60) {
			record.setSlowCount(record.getSlowCount() + 1);
		}
		// The rate is overwritten on each call, so the record keeps the rate of the last window
		// analyzed.
		record.setHeartRate(Math.round(rate));
		return true;
	}

	/**
	 * 心电结论：列出次数达到 minCount 的事件，html 为 true 时事件名加粗。无事件时返回空串。
	 */
	public static String buildRemark(Context context, EcgRecord record, int minCount, boolean html) {
		int[][] items = {
				{R.string.lbl_ecg_leak_count, record.getLeakCount()},
				{R.string.lbl_ecg_stop_count, record.getStopCount()},
				{R.string.lbl_ecg_irregular_count, record.getIrregularCount()},
				{R.string.lbl_ecg_fast_count, record.getFastCount()},
				{R.string.lbl_ecg_slow_count, record.getSlowCount()},
		};
		StringBuilder sb = new StringBuilder();
		for (int[] item : items) {
			// The check item[1] > 0 keeps zero counts out even when minCount is 0 or negative.
			if (item[1] > 0 && item[1] >= minCount) {
				if (sb.length() > 0) {
					// The separator goes only between names, never before the first one.
					sb.append(context.getString(R.string.color_vision_result_spliter));
				}
				String name = context.getString(item[0]);
				sb.append(html ? "<b>" + name + "</b>" : name);
			}
		}
		return sb.toString();
	}

	/**
	 * 以 {文字资源, 次数} 填充结果列表；次数为负时只显示名称。
	 */
	public void fillRemarkList(ListView listView, int[][] items) {
		Context context = listView.getContext();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int[] item : items) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", context.getString(item[0]));
			row.put("count", item[1] < 0 ? "" : String.valueOf(item[1]));
			rows.add(row);
		}
		// The keys name and count map in order to the two text views of each row.
		listView.setAdapter(new SimpleAdapter(context, rows, R.layout.ecg_remark_list_item,
				new String[] {"name", "count"}, new int[] {R.id.txtEcgRemarkName, R.id.txtEcgRemarkCount}));
	}
}
