package cn.com.callador.pocket_health.mobi.bp.activity;

import java.util.Comparator;

/**
 * Orders Float objects ascending by Float.compare; both arguments must be Float, and activity
 * plays no part.
 */
final class RatioComparator implements Comparator {
	final BPCheckActivity activity;

	RatioComparator(BPCheckActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int compare(Object obj1, Object obj2) {
		Float arg1 = (Float) obj1;
		Float arg2 = (Float) obj2;
		return Float.compare(arg1, arg2);
	}
}
