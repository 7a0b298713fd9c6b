/*
 * Carries one blood-pressure record through local and remote storage in resumable steps. The
 * constructor writes the record to the local database and resets the user's cached BP report.
 * saveAll then uploads the record, stores the analysis, saves the ECG record, and builds and
 * stores a health measurement. A flag per step lets a later call skip steps already done.
 * CheckDataHolder's getAge value picks where data goes: 0 keeps everything local, and 2 writes the
 * measurement both locally and remotely.
 */
package cn.com.callador.pocket_health.mobi.bp.service;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.base_check.report.ReportHelper;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;
import cn.com.callador.pocket_health.mobi.bp.calc.BpReportCache;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class BPSaveTask {
	private boolean active;
	private boolean done;
	private Record record;
	private float sbp, dbp;
	/**
	 * Each flag turns true once its step has run, or for the record upload once it has succeeded;
	 * none is reset, so repeated saveAll calls resume at the first unfinished step.
	 */
	private boolean recordSaved, analysisSaved, ecgSaved, reportSaved;
	private EcgRecord ecgRecord;
	final BPSaveService service;

	public BPSaveTask( BPSaveService service, Record record, float sbp,
			float dbp, EcgRecord ecgRecord ) {
		this.service = service;
		this.record = record;
		this.sbp = sbp;
		this.dbp = dbp;
		this.ecgRecord = ecgRecord;
		this.active = true;
		DatabaseHelper dbHelper = new DatabaseHelper( service
				.getApplicationContext() );
		dbHelper.saveBpRecord( record );
		// Clears the id after the local write, so the upload in saveAll sends id 0 and takes the
		// id from the server's reply.
		record.setId( 0L );
		dbHelper.close();
		// Skipped when there is no report or no user, in which case no cache reset happens.
		if ( CheckDataHolder.getInstance().getReport() != null
				&& CheckDataHolder.getInstance().getReport().getUser() != null ) {
			BpReportCache.resetBpCache( service.getApplicationContext(),
					CheckDataHolder.getInstance().getReport().getUser().getId(),
					record.getCheckDate().getTime(), false );
		}
	}

	public final void setActive( boolean active ) {
		this.active = active;
	}
	
	public final boolean isActive() {
		return this.active;
	}
	private Measurement report;
	
	public final void saveAll( boolean keepGoing ) {
		DatabaseHelper dbHelper = new DatabaseHelper( service
				.getApplicationContext() );
		BPSyncClient syncClient = new BPSyncClient();
		boolean localMode = ( CheckDataHolder.getInstance().getAge() == 0 );
		boolean updated = false;
		// Pressures are copied only while both are positive and the analysis is unsaved; a task
		// built with 0.0f values keeps the record's own pressures and never runs the analysis
		// step.
		if ( !analysisSaved && sbp > 0.0f && dbp > 0.0f ) {
			record.setSbp( sbp );
			record.setDbp( dbp );
			updated = true;
		}
		try {
			if ( !recordSaved ) {
				if ( !localMode ) {
					syncClient.saveBPRecord( record );
					RemoteDataSyncService.deleteTask(
							service.getApplicationContext(), this.toString() );
				}
				recordSaved = true;
			}
		} catch ( Exception e ) {
			// A failed upload saves a sync task keyed by this object's toString. With keepGoing
			// false the database is closed and an unchecked exception carrying the error's text
			// escapes. Otherwise recordSaved stays false and the later steps still run.
			RemoteDataSyncService.saveTask( service.getApplicationContext(),
					syncClient, this.toString() );
			e.printStackTrace();
			if ( !keepGoing ) {
				dbHelper.close();
				throw BPSaveTask.rethrow( new Exception( e.toString() ) );
			}
		}
		// updated is recomputed on every call, so the analysis is saved on the first call where
		// the upload has succeeded and both pressures are positive.
		if ( recordSaved && updated ) {
			new BpRecordUtil();
			BpRecordUtil.saveRecord( service.getApplicationContext(), sbp, dbp,
					record.getPtt(), 0L );
			analysisSaved = true;
		}
		if ( !ecgSaved ) {
			if ( localMode ) {
				dbHelper.saveEcgRecord( ecgRecord );
			} else {
				try {
					syncClient.saveECGRecord( ecgRecord );
				} catch ( Exception e ) {
					// A failed ECG upload only submits this client to RemoteDataSyncService;
					// ecgSaved still becomes true, so this step does not run again.
					RemoteDataSyncService.submitTask(
							service.getApplicationContext(), syncClient );
				}
			}
			ecgSaved = true;
		}
		if ( !reportSaved ) {
			// Built once and kept in the field, so a later call reuses it instead of reading
			// CheckDataHolder again.
			if ( report == null ) {
				CheckRecord checkRecord = CheckDataHolder.getInstance()
						.getReport();
				// The age used for the rule lookup counts the birth year as one: born in year Y
				// and checked in year Y+34 gives 35.
				List rules = CheckRulesLoader.findRulesFor( "heartRate",
						Calendar.getInstance().get( Calendar.YEAR )
								- checkRecord.getUser().getYearOfBirth() + 1, checkRecord
								.getUser().getSex() );
				CheckData rule = CheckRulesLoader.findRule(
						this.record.getHeartRate(), rules );
				report = new Measurement();
				report.setUserId( checkRecord.getUser().getId() );
				report.setOxygen( checkRecord.getRecordType() );
				report.setHeartRate( this.record.getHeartRate() );
				report.setBodyTemperature( checkRecord.getScore() );
				report.setCheckDate( new Date() );
				report.setHealthLevel( rule.getPrecision() );
				report.setOxygenRuleId( 0 );
				report.setHeartRateRuleId( rule.getKind() );
				report.setWaveFormData( this.record.getPulsePoints() );
			}
			// Value 0 saves only locally, 2 saves locally and uploads, and any other value only
			// uploads.
			if ( CheckDataHolder.getInstance().getAge() == 0
					|| CheckDataHolder.getInstance().getAge() == 2 ) {
				dbHelper.saveHealthCheck( report );
			}
			if ( !( CheckDataHolder.getInstance().getAge() == 0 ) ) {
				Map params = ReportHelper.buildUploadParams( report );
				// Put after buildUploadParams, so it replaces any waveFormData entry that call
				// produced.
				params.put( "waveFormData", this.record.getPulsePoints() );
				try {
					syncClient.saveHealthData( params );
				} catch ( Exception e ) {
					RemoteDataSyncService.submitTask(
							service.getApplicationContext(), syncClient );
				}
			}
			reportSaved = true;
		}
		dbHelper.close();
	}
	public final boolean isDone() {
		return this.done;
	}
	
	public final void markDone() {
		this.done = true;
	}
	
	public final Record getRecord() {
		return this.record;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown ) throws T {
		// Declared to return RuntimeException so callers can write throw rethrow(...); it always
		// throws and never returns.
		throw ( T ) thrown;
	}
}
