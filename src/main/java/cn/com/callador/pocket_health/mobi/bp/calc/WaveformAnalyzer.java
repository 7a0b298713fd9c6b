/*
 * Finds peaks and troughs in a sampled waveform and derives a pulse rate from the spacing of the
 * peaks. analyze takes Float samples: it keeps local extremes that dominate the following maxSpan
 * samples and lie within amplitude-based tolerances of the global max or min, thins points closer
 * than minGap, and returns peaks as synced and troughs as pending. findWaveform takes Integer
 * samples, finds runs above a baseline taken from the extremes of each third, and pairs every peak
 * with the lowest point up to 20 samples after and before it, or returns null. computePulseRate
 * turns the mean peak spacing into beats per minute.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import cn.com.callador.pocket_health.mobi.bp.model.Peak;

import java.util.ArrayList;
import java.util.List;

public final class WaveformAnalyzer {
	private float threshold;
	/**
	 * minGap is the smallest index distance allowed between neighbouring points. maxSpan is how
	 * many samples, counting the candidate itself, it must dominate.
	 */
	private float minGap;
	private int maxSpan;
	private int sampleRate;

	public WaveformAnalyzer(float threshold, float minGap, int maxSpan){
		this.threshold = threshold;
		this.minGap = minGap;
		this.maxSpan = maxSpan;
		// A fixed rate of 125 samples per second, used only to convert the peak spacing to a pulse
		// rate.
		sampleRate = 125;
	}

	public final SyncLists analyze(List waveform) {
		// An empty waveform returns SyncLists holding two empty lists.
		float max_value = waveform.size() == 0 ? 0 : ((Float)waveform.get(0)).floatValue();
		float min_value = waveform.size() == 0 ? 0 : ((Float)waveform.get(0)).floatValue();
		List synced = new ArrayList();
		List pending = new ArrayList();
		SyncLists sync_lists = new SyncLists(this);
		sync_lists.setSynced(synced);
		sync_lists.setPending(pending);
		if(waveform.size() > 0){
			for(int i = 0; i < waveform.size(); i++){
				if(max_value < ((Float)waveform.get(i)).floatValue())
					max_value = ((Float)waveform.get(i)).floatValue();
				if(min_value > ((Float)waveform.get(i)).floatValue())
					min_value = ((Float)waveform.get(i)).floatValue();
			}

			// The tolerance grows with the waveform maximum. A max of 120 gives 30, so step 3
			// drops peaks more than 30 below it. values_tolerance follows the minimum in the same
			// way; a min of -50 gives 20.
			float move_tolerance = max_value > 300 ? 60
					: max_value > 200 ? 40
							: max_value > 100 ? 30
									: max_value > 70 ? 20
											: max_value > 45 ? 15
													: max_value > 25 ? 10
															: max_value > 15 ? 5
																	: max_value > 10 ? 3.7F
																			: max_value > 5 ? 2.5F
																					: max_value > 3 ? 1.5F : 1;
			float values_tolerance = min_value < -100 ? 35
					: min_value < -70 ? 30
							: min_value < -45 ? 20
									: min_value < -30 ? 10
											: min_value < -15 ? 8
													: min_value < -10 ? 5
															: min_value < -5 ? 2 : 1;
			//1.find the peaks
			if(waveform.size() > 1){
				int i = 1;
				do{
					// A rising sample is checked against the following samples, with span capped
					// by the samples left. If none of the next span-1 samples is higher, it
					// becomes a peak and the scan skips span ahead; otherwise the scan resumes
					// where the check stopped. For example, with maxSpan 10 and sample 5 not below
					// samples 6–14, there is a peak at 5 and i becomes 15.
					if(((Float)waveform.get(i)).floatValue() > ((Float)waveform.get(i - 1)).floatValue()){
						int span = Math.abs(waveform.size() - i) > maxSpan ? maxSpan : Math.abs(waveform.size() - i);
						int y;
						for(y = 1; y < span && i + y < waveform.size()
								&& ((Float)waveform.get(i)).floatValue() >= ((Float)waveform.get(i + y)).floatValue(); y++){
						}

						if(y == span && span > 1)
						{
							Peak p = new Peak(((Float)waveform.get(i)).floatValue(), i);
							synced.add(p);
							i += span;
						}
						else
							i += y;
					}
					else
						i++;
				}while(i < waveform.size());
			}

			//2.find the violents
			if(waveform.size() > 1){
				int i = 1;
				do{
					// Mirrors the peak search: a falling sample that is not above any of the next
					// span-1 samples becomes a trough.
					if(((Float)waveform.get(i)).floatValue() < ((Float)waveform.get(i - 1)).floatValue()){
						int span = Math.abs(waveform.size() - i) > maxSpan ? maxSpan : Math.abs(waveform.size() - i);
						int xx;
						//判断i是否为谷
						for(xx = 1; xx < span && i + xx < waveform.size()
								&& ((Float)waveform.get(i)).floatValue() <= ((Float)waveform.get(i + xx)).floatValue(); xx++){
						}

						if(xx == span && span > 1)
						{
							Peak v = new Peak(((Float)waveform.get(i)).floatValue(), i);
							pending.add(v);
							i += span;
						}
						else
							i += xx;
					}
					else
						i++;
				}while(i < waveform.size());
			}

			//3.drop peaks and troughs too far from the max and min value
			if(synced.size() > 1){
				// i advances only when a point is kept, so after a removal the element that
				// shifted into i is tested too. The size > 1 guard means a lone point is kept
				// whatever its value.
				for(int i = 0; ;){
					if(Math.abs(max_value - ((Peak)synced.get(i)).getValue()) > move_tolerance)
						synced.remove(i);
					else
						i++;
					if(i >= synced.size())
						break;
				}
			}

			if(pending.size() > 1){
				for(int i = 0;;){
					if(Math.abs(min_value - ((Peak)pending.get(i)).getValue()) > values_tolerance)
						pending.remove(i);
					else
						i++;
					if(i >= pending.size())
						break;
				}
			}
			//4.合并相连的峰值
			if(synced.size() > 1){
				for(int i = 0;;){
					// Within a close pair, the lower value is removed and the same position is
					// checked again, so a cluster collapses to its highest point. Troughs below
					// follow the same rule, so the higher trough stays.
					if(Math.abs(((Peak)synced.get(i + 1)).getIndex() - ((Peak)synced.get(i)).getIndex()) < minGap){
						if(((Peak)synced.get(i + 1)).getValue() > ((Peak)synced.get(i)).getValue())
							synced.remove(i);
						else
							synced.remove(i + 1);
						}
					else
						i++;
					if(i >= synced.size() - 1)
						break;
				 }
			}
			//5.合并相连的谷值
			if(pending.size() > 1){
				for(int i = 0;;){
					if(Math.abs(((Peak)pending.get(i + 1)).getIndex() - ((Peak)pending.get(i)).getIndex()) < minGap){
						if(((Peak)pending.get(i + 1)).getValue() > ((Peak)pending.get(i)).getValue())
							pending.remove(i);
						else
							pending.remove(i + 1);
					}
					else
						i++;
					if(i >= pending.size() - 1)
						break;
				}
			}

		}
		return sync_lists;
	}

  	public final void setMinGap(float minGap) {
		this.minGap = minGap;
  	}

  	/**
  	 * The elements must be Integers. It returns null for an empty waveform or when 15 or more runs
  	 * lie above the baseline.
  	 */
  	public final ResultLists findWaveform(List waveform){
		List peak = new ArrayList();
		List peak_value_list = new ArrayList();
		List peak_list = new ArrayList();
		List trough_failed_list = new ArrayList();//谷值: 峰值之后
		List trough_pending_list = new ArrayList();//谷值: 峰值之前

		if(waveform.size() > 0){
			//1.过滤峰值
			float max = Float.MIN_VALUE, max1 = Float.MIN_VALUE, max2 = Float.MIN_VALUE;
			float min = Float.MAX_VALUE, min1 = Float.MAX_VALUE, min2 = Float.MAX_VALUE, sub_base = Float.MAX_VALUE;
			// The thirds are indexes [0, n/3), [n/3, 2n/3) and [2n/3, n), so the last third takes
			// the remainder. For example, n = 10 splits as 0–2, 3–5 and 6–9.
			for(int i = 0; i < waveform.size() / 3; i++){
				if(max < ((Integer)waveform.get(i)).floatValue())
					max = ((Integer)waveform.get(i)).floatValue();

				min = min > ((Integer)waveform.get(i)).floatValue() ? ((Integer)waveform.get(i)).floatValue()
						: min;
			}
			for(int i = waveform.size() / 3; i < (waveform.size() / 3) * 2; i++){
				if(max1 < ((Integer)waveform.get(i)).floatValue())
					max1 = ((Integer)waveform.get(i)).floatValue();

				min1 = min1 > ((Integer)waveform.get(i)).floatValue() ? ((Integer)waveform.get(i)).floatValue()
						: min1;
			}
			for(int i = (waveform.size() / 3) * 2; i < waveform.size(); i++){
				if(max2 < ((Integer)waveform.get(i)).floatValue())
					max2 = ((Integer)waveform.get(i)).floatValue();

				min2 = min2 > ((Integer)waveform.get(i)).floatValue() ? ((Integer)waveform.get(i)).floatValue()
						: min2;
			}

			// sub_base is the mean of the three maxima minus the mean of the three minima, and it
			// picks the divisor. With maxima of 3000 and minima of 500, sub_base is 2500, the
			// divisor is 3.15 and base_line is 9000 / 3.15, about 2857.
			sub_base = ((max + max1 + max2) / 3) - ((min + min1 + min2) / 3);
			float div_para = sub_base > 2800 ? 3.2F : sub_base <= 2800 && sub_base > 2230 ? 3.15F : 3.1F;
			float base_line = (max + max1 + max2) / div_para;

			int i = 0;
			do{
				int j = i + 1;
				peak_list.clear();
				peak_value_list.clear();
				// Each contiguous run above base_line yields one Peak at its highest sample,
				// taking the first one on ties. i moves through the run, so the outer loop resumes
				// after it.
				if(((Integer)waveform.get(i)).intValue() > base_line){
					peak_list.add((Integer)waveform.get(i));
					peak_value_list.add(Integer.valueOf(i));

					while((j < waveform.size() && ((Integer)waveform.get(j)).intValue() > base_line)){
						peak_list.add((Integer)waveform.get(j));
						peak_value_list.add(Integer.valueOf(j));
						i++;
						j++;
					}
					if(peak_list.size() > 0)
					{
						int max_value = ((Integer)peak_list.get(0)).intValue();
						int max_value_index = ((Integer)peak_value_list.get(0)).intValue();
						for(int m = 1; m < peak_list.size(); m++)
							if(max_value < ((Integer)peak_list.get(m)).intValue()){
								max_value = ((Integer)peak_list.get(m)).intValue();
								max_value_index = ((Integer)peak_value_list.get(m)).intValue();
							}

						peak.add(new Peak(max_value, max_value_index));
					}
				}

				i++;
			}while(i < waveform.size());
			if(peak.size() >= 15)
				return null;
			//合并相连的峰值
			if(peak.size() > 1){
				i = 0;
				do{
					if(Math.abs(((Peak)peak.get(i + 1)).getIndex()
										- ((Peak)peak.get(i)).getIndex())
							< minGap){
						if(((Peak)peak.get(i + 1)).getValue() > ((Peak)peak.get(i)).getValue())
							peak.remove(i);
						else
							peak.remove(i + 1);
					}else{
						i++;
					}
				}while(i < peak.size() - 1);
			}
			//2.查找峰值前后20个范围内的最小值
			for(i = 0; i < peak.size(); i++){
				float min_value = ((Peak)peak.get(i)).getValue();
				int min_value_index = ((Peak)peak.get(i)).getIndex();

				for(int j = ((Peak)peak.get(i)).getIndex(); j < ((Peak)peak.get(i)).getIndex() + 20; j++){
					if((j >= waveform.size()) || (min_value <= ((Integer)waveform.get(j)).intValue())) continue;
					min_value = ((Integer)waveform.get(j)).intValue();
					min_value_index = j;
				}

				Peak v = new Peak(min_value, min_value_index);
				trough_failed_list.add(v);
			}

			for(i = 0; i < peak.size(); i++){
				float min_value = ((Peak)peak.get(i)).getValue();
				int min_value_index = ((Peak)peak.get(i)).getIndex();
				// The backward window covers the peak and the 19 samples before it, but index 0 is
				// never taken, because j <= 0 is skipped.
				for(int j = ((Peak)peak.get(i)).getIndex(); j > ((Peak)peak.get(i)).getIndex() - 20; j--){
					if((j <= 0) || (min_value <= ((Integer)waveform.get(j)).intValue())) continue;
					min_value = ((Integer)waveform.get(j)).intValue();
					min_value_index = j;
				}

				Peak v = new Peak(min_value, min_value_index);
				trough_pending_list.add(v);
			}

			ResultLists result = new ResultLists(this);
			result.setRecords(peak);
			result.setPending(trough_pending_list);
			result.setFailed(trough_failed_list);
			return result;
		}

		return null;
	}

  	/**
  	 * Needs at least three peaks, otherwise it returns 0. Peaks at 0, 100 and 200 give a mean gap
  	 * of 100 samples, and 125*60/100 = 75 beats per minute.
  	 */
  	public final float computePulseRate(List data) {
		if(data.size() >= 3){
			float total = 0.0F;
			for(int i = 0; i < data.size() - 1; i++){
				total += Math.abs(((Peak)data.get(i + 1)).getIndex()
						- ((Peak)data.get(i)).getIndex());
			}
			float aver_pulse = total / (data.size() - 1);
			return ((sampleRate * 60) / aver_pulse);
		}
		return 0.0F;
	}
}
