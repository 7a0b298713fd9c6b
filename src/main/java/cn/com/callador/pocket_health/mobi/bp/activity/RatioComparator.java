/*
 * Sorts boxed floats in ascending order with Float.compare, so a difference below 1 still counts.
 * Unboxing a null argument throws NullPointerException.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import java.util.Comparator;

final class RatioComparator implements Comparator {
	final BPCheckActivity activity;

	RatioComparator(BPCheckActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int compare(Object a, Object b) {
		Float ratio1 = (Float) a;
		Float ratio2 = (Float) b;
		return Float.compare(ratio1, ratio2);
	}
}
