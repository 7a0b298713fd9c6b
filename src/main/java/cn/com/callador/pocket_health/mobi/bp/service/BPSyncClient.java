/*
 * Wraps the server's mobiDataSync action. Most methods build a parameter map, post it to a URL
 * formed from CheckDataHolder's subtitle and a method name, and turn the reply into domain
 * objects. Map or List replies are read field by field through toString and parse calls; other
 * replies give null, 0 or the unchanged input. The save methods keep their URL and parameters in
 * lastUrl and lastParams, which getUuid and getValues expose through SyncDataSource. BPSaveTask
 * hands this client to RemoteDataSyncService after a failed upload.
 */
package cn.com.callador.pocket_health.mobi.bp.service;

import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.SyncDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BPSyncClient extends ServerApi implements SyncDataSource {

	/**
	 * URL of the most recent save request, which getUuid also returns as this source's id.
	 */
	private String lastUrl;
	/**
	 * The very map last posted by a save method, not a copy.
	 */
	private Map lastParams;

	public final long queryMaxCheckDate( long userId ) {
		Map params = new HashMap();
		params.put( "remoteUserId", Long.valueOf( userId ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=queryMaxBPCheckDate";
		Object result = this.post( url, params );
		// A null reply gives 0; otherwise the reply's text must parse as a long, so "42" gives 42L
		// and non-numeric text throws NumberFormatException.
		return ( result != null ) ? Long.valueOf( result.toString() )
				.longValue() : 0L;
	}

	public final Object saveCalibration( Measurement calibration ) {
		Map params = new HashMap();
		params.put( "id", Long.valueOf( calibration.getId() ) );
		// The remote user id is read through the current report, so a report and its user must be
		// set before calling; saveBPRecord has the same need.
		params.put( "remoteUserId", CheckDataHolder.getInstance()
				.getReport().getUser().getRemoteUserId() );
		params.put( "dbp", Float.valueOf( calibration.getDbp() ) );
		params.put( "sbp", Float.valueOf( calibration.getSbp() ) );
		params.put( "firstPtt", Float.valueOf( calibration.getFirstPtt() ) );
		params.put( "dbpParam", Float.valueOf( calibration.getDbpParam() ) );
		params.put( "sbpParam", Float.valueOf( calibration.getSbpParam() ) );
		params.put( "correctDate",
				DatabaseHelper.dateToSeconds( calibration.getCorrectDate() ) );
		params.put( "correctType", Integer.valueOf( calibration.getCorrectType() ) );
		params.put( "correctTimes", Integer.valueOf( calibration.getCorrectTimes() ) );
		params.put( "groupFlag", calibration.getGroupFlag() );
		params.put( "lowA", Float.valueOf( calibration.getLowA() ) );
		params.put( "lowB", Float.valueOf( calibration.getLowB() ) );
		params.put( "highA", Float.valueOf( calibration.getHighA() ) );
		params.put( "highB", Float.valueOf( calibration.getHighB() ) );
		params.put( "status", Integer.valueOf( calibration.getStatus() ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=saveBPInit";
		// lastUrl and lastParams are set only after post returns, so a throwing post leaves them
		// describing the previous request.
		Object result = this.post( url, params );
		this.lastUrl = url;
		this.lastParams = params;
		return result;
	}

	public final Object saveBPRecord( Record record ) {
		Map params = new HashMap();
		params.put( "id", Long.valueOf( record.getId() ) );
		params.put( "remoteUserId", CheckDataHolder.getInstance()
				.getReport().getUser().getRemoteUserId() );
		params.put( "dbp", Float.valueOf( record.getDbp() ) );
		params.put( "sbp", Float.valueOf( record.getSbp() ) );
		params.put( "ptt", Float.valueOf( record.getPtt() ) );
		params.put( "status", Integer.valueOf( record.getStatus() ) );
		params.put( "level", Integer.valueOf( record.getLevel() ) );
		params.put( "sbpLevel", Integer.valueOf( record.getSbpLevel() ) );
		params.put( "dbpLevel", Integer.valueOf( record.getDbpLevel() ) );
		params.put( "checkDate",
				DatabaseHelper.dateToSeconds( record.getCheckDate() ) );
		params.put( "ecgPoints", record.getEcgPoints() );
		params.put( "pulsePoints", record.getPulsePoints() );
		params.put( "heartRate", Integer.valueOf( record.getHeartRate() ) );
		// Sends the record's hashCode, the same value BPSaveService and SaveRunnable use to match
		// queued tasks.
		params.put( "hashCode", Integer.valueOf( record.hashCode() ) );
		
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=saveBPRecord";
		// Recorded before posting, so getUuid and getValues describe this request even when post
		// throws, and that is what BPSaveTask hands to RemoteDataSyncService after a failure.
		this.lastUrl = url;
		this.lastParams = params;
		Object result = this.post( url, params );
		// A Map reply must hold an id; it replaces the record's id, which BPSaveTask set to 0
		// before the upload.
		if ( result instanceof Map ) {
			Map resultMap = ( ( Map ) result );
			record.setId( Long.parseLong( resultMap.get( "id" )
					.toString() ) );
		}
		return result;
	}

	public final Object saveECGRecord( EcgRecord ecgRecord ) {
		Map params = new HashMap();
		params.put( "remoteUserId", ecgRecord.getUserId() );
		params.put( "heartRate", ecgRecord.getHeartRate() );
		params.put( "leakCount", ecgRecord.getLeakCount() );
		params.put( "stopCount", ecgRecord.getStopCount() );
		params.put( "irregularCount", ecgRecord.getIrregularCount() );
		params.put( "fastCount", ecgRecord.getFastCount() );
		params.put( "slowCount", ecgRecord.getSlowCount() );
		params.put( "beginDate",
				DatabaseHelper.dateToSeconds( ecgRecord.getStartDate() ) );
		params.put( "endDate", DatabaseHelper.dateToSeconds( ecgRecord.getEndDate() ) );
		params.put( "pointsData", ecgRecord.getWaveData() );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=saveECGRecord";
		// As in saveBPRecord, the request is remembered before the post.
		this.lastParams = params;
		this.lastUrl = url;
		Object result = this.post( url, params );
		// Only a Map reply updates the ECG record's id; any other reply leaves it unchanged.
		if ( result instanceof Map ) {
			Map resultMap = ( ( Map ) result );
			ecgRecord.setId( Long
					.parseLong( resultMap.get( "id" ).toString() ) );
		}
		return result;
	}

	@Override
	public final String getUuid() {
		// The request URL serves as the identifier, so two saves of the same kind share one id.
		return this.lastUrl;
	}

	public final List queryCalibrations( long userId, int flag ) {
		Map params = new HashMap();
		params.put( "remoteUserId", Long.valueOf( userId ) );
		params.put( "correctType", Integer.valueOf( flag ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=queryBPInits";
		Object result = this.post( url, params );
		// A non-List reply gives null, while an empty List gives an empty list.
		if ( result instanceof List ) {
			List resultList = ( List ) result;
			List calibrations = new ArrayList();
			for ( Iterator it = resultList.iterator(); it.hasNext(); ) {
				// Every field except groupFlag is read with toString, so a missing one throws
				// NullPointerException and a non-numeric one throws NumberFormatException.
				Map mapItem = ( ( Map ) it.next() );
				Measurement measurement = new Measurement();
				measurement.setId( Long.parseLong( mapItem.get( "id" )
						.toString() ) );
				measurement.setUserId( Long.parseLong( mapItem.get( "userId" )
						.toString() ) );
				measurement.setDbp( Float.parseFloat( mapItem.get( "dbp" )
						.toString() ) );
				measurement.setSbp( Float.parseFloat( mapItem.get( "sbp" )
						.toString() ) );
				measurement.setFirstPtt( Float.parseFloat( mapItem.get(
						"firstPtt" ).toString() ) );
				measurement.setDbpParam( Float.parseFloat( mapItem.get(
						"dbpParam" ).toString() ) );
				measurement.setSbpParam( Float.parseFloat( mapItem.get(
						"sbpParam" ).toString() ) );
				// correctDate arrives as seconds and goes back through secondsToDate, the inverse
				// of the dateToSeconds used by saveCalibration.
				measurement.setCorrectDate( DatabaseHelper
						.secondsToDate( Long.parseLong( mapItem.get(
								"correctDate" ).toString() ) ) );
				measurement.setCorrectType( Integer.parseInt( mapItem.get( "correctType" )
						.toString() ) );
				measurement.setCorrectTimes( Integer.parseInt( mapItem.get( "correctTimes" )
						.toString() ) );
				measurement.setGroupFlag( ( mapItem.get( "groupFlag" ) == null ) ? ""
						: mapItem.get( "groupFlag" ).toString() );
				measurement.setSbpParam( Float
						.parseFloat( mapItem.get( "sbpParam" ).toString() ) );
				measurement.setLowA( Float.parseFloat( mapItem.get( "lowA" )
						.toString() ) );
				measurement.setLowB( Float.parseFloat( mapItem.get( "lowB" )
						.toString() ) );
				measurement.setHighA( Float.parseFloat( mapItem.get( "highA" )
						.toString() ) );
				measurement.setHighB( Float.parseFloat( mapItem.get( "highB" )
						.toString() ) );
				measurement.setStatus( Integer
						.parseInt( mapItem.get( "status" ).toString() ) );
				calibrations.add( measurement );
			}
			return calibrations;
		}
		return null;
	}

	/**
	 * Overwrites the target's fields in place. pulsePoints and ecgPoints become empty strings when
	 * absent, while every other key must be present and parse as a number.
	 */
	private static void fillBPRecord( Record targetRecord, Map sourceMap ) {
		targetRecord.setId( Long.parseLong( sourceMap.get( "id" )
				.toString() ) );
		targetRecord.setUserId( Long.parseLong( sourceMap.get( "userId" )
				.toString() ) );
		targetRecord.setDbp( Float.parseFloat( sourceMap.get( "dbp" )
				.toString() ) );
		targetRecord.setSbp( Float.parseFloat( sourceMap.get( "sbp" )
				.toString() ) );
		targetRecord.setPtt( Float.parseFloat( sourceMap.get( "ptt" )
				.toString() ) );
		// checkDate arrives in seconds, matching the dateToSeconds value saveBPRecord sends.
		targetRecord
				.setCheckDate( DatabaseHelper.secondsToDate( Long
						.parseLong( sourceMap.get( "checkDate" ).toString() ) ) );
		targetRecord.setPulsePoints( sourceMap.get( "pulsePoints" ) == null ? ""
				: sourceMap.get( "pulsePoints" ).toString() );
		targetRecord.setEcgPoints( sourceMap.get( "ecgPoints" ) == null ? ""
				: sourceMap.get( "ecgPoints" ).toString() );
		targetRecord.setLevel( Integer.parseInt( sourceMap.get( "level" )
				.toString() ) );
		targetRecord.setSbpLevel( Integer.parseInt( sourceMap.get( "sbpLevel" )
				.toString() ) );
		targetRecord.setDbpLevel( Integer.parseInt( sourceMap.get( "dbpLevel" )
				.toString() ) );
		targetRecord.setHeartRate( Integer.parseInt( sourceMap.get( "heartRate" )
				.toString() ) );
		targetRecord
				.setStatus( Integer.parseInt( sourceMap.get( "status" ).toString() ) );
	}

	public final List queryBPRecords( long userId, String startDate,
			String endDate, int deleteStatus ) {
		Map params = new HashMap();
		params.put( "remoteUserId", Long.valueOf( userId ) );
		params.put( "beginDate", startDate );
		params.put( "endDate", endDate );
		// waveFormFlag is sent as the string "true", both here and in queryBPRecordsByDays.
		params.put( "waveFormFlag", "true" );
		params.put( "deleteStatus", Integer.valueOf( deleteStatus ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=queryBPRecords";
		Object result = this.post( url, params );
		if ( result instanceof List ) {
			List resultList = ( List ) result;
			List records = new ArrayList();
			for ( Iterator it = resultList.iterator(); it.hasNext(); ) {
				Map mapItem = ( ( Map ) it.next() );
				Record record = new Record();
				BPSyncClient.fillBPRecord( record, mapItem );
				records.add( record );
			}
			return records;
		}
		return null;
	}

	public final Map queryBPRecordsByDays( long userId,
			List daysFlag ) {
		Map params = new HashMap();
		params.put( "remoteUserId", Long.valueOf( userId ) );
		params.put( "daysFlag", daysFlag );
		params.put( "waveFormFlag", "true" );
		// Unlike queryBPRecords, the delete status is fixed at 0 here.
		params.put( "deleteStatus", Integer.valueOf( 0 ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=queryBPRecordsMap";
		Object result = this.post( url, params );
		if ( result instanceof Map ) {
			Map resultMap = ( ( Map ) result );
			Map recordsMap = new HashMap();
			// Each reply key must be a String mapping to a List of record maps. The result keeps
			// the same keys with parsed Records, and a key with an empty list maps to an empty
			// list.
			for ( Iterator it = resultMap.keySet().iterator(); it.hasNext(); ) {
				String key = ( String ) it.next();
				List resultList = ( List ) resultMap.get( key );
				List records = new ArrayList();
				for ( Iterator it2 = resultList.iterator(); it2.hasNext(); ) {
					Map mapItem = ( ( Map ) it2.next() );
					Record record = new Record();
					BPSyncClient.fillBPRecord( record, mapItem );
					records.add( record );
				}
				recordsMap.put( key, records );
			}
			return recordsMap;
		}
		return null;
	}

	public final Map queryECGSummary( Map params ) {
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=queryECGSummaryInfo";
		Object result = this.post( url, params );
		// Returns null when the reply is not a Map. Its values must all parse as longs.
		if ( !( result instanceof Map ) ) {
			return null;
		}
		Map entry = ( ( Map ) result );
		Map actions = new HashMap();
		// Each value goes through toString first, so a reply value of "12" or the number 12 both
		// become Long 12.
		for ( Iterator it = entry.keySet().iterator(); it.hasNext(); ) {
			String key = ( String ) it.next();
			actions.put( key, Long.parseLong( entry.get( key ).toString() ) );
		}
		return actions;
	}

	public final void deleteBPRecord( long recordId, long userId ) {
		Map params = new HashMap();
		params.put( "id", Long.valueOf( recordId ) );
		params.put( "remoteUserId", Long.valueOf( userId ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=deleteBPRecord";
		// The reply is ignored, and lastUrl and lastParams are left untouched; deleteECGRecord
		// does the same.
		this.post( url, params );
	}

	public final void saveBPSetting( TimeSpan setting ) {
		Map params = new HashMap();
		params.put( "remoteUserId", Long.valueOf( setting.getUserId() ) );
		params.put( "medicalHistory", Integer.valueOf( setting.getMedicalHistory() ) );
		params.put( "takeMedicineTime", Integer.valueOf( setting.getTakeMedicineTime() ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=saveBPSetting";
		// Remembered before the post, as in saveBPRecord.
		this.lastParams = params;
		this.lastUrl = url;
		this.post( url, params );
	}

	public final void updateBPRecordsBatch( StringBuffer flags, long userId ) {
		// Each character is XORed with 109 in place, so the caller's buffer changes too. Applying
		// it twice restores the text: 'a' (97) becomes char 12, and 12 becomes 97 again.
		int length = flags.length();
		int i = 0;
		for ( ; i < length; i++ ) {
			flags.setCharAt( i, ( char ) ( flags.charAt( i ) ^ 109 ) );
		}
		Map params = new HashMap();
		params.put( "remoteUserId", Long.valueOf( userId ) );
		params.put( "data", flags.toString() );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=updateBPRecordsBatch";
		this.post( url, params );
	}

	public final Record queryBPRecord( Record recordTemplate ) {
		Map params = new HashMap();
		params.put( "id", Long.valueOf( recordTemplate.getId() ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=queryBPRecord";
		Object result = this.post( url, params );
		// Fills the given record in place on a Map reply and returns that same object either way,
		// so a non-Map reply returns the template unchanged.
		if ( result instanceof Map ) {
			Map resultMap = ( ( Map ) result );
			BPSyncClient.fillBPRecord( recordTemplate, resultMap );
		}
		return recordTemplate;
	}

	public final TimeSpan queryBPSetting( long userId ) {
		Map params = new HashMap();
		params.put( "remoteUserId", Long.valueOf( userId ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=queryBPSetting";
		Object result = this.post( url, params );
		TimeSpan setting = null;
		// Only medicalHistory and takeMedicineTime are filled, and a non-Map reply gives null.
		if ( result instanceof Map ) {
			Map resultMap = ( ( Map ) result );
			setting = new TimeSpan();
			setting.setMedicalHistory( Integer.parseInt( resultMap.get(
					"medicalHistory" ).toString() ) );
			setting.setTakeMedicineTime( Integer.parseInt( resultMap.get(
					"takeMedicineTime" ).toString() ) );
		}
		return setting;
	}

	@Override
	public final Map getValues() {
		// Null until a save method has run.
		return this.lastParams;
	}

	public final void deleteECGRecord( long recordId, long userId ) {
		Map params = new HashMap();
		params.put( "id", Long.valueOf( recordId ) );
		params.put( "remoteUserId", Long.valueOf( userId ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=deleteECGRecord";
		this.post( url, params );
	}

	public final void saveHealthData( Map params ) {
		// The base URL comes from the inherited appConfig instead of CheckDataHolder, and the
		// last* fields are set only after post returns.
		String url = appConfig.getSubtitle()
				+ "/mobiDataSync.action?method=saveHealthData";
		super.post( url, params );
		this.lastUrl = url;
		this.lastParams = params;
	}

	public final List queryNotInitedBPRecords( long remoteUserId,
			long recordId ) {
		Map params = new HashMap();
		params.put( "remoteUserId", Long.valueOf( remoteUserId ) );
		params.put( "recordId", Long.valueOf( recordId ) );
		String url = CheckDataHolder.getInstance().getSubtitle()
				+ "/mobiDataSync.action?method=queryNotInitedBPRecords";
		Object result = this.post( url, params );
		// Returns the reply list as is, without converting its elements, or null for any other
		// reply.
		return result instanceof List ? ( List ) result : null;
	}
}
