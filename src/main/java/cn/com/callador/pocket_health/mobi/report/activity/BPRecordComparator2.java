/*
 * Sorts Record objects by descending id: compare returns r2's id minus r1's id as an int, so ids 9
 * and 4 put 9 first.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import java.util.Comparator;

import cn.com.callador.pocket_health.mobi.bp.model.Record;

/**
 * 数据排序
 */
final class BPRecordComparator2 implements Comparator {

	final BPReportGridActivity activity;

	BPRecordComparator2(BPReportGridActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int compare(Object a, Object b) {
		Record r1 = (Record) a;
		Record r2 = (Record) b;
		return (int) (r2.getId() - r1.getId()); // 数据越大的放得越前面
	}

}
