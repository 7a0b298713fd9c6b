package cn.com.callador.pocket_health.mobi.bp.activity;

/**
 * Holds six float readings, a status and an index for BPCheckActivity. The setters store values
 * without range checks. Any value never set stays 0.
 */
final class BpReadingData {
	BpReadingData(BPCheckActivity activity, byte marker) {
		this(activity);
	}

	private BpReadingData(BPCheckActivity activity) {
		this.activity = activity;
	}

	public final float getFirstValue() {
		return this.firstValue;
	}

	public final void setFirstValue(float firstValue) {
		this.firstValue = firstValue;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final float getSecondValue() {
		return this.secondValue;
	}

	public final void setSecondValue(float secondValue) {
		this.secondValue = secondValue;
	}

	/**
	 * This is the only place that changes index. It sets it back to 0.
	 */
	public final void resetIndex() {
		this.index = 0;
	}

	public final void setThirdValue(float thirdValue) {
		this.thirdValue = thirdValue;
	}

	public final float getThirdValue() {
		return this.thirdValue;
	}

	public final void setFourthValue(float fourthValue) {
		this.fourthValue = fourthValue;
	}

	public final void setFifthValue(float fifthValue) {
		this.fifthValue = fifthValue;
	}

	public final void setSixthValue(float sixthValue) {
		this.sixthValue = sixthValue;
	}

	private int index;
	private int status;
	private float firstValue;
	private float secondValue;
	private float thirdValue;
	private float fourthValue;
	private float fifthValue;
	private float sixthValue;

	final BPCheckActivity activity;
}
