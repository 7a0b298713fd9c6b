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
	private Date planDate;
	/** 创建日期 */
	private Date createdDate;
	/** 更新日期 */
	private Date updatedDate;
	/** 标题 */
	private String title;
	/** 副标题 */
	private String subtitle;
	/** 备注  */
	private String remark;
	/** 计划开始时间 */
	private long startTime;
	/** 计划结束时间 */
	private long endTime;
	/** 步数 */
	private int step;
	/** 时长 */
	private int duration;
	/** 卡路里 */
	private int calories;
	/** 等级 */
	private int level;
	/** 测试排名 */
	private int rank;
	/** 得分 */
	private int score;
	/** 体重 */
	private float weight;
	/** 身高 */
	private float height;
	/** 身体质量 */
	private float bmi;
	/** 体脂率 */
	private float bodyFat;
	/** 执行状态 */
	private int status;
	/** 图标 */
	private String icon;
	
	public final long getStartTime() {
		return startTime;
	}
	public final void setWeight(float weight) {
		this.weight = weight;
	}
	public final void setStep(int step) {
		this.step = step;
	}
	/**
	 * startTime and endTime are independent of planDate; nothing here keeps them on the plan's day
	 * or in order.
	 */
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public final void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Keeps the caller's Date object itself, so later changes to that object show up in this plan.
	 */
	public final void setPlanDate(Date planDate) {
		this.planDate = planDate;
	}
	public final long getEndTime() {
		return endTime;
	}
	public final void setHeight(float height) {
		this.height = height;
	}
	public final void setCalories(int calories) {
		this.calories = calories;
	}
	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public final void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	/**
	 * Returns the stored Date itself; a caller that modifies it changes this plan. The created and
	 * updated dates behave the same way.
	 */
	public final Date getPlanDate() {
		return planDate;
	}
	public final void setBodyFat(float bodyFat) {
		this.bodyFat = bodyFat;
	}
	public final void setDuration(int duration) {
		this.duration = duration;
	}
	public final void setRemark(String remark) {
		this.remark = remark;
	}
	public final void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}
	public final Date getCreatedDate() {
		return createdDate;
	}
	/**
	 * bmi is stored as given and is not recomputed when height or weight change, so whoever sets
	 * those must set bmi too.
	 */
	public final void setBmi(float bmi) {
		this.bmi = bmi;
	}
	public final void setLevel(int level) {
		this.level = level;
	}
	public final void setIcon(String icon) {
		this.icon = icon;
	}
	public final Date getUpdatedDate() {
		return updatedDate;
	}
	public final void setRank(int rank) {
		this.rank = rank;
	}
	public final float getWeight() {
		return weight;
	}
	/**
	 * Any int is accepted; this class gives the status values no meaning.
	 */
	public final void setStatus(int status) {
		this.status = status;
	}
	public final float getHeight() {
		return height;
	}
	public final void setScore(int score) {
		this.score = score;
	}
	public final int getStep() {
		return step;
	}
	public final int getCalories() {
		return calories;
	}
	public final int getDuration() {
		return duration;
	}
	public final float getBodyFat() {
		return bodyFat;
	}
	public final float getBmi() {
		return bmi;
	}
	public final int getRank() {
		return rank;
	}
	public final String getTitle() {
		return title;
	}
	public final int getStatus() {
		return status;
	}
	public final String getSubtitle() {
		return subtitle;
	}
	public final String getRemark() {
		return remark;
	}
	public final int getScore() {
		return score;
	}
	public final String getIcon() {
		return icon;
	}
	
	
}
