/*
 * Collects positive samples into a list of peaks. A sample that differs from the last kept peak by
 * 0.12 or more goes to a pending list instead, and once pending holds more values than peaks, the
 * pending values replace the peaks, so a lasting change in level takes over. getTrimmedMean
 * averages the kept values from the eighth on, after dropping the extremes.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import java.util.ArrayList;
import java.util.List;

public final class PeakTracker {
	private List peaks = new ArrayList();
	private List pendingPeaks = new ArrayList();

	public final List getPeaks() {
		return peaks;
	}

	/**
	 * Returns true only when the sample was appended to peaks; non-positive and out-of-band
	 * samples return false. When peaks holds exactly one value, an out-of-band sample simply
	 * replaces it.
	 */
	public final boolean addSample(float sample) {
		if(sample <= 0.0F)
			return false;
		
		boolean isNormalized = false;

		if(peaks.size() > 0
				&& Math.abs(sample
						- ((Float)peaks.get(peaks.size() - 1)).floatValue()) >= 0.12){
			if(peaks.size() == 1){
				peaks.clear();
				peaks.add(Float.valueOf(sample));
			}else{
				pendingPeaks.add(Float.valueOf(sample));
				if(pendingPeaks.size() > peaks.size()){
					peaks.clear();
					peaks.addAll(pendingPeaks);
					pendingPeaks.clear();
				}
			}
			
			isNormalized = true;
		}

		if(!isNormalized)
			peaks.add(Float.valueOf(sample));
		
		return !isNormalized;
	}

	public final void reset() {
		if(peaks != null)
			peaks.clear();
		if(pendingPeaks != null)
			pendingPeaks.clear();
	}

	public final float getTrimmedMean() {
		int s, e, i;
		List sorted_peaks = new ArrayList();
		// sort the peaks from the 8th on in descending order
		for(s = 7; s < peaks.size(); s++){
			for(i = 0; i < sorted_peaks.size(); ++i ){
				if(((Float)peaks.get(s)).floatValue() >= ((Float)sorted_peaks.get(i)).floatValue())
					break;
			}
			sorted_peaks.add(i, ((Float)peaks.get(s)));
		}

		// Trims one value from each end when there are 5–8 sorted values, two when there are 9 or
		// more, and none below 5. For example, 10 peaks give 3 sorted values and no trimming.
		// Fewer than 8 peaks give 0 through the count guard.
		s = (sorted_peaks.size() >= 5 && sorted_peaks.size() < 9) ? 1 : ((sorted_peaks.size() >= 9) ? 2 : 0);
		
		float sum = 0, count = 0;
		for(e = sorted_peaks.size() - s, i = s; i < e; i++){
			sum += ((Float)sorted_peaks.get(i)).floatValue();
			count++;
		}
		
		return sum / (count == 0 ? 1 : count);
	}
}
