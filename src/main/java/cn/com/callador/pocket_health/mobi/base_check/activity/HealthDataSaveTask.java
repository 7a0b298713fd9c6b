/*
 * Background task run after an all-in-one check that persists and uploads the results held in the
 * CheckDataHolder singleton and in the activity's fields. Blood-pressure and ECG records are saved
 * to the local database, sent through BPSyncClient, or both, depending on getAge(). Oxygen, heart
 * rate and temperature are then graded against the activity's rule ranges into a Measurement,
 * which is stored locally and/or posted on a new thread. If the check ran for at least ten
 * seconds, raw wave and parameter data are posted to the debug URL on further threads, with a
 * second, larger parameter set when oxygen and heart rate are both known.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.base_check.report.ReportHelper;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class HealthDataSaveTask implements Runnable {

	private final AllInOneCheckActivity activity;

	@Override
	public final void run() {
		// 保存到本地数据库
		DatabaseHelper helper = new DatabaseHelper(this.activity.getApplicationContext());
		BPSyncClient bpStorage = new BPSyncClient();

		// 保存血压数据
		Record bpRecord = CheckDataHolder.getInstance().getReport().getBpRecord();
		EcgRecord ecgRecord = CheckDataHolder.getInstance().getReport().getEcgRecord();

		// recog is true when getAge() returns 0; BP and ECG then go to the local database
		// unchanged. For any other value, BP is saved both locally and remotely, and ECG is saved
		// remotely only.
		boolean recog = CheckDataHolder.getInstance().getAge() == 0;
		try {
			// Requires a positive local user id and a BP record; an exception in either save jumps
			// to the catch, which hands the same bpStorage client to
			// RemoteDataSyncService.submitTask.
			if (CheckDataHolder.getInstance().getReport().getUser().getId() > 0 && bpRecord != null) {
				if (recog) {
					helper.saveBpRecord(bpRecord);
				} else {
					// The record id is reset to 0 before each save. setUserId receives the
					// local user id for the local save and the remote id for the remote save.
					bpRecord.setId(0);
					bpRecord.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
					helper.saveBpRecord(bpRecord);

					// 保存到远端血压记录
					bpRecord.setId(0);
					bpRecord.setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
					bpStorage.saveBPRecord(bpRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RemoteDataSyncService.submitTask(this.activity.getApplicationContext(), bpStorage);
		}

		// 保存心电图数据
		try {
			// ECG is handled like BP but also needs wave data, and its failures go through the
			// same submitTask path.
			if (CheckDataHolder.getInstance().getReport().getUser().getId() > 0 && ecgRecord != null && ecgRecord.getWaveData() != null) {
				if (recog) {
					helper.saveEcgRecord(ecgRecord);
				} else {
					// 保存到远端心电图
					ecgRecord.setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
					bpStorage.saveECGRecord(ecgRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RemoteDataSyncService.submitTask(this.activity.getApplicationContext(), bpStorage);
		}

		// 保存结果
		Measurement ds = new Measurement();
		CheckRecord dr = CheckDataHolder.getInstance().getReport();
		// A measurement is built only if at least one of recordType, sequence or score is
		// positive; these three feed oxygen, heart rate and body temperature respectively.
		if (dr.getRecordType() > 0 || dr.getSequence() > 0 || dr.getScore() > 0) {

			if (this.activity.valueStrings != null && this.activity.valueStrings.size() > 0) {
				// Uses the middle entry as the report time, e.g. index 2 of a five-element list.
				dr.setTime((String) this.activity.valueStrings.get(this.activity.valueStrings.size() / 2));
			}

			ds.setUserId(dr.getUser().getId());
			ds.setOxygen(dr.getRecordType());
			ds.setHeartRate(dr.getSequence());
			ds.setBodyTemperature(dr.getScore());
			ds.setCheckDate(new Date());

			// Each vital is looked up in the activity's rule ranges. The health level is the
			// largest precision among the matched rules, e.g. heart-rate precision 1 and oxygen
			// precision 2 give 2. A vital with no match leaves its rule id unset and adds nothing.
			CheckData cd = CheckRulesLoader.findRule(Math.round(dr.getSequence()), this.activity.heartRateRanges);
			int minPrecision = 0;
			if (cd != null) {
				minPrecision = cd.getPrecision();
				ds.setHeartRateRuleId(cd.getKind());
			}

			cd = CheckRulesLoader.findRule(Math.round(dr.getRecordType()), this.activity.oxygenRanges);
			if (cd != null) {
				minPrecision = Math.max(minPrecision, cd.getPrecision());
				ds.setOxygenRuleId(cd.getKind());
			}

			// 格式无效的数据不需要生成结论
			if (dr.getScore() > 35 && dr.getScore() < 45) {
				cd = CheckRulesLoader.findRule(dr.getScore(), this.activity.tempRanges);
				if (cd != null) {
					minPrecision = Math.max(minPrecision, cd.getPrecision());
					ds.setTemperatureRuleId(cd.getKind());
				}
			}
			ds.setHealthLevel(minPrecision);
			ds.setWaveFormData(ReportHelper.getWaveFormData());

			// getAge() 0 saves locally only, 2 saves locally and uploads, and any other value
			// uploads only.
			if (CheckDataHolder.getInstance().getAge() == 0 || CheckDataHolder.getInstance().getAge() == 2) {
				helper.saveHealthCheck(ds);
			}

			if (CheckDataHolder.getInstance().getAge() != 0) {
				// 上传数据到服务器
				Map paramMap = ReportHelper.buildUploadParams(ds);
				Thread thread = new Thread(new DataSyncTask2(activity.getApplicationContext(), "saveHealthData", paramMap, null));
				thread.start();
			}
		}

		Map paramsMap = new HashMap();

		// Whole seconds elapsed since activity.startTime; e.g. 9.9 s truncates to 9 and skips the
		// upload. The startTime != 0 test stops an unset start from counting from the epoch.
		long checkTimes = (new Date().getTime() - activity.startTime) / 1000;
		paramsMap.put("checkTimes", checkTimes);
		if (checkTimes >= 10 && activity.startTime != 0) {
			paramsMap.put("allPulsePoints", activity.pulseWaves.toString()); /* 脉象数据 */
			paramsMap.put("allEcgPoints", activity.ecgWaves.toString()); /* 心电数据 */
			paramsMap.put("checkDate", new Date());
			// BP values are added only when a record exists; further down, ECG counts fall back to
			// 0 when ecgRecord is null.
			if (CheckDataHolder.getInstance().getReport().getBpRecord() != null) {
				paramsMap.put("sbp", CheckDataHolder.getInstance().getReport().getBpRecord().getSbp()); /* 收缩压 */
				paramsMap.put("dbp", CheckDataHolder.getInstance().getReport().getBpRecord().getDbp()); /* 舒张压 */
				paramsMap.put("ptt", CheckDataHolder.getInstance().getReport().getBpRecord().getPtt()); /* 脉搏波传导时间 */
				paramsMap.put("bpLevel", CheckDataHolder.getInstance().getReport().getBpRecord().getLevel()); /*
																									 * 血压等级
																									 */
				paramsMap.put("sbpLevel", CheckDataHolder.getInstance().getReport().getBpRecord().getSbpLevel()); /*
																									 * 收缩压等级
																									 */
				paramsMap.put("dbpLevel", CheckDataHolder.getInstance().getReport().getBpRecord().getDbpLevel()); /*
																									 * 舒张压等级
																									 */
			}
			paramsMap.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
			paramsMap.put("heartRate", CheckDataHolder.getInstance().getReport().getSequence()); /* 心率 */

			if (this.activity.measurement != null) {
				paramsMap.put("sbpParam", this.activity.measurement.getSbpParam()); /*
																					 * 收缩压参数
																					 */
				paramsMap.put("dbpParam", this.activity.measurement.getDbpParam()); /*
																					 * 舒张压参数
																					 */
				paramsMap.put("sbpInput", this.activity.measurement.getSbp()); /*
																				 * 收缩压输入
																				 */
				paramsMap.put("dbpInput", this.activity.measurement.getDbp()); /*
																				 * 舒张压输入
																				 */
				paramsMap.put("pttInput", this.activity.measurement.getFirstPtt()); /*
																				 * PTT输入
																				 */
			}

			String hrOutput = "";
			// Comma-joins the raw samples, e.g. 70 and 72 give "70,72"; stays empty when
			// rawSamples is null.
			if (this.activity.rawSamples != null) {
				for (Iterator iterator = this.activity.rawSamples.iterator(); iterator.hasNext();) {
					hrOutput += (hrOutput.length() == 0 ? "" : ",") + iterator.next();
				}
			}
			paramsMap.put("hrOutput", hrOutput);
			paramsMap.put("recentHrValues", this.activity.pressurePairs.toString());
			paramsMap.put("bpValues", this.activity.tempPairs.toString());

			String url = this.activity.getResources().getString(R.string.web_url);
			// Drops the first seven characters and keeps everything up to the next slash, giving
			// the host part after a seven-character scheme prefix; a URL with no further slash
			// makes indexOf return -1 and substring throw.
			String ip = url.substring(7, url.indexOf('/', 7));
			paramsMap.put("serverIp", ip);

			paramsMap.put("leakCount", ecgRecord == null ? 0 : ecgRecord.getLeakCount()); /* 漏搏次数 */
			paramsMap.put("stopCount", ecgRecord == null ? 0 : ecgRecord.getStopCount()); /* 窦停次数 */
			paramsMap.put("irregularCount", ecgRecord == null ? 0 : ecgRecord.getIrregularCount()); /* 心律失常次数 */
			paramsMap.put("fastCount", ecgRecord == null ? 0 : ecgRecord.getFastCount()); /* 心动过速次数 */
			paramsMap.put("slowCount", ecgRecord == null ? 0 : ecgRecord.getSlowCount()); /* 心动过缓次数 */

			url = this.activity.getResources().getString(R.string.ph_debug_url);
			url += "/mobiDataSync.action?method=saveBpEcgParams";

			// Posted on its own thread so this task does not wait for the network.
			Thread thread = new Thread(new DataSyncTask(activity.getApplicationContext(), paramsMap, url));
			thread.start();

			// The check date is set only inside the measurement block above, so this second upload
			// also needs that block to have run.
			if (ds.getOxygen() > 0 && ds.getHeartRate() > 0 && ds.getCheckDate() != null) {
				Map dsParams = ReportHelper.buildUploadParams(ds);
				dsParams.put("_oxygen", ds.getOxygen());
				dsParams.put("_heart_rate", ds.getHeartRate());
				dsParams.put("_body_temp", ds.getBodyTemperature());

				dsParams.put("_wave_form_points", this.activity.pulseWaves.toString()); /*
																													 * 脉象数据
																													 */

				dsParams.put("_recent_values", hrOutput);

				dsParams.put("_check_date", new Date());
				dsParams.put("_check_time", checkTimes);
				// Summary statistics and parser details are added only when those activity fields
				// exist, so the server may receive this map without them.
				if (this.activity.checkSummary != null) {
					dsParams.put("_emv_temperature", this.activity.checkSummary.getVariance());
					dsParams.put("_surf_temperature", this.activity.checkSummary.getMedian());

					dsParams.put("_r_value", this.activity.checkSummary.getMaximum());
					dsParams.put("_v_value", this.activity.checkSummary.getSpread());

					dsParams.put("_a_value", this.activity.checkSummary.getRatio());
					dsParams.put("_b_value", this.activity.checkSummary.getRate());
					dsParams.put("_c_value", this.activity.checkSummary.getWeight());
				}
				if (this.activity.parsers != null && this.activity.parsers.length > 0 && this.activity.parsers[0] != null) {
					dsParams.put("_protocol", this.activity.parsers[0].getProtocolVersion());
					dsParams.put("_original_r", this.activity.parsers[0].getReference());
				}

				dsParams.put("_device_open_time", 0);

				// Q值
				String qValues = "";
				// Q values are comma-joined like hrOutput; empty when getValues() returns null.
				float[] values = CheckDataHolder.getInstance().getValues();
				if (values != null) {
					for (int i = 0; i < values.length; i++) {
						qValues += (qValues.length() == 0 ? "" : ",") + values[i];
					}
				}
				dsParams.put("_q_values", qValues);
				dsParams.put("_server_ip", ip);

				dsParams.put("_user_id", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
				dsParams.put("_health_level", ds.getHealthLevel());

				dsParams.put("_oxygen_rule_id", ds.getOxygenRuleId());
				dsParams.put("_heart_rate_rule_id", ds.getHeartRateRuleId());
				dsParams.put("_body_temp_rule_id", ds.getTemperatureRuleId());

				url = this.activity.getResources().getString(R.string.ph_debug_url);
				url += "/mobiDataSync.action?method=saveHealthCheckParams";

				Thread thread2 = new Thread(new DataSyncTask(activity.getApplicationContext(), dsParams, url));
				thread2.start();
			}

			helper.close();
		}
	}

	HealthDataSaveTask(AllInOneCheckActivity activity) {
		this.activity = activity;
	}

}
