/*
 * Turns each buffer of detected peaks into a ratio, then into blood-pressure readings and running
 * averages. processSamples runs once per buffer. It rejects buffers whose two estimates are zero
 * or too far apart. It measures the gap from each peaks2 peak to the next peaks peak and scales
 * the mean gap into a ratio. That ratio is mapped to systolic and diastolic values, either by
 * linear gains or through BpRecordUtil. sampleCount, ratioList and readingList persist across
 * calls until resetState, and idleCounter fires onIdleTimeout after repeated rejections.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;
import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Peak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 掌诊和快速掌诊 共用
 */
public abstract class BPCheckActivity extends ECGWaveBaseActivity {

	/**
	 * Rates that waveView computes from peaks and from peaks2 for the latest buffer; every
	 * non-null call overwrites them.
	 */
	protected float systolicEstimate;
	protected float diastolicEstimate;
	/**
	 * Counts accepted buffers since resetState: ratios are collected from the 8th to the 22nd, and
	 * coefficients apply after the 7th.
	 */
	protected int sampleCount;
	/**
	 * Holds ratios from accepted buffers 8 through 22, collected only while isValid holds; 15
	 * entries are expected at buffer 22.
	 */
	protected List<Float> ratioList = new ArrayList<Float>();
	/**
	 * The insertion search keeps this in descending systolic order, so trimming its ends drops the
	 * highest and lowest readings.
	 */
	protected List<WaveSample> readingList = new ArrayList<WaveSample>();

    /**
     * Consecutive buffers whose estimates were zero or too far apart.
     */
    private int idleCounter;

    /**
     * 处理缓冲区数据
     */
	protected final boolean processSamples(Measurement data, List<Peak> peaks, List<Peak> peaks2) {

        // isValid is true when the stored coefficients must be rebuilt; it gates ratio collection
        // and the sbp baseline check.
        boolean isValid;
        float sbp = 0;
        float dbp = 0;
        float cycle = 0;
        List<Float> cycleList = new ArrayList<Float>();
        // A null measurement rejects the buffer without ticking the idle counter.
        if (data == null) {
            return false;
        }
        // 没有缓存的系数时为true，此时需要重新计算系数S
        isValid = data.getId() == 0 || data.getSbpParam() == 0 || data.getDbpParam() == 0;

        // 收缩压和扩张压周期值

        systolicEstimate = waveView.computePulseRate(peaks);
        diastolicEstimate = waveView.computePulseRate(peaks2);

        // The estimates are shown before validation, zeros included.
        showPressure(systolicEstimate, diastolicEstimate);
        // 检测采样点是否过大（即手指移动）
        if ((systolicEstimate == 0.0F) || (diastolicEstimate == 0.0F) || (Math.abs(diastolicEstimate - systolicEstimate) >= getMaxDiff())) {
            // Only this rejection ticks the idle counter; later rejections leave it unchanged.
            // Example: with getMaxDiff 10, estimates 70 and 82 are rejected.
            tickIdle();
            return false;
        }
        // 停顿计数器清零
        idleCounter = 0;

        // 显示平均值
        if (diastolicEstimate > 0 && systolicEstimate > 0) {
            // The mean is truncated: 70.6 and 71.9 give 71.
            int iMean = (int) ((systolicEstimate + diastolicEstimate) / 2.0F);
            onMeanEstimate(iMean);
        }

        // 如果基线值没有值,则显示取不到脉压
        if (isValid && data.getSbp() == 0) {
            return false;
        }

        if (data.getDbp() == 0) {
            return false;
        }

        // Each list needs at least two peaks to form one interval.
        if (peaks.size() < 2 || peaks2.size() < 2) {
            return false;
        }
        // The mean of the two estimates goes to setRateWindow; after that, cycle is reused to hold
        // each gap.
        cycle = (diastolicEstimate + systolicEstimate) / 2;
        super.setRateWindow(cycle);


        // 周期数组
        float endIndex;
        float peakIndex;
        // For each neighbouring pair in peaks2, the first peaks entry strictly between them gives
        // the gap. For example, 10 and 60 with a peak at 35 give 25. A pair with no such peak adds
        // nothing.
        for (int i = 0; i < peaks2.size() - 1; i++) {
            // 舒张波前值
            endIndex = peaks2.get(i).getIndex();

            // 舒张波后值
            peakIndex = peaks2.get(i + 1).getIndex();
            float peakAfterValue;

            // 单个波段内的收缩压与舒张压之差
            peakAfterValue = 0;// 没有找到收缩压时为0
            for (int j = 0; j < peaks.size(); j++) {
                float temp = peaks.get(j).getIndex(); // 收缩压的index

                // 当收缩压index大于舒张压时
                if (temp > endIndex && temp < peakIndex) {
                    peakAfterValue = peaks.get(j).getIndex();
                    break;
                }
            }

            if (peakAfterValue != 0) { // 在单个波段中存在收缩压
                cycle = peakAfterValue - endIndex;
                cycleList.add(Math.abs(cycle));
            }
        }

        // 过滤波段中收缩压与舒张压差
        // 删除相邻波谷差较大点
        // 排序
        if (cycleList.size() > 0) {
            // After sorting, more than four gaps lose two from each end, three or four gaps lose
            // one, and one or two are kept. For example, 6 gaps leave 2 to average.
            Collections.sort(cycleList, new DiffComparator(this));

            if (cycleList.size() > 4) {
                cycleList.remove(0);
                cycleList.remove(0);
                cycleList.remove(cycleList.size() - 1);
                cycleList.remove(cycleList.size() - 1);
            } else if (cycleList.size() > 2) {
                cycleList.remove(0);
                cycleList.remove(cycleList.size() - 1);
            }

            float avg = 0;
            for (int i = 0; i < cycleList.size(); i++) {
                avg += cycleList.get(i);
            }

            // endIndex now holds the ratio, the mean gap times 0.008: a mean gap of 50 gives 0.4.
            endIndex = (avg / cycleList.size()) * 0.008F;
        } else {
            endIndex = 0;
        }

        // 如果比率过大或过小
        if ((endIndex >= 0.8F) || (endIndex <= 0.1F)) {
            // A ratio is accepted only strictly between 0.1 and 0.8, that is, for a mean gap
            // between 12.5 and 100.
            return false;
        }

        // 采样点计数器递增
        sampleCount++;
        showProgress(endIndex, sampleCount);

        // 记录第8~22个比率，用于系数S的取值
        if (sampleCount > 7 && sampleCount <= 22 && isValid) {
            // Buffers 8 to 22 give exactly 15 ratios if isValid holds for the whole run.
            ratioList.add(endIndex);
        }

        // At buffer 22 the ratios are sorted and two are dropped from each end. The mean of the
        // remaining 11 is stored as firstPtt.
        if (sampleCount == 22) {
            if (ratioList.size() == 15 && isValid) {
                // 对list进行排序
                Collections.sort(ratioList, new RatioComparator(this));

                // 去掉最大和最小值后计算中间有效值的平均值
                if (ratioList.size() >= 10) {
                    ratioList.remove(0);
                    ratioList.remove(0);
                    ratioList.remove(ratioList.size() - 1);
                    ratioList.remove(ratioList.size() - 1);
                } else {
                    ratioList.remove(0);
                    ratioList.remove(ratioList.size() - 1);
                }

                float avg = 0;
                for (int i = 0; i < ratioList.size(); i++) {
                    float ratio = ratioList.get(i);
                    avg += ratio;
                }

                // 得到系数S
                avg = avg / ratioList.size();
                data.setFirstPtt(avg);

            }

        }
        // 模式3：按线性系数计算
        if (data.getCorrectType() == 3) {
            // 保存开始值，备用
            int startCount = this.sampleCount;

            // 高压记录
            if (data.getLowA() != 0 && data.getLowB() != 0 && data.getHighA() != 0 && data.getHighB() != 0) {
                // Linear mode: for example, ratio 0.4 with highA -100 and highB 160 gives sbp 120.
                sbp = endIndex * data.getHighA() + data.getHighB();
                dbp = endIndex * data.getLowA() + data.getLowB();
            }

        } else {
            // In other modes BpRecordUtil fills in the measurement before its coefficients are
            // read.
            BpRecordUtil.fillMissingValues(data);

            if (isValid && data.getSbpParam() != 0) {
                data.getDbpParam();
            }

            // Each coefficient applies only when it is nonzero and only after the 7th accepted
            // buffer.
            if (data.getSbpParam() != 0 && this.sampleCount > 7) {
                sbp = BpRecordUtil.calcSbp(data, endIndex);
            }

            if (data.getDbpParam() != 0 && this.sampleCount > 7) {
                dbp = BpRecordUtil.calcDbp(data, endIndex);
            }
        }
        // The buffer still counts as accepted when no pressure pair is produced.
        if (sbp == 0 || dbp == 0) {
            return true;
        }

        int insertIndex = readingList.size();

        // The new reading goes before the first stored one whose systolic is not above sbp, so an
        // equal value lands ahead of older ones.
        for (int i = 0; i < readingList.size(); i++) {
            if (sbp >= readingList.get(i).getSystolic()) {
                insertIndex = i;
                break;
            }
        }

        WaveSample reading = new WaveSample(this);
        reading.setSystolic(sbp);
        reading.setDiastolic(dbp);
        reading.setRatio(endIndex);
        reading.setSensitivityA(data.getDbpParam());
        reading.setSensitivityB(data.getSbpParam());
        reading.resetIndex();
        reading.setIndex(sampleCount);
        reading.setDiffFromBaseline(sbp - data.getDbp());

        readingList.add(insertIndex, reading);

        float averageSystolic = 0;
        float averageDiastolic = 0;
        float averageRatio = 0;
        int validCount = 0;
        // 去头去尾
        int processCount = 0;
        // Trim one reading from each end when there are 5 to 8 readings and two when there are 9
        // or more; with fewer than 5, all are used.
        if (readingList.size() >= 5 && readingList.size() < 9) {
            processCount = 1;
        } else if (readingList.size() >= 9) {
            processCount = 2;
        }
        for (int i = processCount; i < readingList.size() - processCount; i++) {
            reading = readingList.get(i);

            // Readings with diastolic outside 50 to 130 or systolic outside 60 to 250 are left out
            // of the averages.
            if (reading.getDiastolic() < 50 || reading.getDiastolic() > 130 || reading.getSystolic() < 60 || reading.getSystolic() > 250) {
                continue;
            }

            averageSystolic += reading.getSystolic();
            averageDiastolic += reading.getDiastolic();
            averageRatio += reading.getRatio();
            validCount++;
        }

        // If no reading passes, dividing by 1 reports zeros instead of NaN.
        if (validCount == 0) {
            validCount = 1;
        }
        averageSystolic = averageSystolic / validCount;
        averageDiastolic = averageDiastolic / validCount;
        averageRatio = averageRatio / validCount;
        showPressureAndPulse(averageSystolic, averageDiastolic, averageRatio);
        return true;
	
	}

	/**
	 * Receives the trimmed, range-filtered averages each time a reading is added.
	 */
	protected abstract void showPressureAndPulse(float averageSystolic, float averageDiastolic, float averageRatio);

	/**
	 * Receives the ratio and the updated count for every accepted buffer.
	 */
	protected abstract void showProgress(float ratio, int count);

	protected abstract void onMeanEstimate(int mean);
	
	
	/**
	 * A difference between the estimates equal to or above this value rejects the buffer.
	 */
	protected abstract float getMaxDiff();

	protected abstract void showPressure(float systolic, float diastolic);

	/**
	 * 当连续60次没有有效采样点时，触发此方法
	 */
	protected abstract void onIdleTimeout();
	
	
	/**
	 * Clears the per-session state; idleCounter keeps its value.
	 */
	protected final void resetState() {
		this.sampleCount = 0;
		this.ratioList.clear();
		this.readingList.clear();
	}
	/**
	 * Each call counts one rejected estimate; the 60th in a row calls onIdleTimeout and restarts
	 * the count.
	 */
	protected final void tickIdle() {
        this.idleCounter++;

        if (this.idleCounter >= 60) {// 当连续60次没有有效采样点时
        	this.onIdleTimeout();
            this.idleCounter = 0;
        }

    }
}
