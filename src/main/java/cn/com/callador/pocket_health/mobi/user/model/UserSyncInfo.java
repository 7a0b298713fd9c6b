package cn.com.callador.pocket_health.mobi.user.model;

import java.util.Date;

/**
 * 用户同步记录相关信息
 * */
public final class UserSyncInfo {
	private long userId;
	private float weight;
	private float height;
	private float glu;
	private int morningHeartRate;
	private Date checkDate;
	private String bloodType;
	private long id;

	public final long getId() {
		return id;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public final void setHeight(float height) {
		this.height = height;
	}

	/**
	 * @param morningHeartRate
	 *            the morningHeartRate to set
	 */
	public final void setMorningHeartRate(int morningHeartRate) {
		this.morningHeartRate = morningHeartRate;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public final void setId(long id) {
		this.id = id;
	}

	/**
	 * @param bloodType
	 *            the bloodType to set
	 */
	public final void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	/**
	 * @param checkDate
	 *            the checkDate to set
	 */
	public final void setCheckDate(Date checkDate) {
		this.checkDate = checkDate;
	}

	/**
	 * @return the userId
	 */
	public final long getUserId() {
		return userId;
	}

	/**
	 * @param weight
	 *            the weight to set
	 */
	public final void setWeight(float weight) {
		this.weight = weight;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public final void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * @return the height
	 */
	public final float getHeight() {
		return height;
	}

	/**
	 * @param glu
	 *            the glu to set
	 */
	public final void setGlu(float glu) {
		this.glu = glu;
	}

	/**
	 * @return the weight
	 */
	public final float getWeight() {
		return weight;
	}

	/**
	 * @return the morningHeartRate
	 */
	public final int getMorningHeartRate() {
		return morningHeartRate;
	}

	/**
	 * @return the checkDate
	 */
	public final Date getCheckDate() {
		return checkDate;
	}

	/**
	 * @return the glu
	 */
	public final float getGlu() {
		return glu;
	}

	/**
	 * @return the bloodType
	 */
	public final String getBloodType() {
		return bloodType;
	}

}
