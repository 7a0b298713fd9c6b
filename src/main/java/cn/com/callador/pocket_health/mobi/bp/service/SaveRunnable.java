/*
 * Queues one BPSaveTask for the current report's blood-pressure record while holding the service's
 * lock, then notifies on that lock. A record whose hashCode matches a queued task is not queued
 * again. With keepExisting true, or with no report or record, nothing is queued and the run only
 * notifies.
 */
package cn.com.callador.pocket_health.mobi.bp.service;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import java.util.Iterator;

final class SaveRunnable implements Runnable {
	private final float sbp;
	private final float dbp;
	final BPSaveService service;
	private final boolean keepExisting;
	SaveRunnable( BPSaveService service, boolean keepExisting, float sbp,
			float dbp ) {
		this.service = service;
		this.keepExisting = keepExisting;
		this.sbp = sbp;
		this.dbp = dbp;
	}

	@Override
	public final void run() {
		synchronized ( service.lock ) {

			if ( CheckDataHolder.getInstance().getReport() != null ) {
				Record record = CheckDataHolder.getInstance().getReport()
						.getBpRecord();
				EcgRecord ecgRecord = CheckDataHolder.getInstance().getReport()
						.getEcgRecord();
				// Duplicates are found by hashCode alone, and a match still notifies before
				// returning.
				if ( record != null && !keepExisting ) {
					for ( Iterator it = service.pendingSaves.iterator(); it.hasNext(); ) {
						BPSaveTask task = ( BPSaveTask ) it.next();
						if ( task.getRecord().hashCode() == record.hashCode() ) {
							// already queued
							service.lock.notify();
							return;
						}
					}
					// The task constructor writes the record to the local database while this
					// thread holds lock.
					BPSaveTask task = new BPSaveTask( service, record, sbp,
							dbp, ecgRecord );
					service.pendingSaves.add( task );
				}
			}
			service.lock.notify();
		}
	}
}
