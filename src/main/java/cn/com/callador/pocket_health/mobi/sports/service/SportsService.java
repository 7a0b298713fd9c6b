/*
 * Client-side calls for the sports plan, exercise record, food, pedometer and body-parameter
 * actions of a remote server. Each public method packs its arguments into a parameter map and
 * posts it through the inherited post call. The URL is CheckDataHolder's getSubtitle value with an
 * action path appended. A Map or List result is turned into model objects by the static fill
 * helpers or by inline parsing. Any other result gives null, or is ignored by the void methods.
 * setRecordValues also keeps its URL and map in fields, which getUuid and getValues return for
 * SyncDataSource.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.sports.model.BodyMeasure;
import cn.com.callador.pocket_health.mobi.sports.model.ExerciseCounters;
import cn.com.callador.pocket_health.mobi.sports.model.NamedIndex;
import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionTiming;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.system.service.SyncDataSource;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SportsService extends ServerApi implements SyncDataSource {
	// URL and parameters of the last sports record upload, exposed through SyncDataSource
	private String requestUrl;
	/**
	 * Both fields are null until the first setRecordValues call, and each later call replaces them
	 * together.
	 */
	private Map requestParams;

	/**
	 * Copies one server plan map into the given plan. Every key except alarmAudio, sportsSetting
	 * and minutesSetting must be present, because toString on a missing value throws
	 * NullPointerException; those three become empty strings instead. Text that does not parse
	 * throws NumberFormatException. The three date keys arrive as seconds and are converted with
	 * DatabaseHelper.secondsToDate.
	 */
	private static void fillSportsPlan(TrainingPlan trainingPlan, Map data) {
		trainingPlan.setId(Long.parseLong(data.get("id").toString()));
		trainingPlan.setUserId(Long.parseLong(data.get("userId").toString()));
		trainingPlan.setActivityLevel(Integer.parseInt(data.get("activityLevel")
				.toString()));
		trainingPlan.setBeginDate(DatabaseHelper.secondsToDate(Long
				.parseLong(data.get("beginDate").toString())));
		trainingPlan.setCreatedDate(DatabaseHelper.secondsToDate(Long
				.parseLong(data.get("createdDate").toString())));
		trainingPlan.setCurrentWeight(Float.parseFloat(data.get("currentWeight")
				.toString()));
		trainingPlan.setDailyEatCalories(Float.parseFloat(data.get("dailyEatCalories")
				.toString()));
		trainingPlan.setDailySportsCalories(Float.parseFloat(data.get("dailySportsCalories")
				.toString()));
		trainingPlan.setDays(Integer
				.parseInt(data.get("days").toString()));
		trainingPlan.setEndDate(DatabaseHelper.secondsToDate(Long
				.parseLong(data.get("endDate").toString())));
		trainingPlan.setGoalWeight(Float
				.parseFloat(data.get("goalWeight").toString()));
		trainingPlan.setPlanType(Integer
				.parseInt(data.get("planType").toString()));
		trainingPlan.setOriginalHeartRate(Integer.parseInt(data.get("originalHeartRate")
				.toString()));
		trainingPlan.setUseAlarm(Integer
				.parseInt(data.get("useAlarm").toString()));
		trainingPlan.setAlarmTime(Integer
				.parseInt(data.get("alarmTime").toString()));
		trainingPlan.setAlarmAudio(data.get("alarmAudio") == null ? ""
				: data.get("alarmAudio").toString());
		trainingPlan.setSportsSetting(data.get("sportsSetting") == null ? ""
				: data.get("sportsSetting").toString());
		trainingPlan.setMinutesSetting(data.get("minutesSetting") == null ? ""
				: data.get("minutesSetting").toString());
		trainingPlan.setPlanName(data.get("planName").toString());
		trainingPlan.setStatus(Integer
				.parseInt(data.get("status").toString()));
	}

	/**
	 * Fills a plan detail from a server map in which all seven keys are required and executeDate
	 * arrives as seconds. querySportsDetails and querySportsPlanDetail both use it, so they read
	 * the same key set.
	 */
	private static void fillSportsPlanDetail(
			SessionRecord sportsPlanDetail, Map data) {
		sportsPlanDetail.setId(Long.parseLong(data.get("id").toString()));
		sportsPlanDetail.setPlanId(Long.parseLong(data.get("planId").toString()));
		sportsPlanDetail.setDayIndex(Integer.parseInt(data.get("dayIndex").toString()));
		sportsPlanDetail.setExecuteDate(DatabaseHelper.secondsToDate(Long
				.parseLong(data.get("executeDate").toString())));
		sportsPlanDetail.setUserId(Long.parseLong(data.get("userId").toString()));
		sportsPlanDetail.setSportsId(Integer
				.parseInt(data.get("sportsId").toString()));
		sportsPlanDetail.setMinutes(Integer.parseInt(data.get("minutes").toString()));
	}

	/**
	 * Reads only id, userId, height, weight, morningHeartRate and checkDate. The glu and bloodType
	 * values that saveUserBodyParams sends are not read back here.
	 */
	private static void fillBodyParams(Map data, UserSyncInfo bodyParam) {
		bodyParam.setId(Long.parseLong(data.get("id").toString()));
		bodyParam.setUserId(Long.parseLong(data.get("userId").toString()));
		bodyParam.setHeight(Float.parseFloat(data.get("height").toString()));
		bodyParam.setWeight(Float.parseFloat(data.get("weight").toString()));
		bodyParam.setMorningHeartRate(Integer.parseInt(data.get("morningHeartRate").toString()));
		bodyParam.setCheckDate(DatabaseHelper.secondsToDate(Long
				.parseLong(data.get("checkDate").toString())));
	}

	/**
	 * Fetches the user's active plan of one type, or null when the server returns no map. A
	 * planType of -1 asks for the type held in CheckDataHolder's getSex value, so with getSex
	 * returning 1 the request carries planType 1. Any other argument is sent unchanged.
	 */
	public final TrainingPlan queryCurrentSportsPlan(long remoteUserId,
			int planType) {
		int iSex;
		if (planType == -1)
			iSex = CheckDataHolder.getInstance().getSex();
		else
			iSex = planType;

		Map params = new HashMap();
		params.put("remoteUserId", remoteUserId);
		params.put("planType", iSex);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryCurrentSportsPlan").toString(),
				params);

		if (obj instanceof Map) {
			Map map = (Map) obj;
			TrainingPlan trainingPlan = new TrainingPlan();
			
			fillSportsPlan(trainingPlan, map);

			return trainingPlan;
		} else {
			return null;
		}
	}


	/**
	 * Builds the upload map for one exercise record without sending it. The user id comes from the
	 * session report, not from the record, and both times go out as seconds through
	 * DatabaseHelper.dateToSeconds. The keys calcories and distence use the same spellings that
	 * querySportsRecords reads.
	 */
	public final void setRecordValues(ProgressRecord timing) {
		Map params = new HashMap();
		params.put("remoteUserId", CheckDataHolder.getInstance()
				.getReport().getUser().getRemoteUserId());
		params.put("sportsType", timing.getSportsType());
		params.put("beginTime", DatabaseHelper.dateToSeconds(timing
				.getBeginTime()));
		params.put("endTime", DatabaseHelper.dateToSeconds(timing
				.getEndTime()));
		params.put("calcories", timing.getCalories());
		params.put("stepCount", timing.getStepCount());
		params.put("distence", timing.getDistance());
		params.put("heartRate", timing.getHeartRate());
		params.put("sportsId", timing.getSportsId());
		params.put("oxygenSportsTime", timing.getOxygenSportsTime());
		
		// Kept in fields, where getUuid and getValues read them after this call returns.
		requestUrl = new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=saveSportsRecord").toString();
		requestParams = params;
	}

	/**
	 * Posts the values setRecordValues keeps for this record.
	 */
	public final ProgressRecord saveSportsRecord(
			ProgressRecord timing) {
		// On a Map result the server id is written into the passed record, which is then returned.
		// Otherwise null comes back and the record keeps its old id. The request fields stay set
		// in both cases.
		setRecordValues(timing);
		Object obj = post(requestUrl, requestParams);
		if (obj instanceof Map) {
			Map map = (Map) obj;
			
			timing.setId(Long.parseLong(map.get("id").toString()));

			return timing;
		} else {
			return null;
		}
	}

	/**
	 * Returns whatever post produced without checking it. foodsMap is forwarded as the caller
	 * built it.
	 */
	public final Object saveFoodPlan(long planId, long remoteUserId, String planName,
			String foodsMap) {
		Map params = new HashMap();
		params.put("planId", planId);
		params.put("remoteUserId", remoteUserId);
		params.put("planName", planName);
		params.put("foodsMap", foodsMap);

		return post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=saveFoodPlan").toString(), params);
	}

	/**
	 * Sends the setting with its userId as remoteUserId. On a Map result the same object gets the
	 * server id and is returned, typed as Object; otherwise the method returns null.
	 */
	public final Object savePedometerSetting(
			SessionTiming timing) {
		Map params = new HashMap();
		params.put("id", timing.getId());
		params.put("remoteUserId", timing.getUserId());
		params.put("stepMeter", timing.getStepMeter());
		params.put("stepType", timing.getStepType());

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=savePedometerSetting").toString(),
				params);
		if (obj instanceof Map) {
			Map map = (Map) obj;

			timing.setId(Long.parseLong(map.get("id").toString()));

			return timing;
		} else {
			return null;
		}
	}

	/**
	 * Returns the URL from the latest setRecordValues call, or null before any call.
	 */
	@Override
	public final String getUuid() {
		return requestUrl;
	}

	/**
	 * Lists the foods of one type, using BodyMeasure as the holder: id goes to level, foodName to
	 * label, calories to weight, gram to height, py to unit and typeId to age. An empty server
	 * list yields an empty list, and a result that is not a list yields null.
	 */
	public final List queryFoods(int typeId) {
		Map params = new HashMap();
		params.put("typeId", typeId);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryFoods").toString(), params);

		if (obj instanceof List) {
			List list = new ArrayList();
			Iterator iterator = ((List) obj).iterator();

			while (iterator.hasNext()) {
				// Each element must be a Map, or the cast throws ClassCastException.
				Map map = (Map) iterator.next();
				BodyMeasure bloodPressure = new BodyMeasure();
				bloodPressure.setLevel(Integer.parseInt(map.get("id").toString()));
				bloodPressure.setLabel(map.get("foodName").toString());
				bloodPressure.setWeight(Float.parseFloat(map.get("calories").toString()));
				bloodPressure.setHeight(Float.parseFloat(map.get("gram").toString()));
				bloodPressure.setUnit(map.get("py").toString());
				bloodPressure.setAge(Integer.parseInt(
						map.get("typeId").toString()));
				list.add(bloodPressure);
			}

			return list;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the user's plans as TrainingPlan objects parsed by fillSportsPlan. One malformed
	 * entry throws, and the whole list is lost.
	 */
	public final List querySportsPlansByUserId(long remoteUserId) {
		Map params = new HashMap();
		params.put("remoteUserId", remoteUserId);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=querySportsPlansByUserId")
				.toString(), params);

		if (obj instanceof List) {
			List list = new ArrayList();
			Iterator iterator = ((List) obj).iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();
				TrainingPlan trainingPlan = new TrainingPlan();

				fillSportsPlan(trainingPlan, map);
				
				list.add(trainingPlan);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Returns the body measurements recorded for one plan, each parsed by fillBodyParams, or null
	 * when the result is not a list.
	 */
	public final List queryUserBodyParamsByPlanId(long remoteUserId, long planId) {
		Map params = new HashMap();
		params.put("remoteUserId", remoteUserId);
		params.put("planId", planId);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryUserBodyParamsByPlanId")
				.toString(), params);

		if (obj instanceof List) {
			List list = new ArrayList();
			Iterator iterator = ((List) obj).iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();
				UserSyncInfo bodyParam = new UserSyncInfo();
				fillBodyParams(map, bodyParam);
				
				list.add(bodyParam);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Works like querySportsPlansByUserId but asks for the active plans. availUserIds is forwarded
	 * unchanged as one string.
	 */
	public final List queryCurrentSportsPlans(
			long remoteUserId, String availUserIds) {
		Map params = new HashMap();
		params.put("remoteUserId", remoteUserId);
		params.put("availUserIds", availUserIds);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryCurrentSportsPlans")
				.toString(), params);

		if (obj instanceof List) {
			List list = new ArrayList();
			Iterator iterator = ((List) obj).iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();
				TrainingPlan trainingPlan = new TrainingPlan();

				fillSportsPlan(trainingPlan, map);
				
				list.add(trainingPlan);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Fetches the exercise records in a date range. The bounds go out as yyyy-MM-dd text, so their
	 * time of day is dropped, while each returned record carries beginTime and endTime as seconds.
	 */
	public final List querySportsRecords(long remoteUserId, Date beginDate,
			Date endDate) {
		Map params = new HashMap();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		params.put("remoteUserId", remoteUserId);
		params.put("beginDate", sdf.format(beginDate));
		params.put("endDate", sdf.format(endDate));

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=querySportsRecords").toString(),
				params);
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (obj instanceof List) {
			List list = new ArrayList();
			Iterator iterator = ((List) obj).iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();				
				ProgressRecord timing = new ProgressRecord();
				
				timing.setId(Long.parseLong(map.get("id").toString()));
				timing.setUserId(Long.parseLong(map.get("userId").toString()));
				timing.setBeginTime(DatabaseHelper.secondsToDate(Long.parseLong(map.get(
						"beginTime").toString())));
				timing.setEndTime(DatabaseHelper.secondsToDate(Long.parseLong(map.get(
						"endTime").toString())));
				timing.setCalories(Float.parseFloat(map.get("calcories").toString()));
				timing.setStepCount(Integer.parseInt(map.get("stepCount").toString()));
				timing.setDistance(Float.parseFloat(map.get("distence").toString()));
				timing.setHeartRate(Integer.parseInt(map.get("heartRate").toString()));
				// The duration is computed, not read: endTime minus beginTime in milliseconds,
				// divided by 1000. A record from 10:00:00 to 10:30:00 gives 1800000 / 1000 = 1800
				// seconds. An end before the begin gives a negative value.
				timing.setDurationSeconds((
						timing.getEndTime().getTime() - timing
								.getBeginTime().getTime()) / 1000L);
				timing.setSportsId(Integer.parseInt(
						map.get("sportsId").toString()));
				timing.setOxygenSportsTime(Long.parseLong(map.get("oxygenSportsTime").toString()));

				list.add(timing);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Lists the details of one plan. A null date leaves the date key out of the request instead of
	 * sending an empty value; any other date is sent as yyyy-MM-dd.
	 */
	public final List querySportsDetails(Date date,
			long planId, String availUserIds) {
		Map params = new HashMap();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (date != null)
			params.put("date", sdf.format(date));
		params.put("planId", planId);
		params.put("availUserIds", availUserIds);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=querySportsDetails").toString(),
				params);

		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (obj instanceof List) {
			List list = new ArrayList();
			Iterator iterator = ((List) obj).iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();
				SessionRecord sportsPlanDetail = new SessionRecord();

				fillSportsPlanDetail(sportsPlanDetail, map);
				
				list.add(sportsPlanDetail);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * The post result is discarded, so callers learn nothing about the outcome from this method.
	 */
	public final void deleteFoodPlanByName(long planId, long remoteUserId,
			String planName) {
		Map params = new HashMap();
		params.put("planId", planId);
		params.put("remoteUserId", remoteUserId);
		params.put("planName", planName);

		post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=deleteFoodPlanByName").toString(),
				params);
	}

	/**
	 * Uploads the whole plan with its dates as seconds, taking remoteUserId from the session
	 * report rather than the plan's userId. On a Map result the plan's id is replaced in place
	 * with the server id. Any other result leaves the id unchanged, and the void return gives the
	 * caller no sign of this.
	 */
	public final void saveSportsPlan(TrainingPlan trainingPlan) {
		Map params = new HashMap();
		params.put("id", trainingPlan.getId());
		params.put("remoteUserId", CheckDataHolder.getInstance()
				.getReport().getUser().getRemoteUserId());
		params.put("activityLevel", trainingPlan.getActivityLevel());
		params.put("beginDate", DatabaseHelper.dateToSeconds(trainingPlan
				.getBeginDate()));
		params.put("createdDate", DatabaseHelper.dateToSeconds(trainingPlan
				.getCreatedDate()));
		params.put("currentWeight", trainingPlan.getCurrentWeight());
		params.put("dailyEatCalories", trainingPlan.getDailyEatCalories());
		params.put("dailySportsCalories", trainingPlan.getDailySportsCalories());
		params.put("days", trainingPlan.getDays());
		params.put("endDate", DatabaseHelper.dateToSeconds(trainingPlan
				.getEndDate()));
		params.put("goalWeight", trainingPlan.getGoalWeight());
		params.put("planType", trainingPlan.getPlanType());
		params.put("useAlarm", trainingPlan.getUseAlarm());
		params.put("alarmTime", trainingPlan.getAlarmTime());
		params.put("alarmAudio", trainingPlan.getAlarmAudio());
		params.put("sportsSetting", trainingPlan.getSportsSetting());
		params.put("minutesSetting", trainingPlan.getMinutesSetting());
		params.put("planName", trainingPlan.getPlanName());
		params.put("status", trainingPlan.getStatus());

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=saveSportsPlan").toString(), params);

		if (obj instanceof Map) {
			Map map = (Map) obj;

			trainingPlan.setId(Long.parseLong(map.get("id").toString()));
		}
	}

	/**
	 * Sends the measurement with its userId as remoteUserId, which is why BodyParamsSaveTask sets
	 * the remote user id before calling. A missing checkDate is sent as the current time in
	 * seconds. On a Map result the server id is written back into the object.
	 */
	public final void saveUserBodyParams(
			UserSyncInfo bodyParam) {
		Map params = new HashMap();
		params.put("id", bodyParam.getId());
		params.put("remoteUserId", bodyParam.getUserId());
		params.put("weight", bodyParam.getWeight());
		params.put("height", bodyParam.getHeight());
		if (bodyParam.getCheckDate() == null)
			params.put("checkDate", DatabaseHelper.dateToSeconds(new Date()));
		else 
			params.put("checkDate", DatabaseHelper.dateToSeconds(bodyParam.getCheckDate()));
		params.put("morningHeartRate", bodyParam.getMorningHeartRate());
		params.put("glu", bodyParam.getGlu());
		params.put("bloodType", bodyParam.getBloodType());

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=saveUserBodyParams").toString(), params);

		if (obj instanceof Map) {
			Map map = (Map) obj;

			bodyParam
					.setId(Long.parseLong(map.get("id").toString()));
		}
	}

	/**
	 * Unlike the other requests, this one sends the date with its time of day as yyyy-MM-dd
	 * HH:mm:ss. It returns true only when post returns a value equal to the string success; null
	 * or any other value gives false.
	 */
	public final boolean alterSportsPlanDetailDays(long planId, Date date,
			int days, int alterType) {
		Map params = new HashMap();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		params.put("planId", planId);
		params.put("date", sdf.format(date));
		params.put("days", days);
		params.put("alterType", alterType);

		return "success".equals(post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=alterSportsPlanDetailDays")
				.toString(), params));
	}

	/**
	 * Reads the pedometer setting for one step type into a new SessionTiming, or returns null when
	 * there is no Map result.
	 */
	public final SessionTiming queryPedometerSetting(long remoteUserId,
			int stepType) {
		Map params = new HashMap();
		params.put("remoteUserId", remoteUserId);
		params.put("stepType", stepType);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryPedometerSetting").toString(),
				params);

		if (obj instanceof Map) {
			Map map = (Map) obj;
			SessionTiming timing = new SessionTiming();
			
			timing.setId(Long.parseLong(map.get("id").toString()));
			timing.setUserId(Long.parseLong(map.get("userId").toString()));
			timing.setStepType(Integer.parseInt(map.get("stepType").toString()));
			timing.setStepMeter(Float.parseFloat(map.get("stepMeter").toString()));

			return timing;
		} else {
			return null;
		}
	}

	/**
	 * Loads one plan by id through fillSportsPlan, or returns null when the result is not a map.
	 */
	public final TrainingPlan querySportsPlan(long planId) {
		Map params = new HashMap();
		params.put("planId", planId);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=querySportsPlan").toString(), params);

		if (obj instanceof Map) {
			Map map = (Map) obj;
			
			TrainingPlan trainingPlan = new TrainingPlan();
			fillSportsPlan(trainingPlan, map);
			
			return trainingPlan;
		} else {
			return null;
		}
	}

	/**
	 * Returns the server list as it is, without converting its elements, or null for any other
	 * result.
	 */
	public final List queryFoodPlanMap(long planId, long remoteUserId) {
		Map params = new HashMap();
		params.put("planId", planId);
		params.put("remoteUserId", remoteUserId);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryFoodPlanMap").toString(),
				params);

		return obj instanceof List ? (List) obj : null;
	}

	/**
	 * Returns the same map object that setRecordValues stored, not a copy, so changes made through
	 * it alter the stored request.
	 */
	@Override
	public final Map getValues() {
		return requestParams;
	}

	/**
	 * Identifies the plan by its id and by its userId, which is sent as remoteUserId. The result
	 * is discarded.
	 */
	public final void deleteSportsPlan(TrainingPlan trainingPlan) {
		Map params = new HashMap();
		params.put("planId", trainingPlan.getId());
		params.put("remoteUserId", trainingPlan.getUserId());

		post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=deleteSportsPlan").toString(), params);
	}

	/**
	 * Fetches one body measurement for the user through fillBodyParams, or returns null when the
	 * result is not a map.
	 */
	public final UserSyncInfo queryUserHeightAndWeight(long remoteUserId) {
		Map params = new HashMap();
		params.put("remoteUserId", remoteUserId);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryUserHeightAndWeight")
				.toString(), params);

		if (obj instanceof Map) {
			Map map = (Map) obj;
			UserSyncInfo bodyParam = new UserSyncInfo();
			
			fillBodyParams(map, bodyParam);

			return bodyParam;
		} else {
			return null;
		}
	}

	/**
	 * Posts an empty parameter map and turns each returned row into a NamedIndex made from id and
	 * typeName.
	 */
	public final List queryFoodTypes() {
		Map params = new HashMap();

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryFoodTypes").toString(), params);

		if (obj instanceof List) {
			List list = new ArrayList();
			Iterator iterator = ((List) obj).iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();
				NamedIndex namedIndex = new NamedIndex();
				namedIndex.setIndex(Integer.parseInt(map.get("id").toString()));
				namedIndex.setName(map.get("typeName").toString());

				list.add(namedIndex);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Stores each row in an ExerciseCounters: id goes to steps, foodId to duration, randomFlag to
	 * calories and gram to goal. All four values are parsed as int, so a gram of 12.5 throws
	 * NumberFormatException and the whole call fails.
	 */
	public final List queryFoodPlanTemplates() {
		Map params = new HashMap();

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=queryFoodPlanTemplates").toString(),
				params);

		if (obj instanceof List) {
			List list = new ArrayList();
			Iterator iterator = ((List) obj).iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();
				ExerciseCounters exerciseCounters = new ExerciseCounters();
				
				exerciseCounters.setSteps(Integer.parseInt(map.get("id").toString()));
				exerciseCounters.setDuration(Integer.parseInt(
						map.get("foodId").toString()));
				exerciseCounters.setCalories(Integer.parseInt(
						map.get("randomFlag").toString()));
				exerciseCounters.setGoal(Integer.parseInt(
						map.get("gram").toString()));				
	
				list.add(exerciseCounters);
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Removes the user's temporary food plans and ignores the result.
	 */
	public final void deleteTempFoodPlans(long remoteUserId) {
		Map params = new HashMap();
		params.put("remoteUserId", remoteUserId);

		post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=deleteTempFoodPlans").toString(),
				params);
	}

	/**
	 * Loads one plan detail by id through fillSportsPlanDetail, or returns null when the result is
	 * not a map.
	 */
	public final SessionRecord querySportsPlanDetail(long detailId) {
		Map params = new HashMap();
		params.put("detailId", detailId);

		Object obj = post(new StringBuilder(String.valueOf(
				CheckDataHolder.getInstance().getSubtitle())).append(
				"/mobiSports.action?method=querySportsPlanDetail").toString(),
				params);

		if (obj instanceof Map) {
			Map map = (Map) obj;
			SessionRecord sportsPlanDetail = new SessionRecord();

			fillSportsPlanDetail(sportsPlanDetail, map);
			
			return sportsPlanDetail;
		} else {
			return null;
		}
	}
}
