/*
 * Sorts two-element Integer arrays so that a list of pairs ends up in ascending order of its
 * second entry.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import java.util.Comparator;

/**
 * Orders Integer pairs ascending by element 1. Element 0 is not compared.
 */
final class HourAverageComparator implements Comparator {
	HourAverageComparator(ChartQueryTask task) {
		this.task = task;
	}

	private int doCompare(Integer[] first, Integer[] second) {
		// This is plain subtraction: pairs {x, 40} and {y, 25} give 15, so the second pair sorts
		// first. Each array needs at least two elements.
		return first[1].intValue() - second[1].intValue();
	}

	@Override
	public final int compare(Object first, Object second) {
		return this.doCompare((Integer[]) first, (Integer[]) second);
	}

	final ChartQueryTask task;
}
