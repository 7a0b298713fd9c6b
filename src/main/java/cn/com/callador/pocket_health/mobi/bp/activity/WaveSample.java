/*
 * Holds one sample's values in fields that are set one at a time, with nothing checked or derived.
 * Only systolic, diastolic and ratio have getters, and every field reads as zero until its setter
 * runs.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

final class WaveSample {
	/**
	 * The marker byte takes no part in building the object. This constructor just calls the
	 * one-argument constructor.
	 */
	WaveSample(BPCheckActivity activity, byte marker) {
		this(activity);
	}

	WaveSample(BPCheckActivity activity) {
		this.activity = activity;
	}

	public final float getSystolic() {
		return this.firstValue;
	}

	public final void setSystolic(float firstValue) {
		this.firstValue = firstValue;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final float getDiastolic() {
		return this.secondValue;
	}

	public final void setDiastolic(float secondValue) {
		this.secondValue = secondValue;
	}

	/**
	 * Sets index back to 0; setIndex gives the sample number afterwards.
	 */
	public final void resetIndex() {
		this.index = 0;
	}

	public final void setRatio(float thirdValue) {
		this.thirdValue = thirdValue;
	}

	public final float getRatio() {
		return this.thirdValue;
	}

	public final void setSensitivityA(float fourthValue) {
		this.fourthValue = fourthValue;
	}

	public final void setSensitivityB(float fifthValue) {
		this.fifthValue = fifthValue;
	}

	public final void setDiffFromBaseline(float sixthValue) {
		this.sixthValue = sixthValue;
	}

	/**
	 * Starts at 0 and changes only through setIndex or resetIndex.
	 */
	private int index;
	private int status;
	/**
	 * Backs getSystolic and setSystolic, as secondValue backs the diastolic pair and thirdValue
	 * the ratio pair.
	 */
	private float firstValue;
	private float secondValue;
	private float thirdValue;
	private float fourthValue;
	private float fifthValue;
	private float sixthValue;

	final BPCheckActivity activity;
}
