package cn.com.callador.pocket_health.mobi.bp.calc;

public final class SmoothingFilter {
	private float smoothed;
	
	public SmoothingFilter() {
		smoothed = 0.0f;
	}

	/**
	 * The weights 53 and 203 add up to 256, so a constant input converges to itself. Starting from
	 * 0, smooth(100) returns about 20.7 and the next smooth(100) returns about 37.
	 */
	public final float smooth( float raw ) {
		// exponential moving average: new sample weighted 53/256, history 203/256
		smoothed = ( 53.0f * raw + smoothed * 203.0f ) / 256.0f;
		return smoothed;
	}
}
