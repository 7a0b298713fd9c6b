package cn.com.callador.pocket_health.mobi.bp.activity;

import java.util.Comparator;

import cn.com.callador.pocket_health.mobi.bp.model.Record;

/**
 * Orders records ascending by getPtt(). The difference is scaled by 1000 before truncation, so
 * 0.25 apart gives 250. Differences under 0.001 compare equal.
 */
final class MonthRecordComparator implements Comparator {
	MonthRecordComparator(ChartQueryTask task) {
		this.task = task;
	}

	private int doCompare(Record first, Record second) {
		return (int) ((first.getPtt() - second.getPtt()) * 1000.0F);
	}

	@Override
	public final int compare(Object first, Object second) {
		return this.doCompare((Record) first, (Record) second);
	}

	final ChartQueryTask task;
}
