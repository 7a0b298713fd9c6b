/*
 * Orders Record objects by descending id; the stored activity is not used by compare.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import java.util.Comparator;

import cn.com.callador.pocket_health.mobi.bp.model.Record;

final class BPRecordComparator implements Comparator {

	final BPDataRestoreActivity activity;
	BPRecordComparator(BPDataRestoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int compare(Object arg0, Object arg1) {
		Record t = (Record) arg0;
		Record r = (Record) arg1;
		// Ids 5 then 9 give 9 - 5 = 4, which puts the record with id 9 first.
		return (int) (r.getId() - t.getId());
	}

}
