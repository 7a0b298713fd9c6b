package cn.com.callador.pocket_health.mobi.sports.model;

import java.util.Date;

/**
 *  
 *   训练计划<br>
 * 
 * 
 */
public final class TrainingPlan {
	/** 开始日期 */
	private Date beginDate;
	/** 结束日期 */
	private Date endDate;
	/** 创建日期 */
	private Date createdDate;
	/** 提醒音频 */
	private String alarmAudio;
	/** 运动设置 */
	private String sportsSetting;
	/** 时长设置 */
	private String minutesSetting;
	/** 计划ID */
	private long id;
	/** 用户ID */
	private long userId;
	/** 计划类型 */
	private int planType;
	/** 天数 */
	private int days;
	/** 活动水平 */
	private int activityLevel;
	/** 初始心率 */
	private int originalHeartRate;
	/** 提醒时间 */
	private int alarmTime;
	/** 状态 */
	private int status;
	/** 每日摄入卡路里 */
	private float dailyEatCalories;
	/** 每日运动消耗卡路里 */
	private float dailySportsCalories;
	/** 目标体重 */
	private float goalWeight;
	/** 当前体重 */
	private float currentWeight;
	/** 是否提醒 */
	private int useAlarm;
	/** 计划名称 */
	private String planName;
	
	public final long getId() {
		return id;
	}
	public final void setDailyEatCalories(float dailyEatCalories) {
		this.dailyEatCalories = dailyEatCalories;
	}
	public final void setPlanType(int planType) {
		this.planType = planType;
	}
	/**
	 * id and userId are stored as given; nothing here checks them.
	 */
	public final void setId(long id) {
		this.id = id;
	}
	public final void setAlarmAudio(String alarmAudio) {
		this.alarmAudio = alarmAudio;
	}
	/**
	 * Keeps the caller's Date object itself, so later changes to that object show up in this plan.
	 */
	public final void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	public final long getUserId() {
		return userId;
	}
	public final void setDailySportsCalories(float dailySportsCalories) {
		this.dailySportsCalories = dailySportsCalories;
	}
	public final void setActivityLevel(int activityLevel) {
		this.activityLevel = activityLevel;
	}
	public final void setUserId(long userId) {
		this.userId = userId;
	}
	public final void setSportsSetting(String sportsSetting) {
		this.sportsSetting = sportsSetting;
	}
	public final void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	/**
	 * Returns the stored Date itself; a caller that modifies it changes this plan. The end and
	 * created dates behave the same way.
	 */
	public final Date getBeginDate() {
		return beginDate;
	}
	public final void setCurrentWeight(float currentWeight) {
		this.currentWeight = currentWeight;
	}
	public final void setDays(int days) {
		this.days = days;
	}
	public final void setMinutesSetting(String minutesSetting) {
		this.minutesSetting = minutesSetting;
	}
	public final void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	public final Date getEndDate() {
		return endDate;
	}
	/**
	 * goalWeight is stored as given; nothing here derives it from the other values.
	 */
	public final void setGoalWeight(float goalWeight) {
		this.goalWeight = goalWeight;
	}
	public final void setOriginalHeartRate(int originalHeartRate) {
		this.originalHeartRate = originalHeartRate;
	}
	public final void setPlanName(String planName) {
		this.planName = planName;
	}
	public final Date getCreatedDate() {
		return createdDate;
	}
	public final void setAlarmTime(int alarmTime) {
		this.alarmTime = alarmTime;
	}
	public final float getDailyEatCalories() {
		return dailyEatCalories;
	}
	/**
	 * Any int is accepted; this class gives the useAlarm values no meaning.
	 */
	public final void setUseAlarm(int useAlarm) {
		this.useAlarm = useAlarm;
	}
	public final float getDailySportsCalories() {
		return dailySportsCalories;
	}
	public final void setStatus(int status) {
		this.status = status;
	}
	public final int getPlanType() {
		return planType;
	}
	public final int getActivityLevel() {
		return activityLevel;
	}
	public final int getDays() {
		return days;
	}
	public final float getCurrentWeight() {
		return currentWeight;
	}
	public final float getGoalWeight() {
		return goalWeight;
	}
	public final int getAlarmTime() {
		return alarmTime;
	}
	public final String getAlarmAudio() {
		return alarmAudio;
	}
	public final int getUseAlarm() {
		return useAlarm;
	}
	public final String getSportsSetting() {
		return sportsSetting;
	}
	public final String getMinutesSetting() {
		return minutesSetting;
	}
	public final int getStatus() {
		return status;
	}
	public final String getPlanName() {
		return planName;
	}
	
	
}
