/*
 * Sorts boxed floats in ascending order by casting their difference to int. Values less than 1
 * apart compare equal, so 2.7 against 1.2 gives 1.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import java.util.Comparator;

final class DiffComparator implements Comparator {
	DiffComparator(BPCheckActivity activity) {
		this.activity = activity;
	}

	private int doCompare(Float first, Float second) {
		return (int) (first.floatValue() - second.floatValue());
	}

	@Override
	public final int compare(Object first, Object second) {
		return this.doCompare((Float) first, (Float) second);
	}
	
	final BPCheckActivity activity;
}
