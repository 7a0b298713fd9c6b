package cn.com.callador.pocket_health.mobi.user.model;

import java.util.Date;

/**
 * 用户注册资料
 * */
public final class UserInfo {
	private long remoteUserId;
	private String nickName;// 用户昵称
	private String loginName;// 登录用户名
	private String loginPassword;// 登录密码
	private int sex;
	private int yearOfBirth;// 出生年
	private int id;
	private float tempCorrect;// 体温校准值
	private int userType;
	private String passwordQuestion;// 密码问题
	private String passwordAnswer;// 密码答案
	private String ownerUserId;// 所属用户ID
	private Date registeredDate;// 注册日期

	private String ownerPhoneNum;// 所属用户手机号(登录名)

	/**
	 * @return the id
	 */
	public final int getId() {
		return id;
	}

	/**
	 * @param tempCorrect
	 *            the tempCorrect to set
	 */
	public final void setTempCorrect(float tempCorrect) {
		this.tempCorrect = tempCorrect;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public final void setId(int id) {
		this.id = id;
	}

	/**
	 * @param remoteUserId
	 *            the remoteUserId to set
	 */
	public final void setRemoteUserId(long remoteUserId) {
		this.remoteUserId = remoteUserId;
	}

	/**
	 * @param nickName
	 *            the nickName to set
	 */
	public final void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * @param registeredDate
	 *            the registeredDate to set
	 */
	public final void setRegisteredDate(Date registeredDate) {
		this.registeredDate = registeredDate;
	}

	/**
	 * @return the nickName
	 */
	public final String getNickName() {
		return nickName;
	}

	/**
	 * @param yearOfBirth
	 *            the yearOfBirth to set
	 */
	public final void setYearOfBirth(int yearOfBirth) {
		this.yearOfBirth = yearOfBirth;
	}

	/**
	 * @param loginPassword
	 *            the loginPassword to set
	 */
	public final void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	/**
	 * @return the loginPassword
	 */
	public final String getLoginPassword() {
		return loginPassword;
	}

	/**
	 * @param loginName
	 *            the loginName to set
	 */
	public final void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * @return the yearOfBirth
	 */
	public final int getYearOfBirth() {
		return yearOfBirth;
	}

	/**
	 * @param sex
	 *            the sex to set
	 */
	public final void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * @return the sex
	 */
	public final int getSex() {
		return sex;
	}

	/**
	 * @return the tempCorrect
	 */
	public final float getTempCorrect() {
		return tempCorrect;
	}

	/**
	 * @return the remoteUserId
	 */
	public final long getRemoteUserId() {
		return remoteUserId;
	}

	/**
	 * @return the loginName
	 */
	public final String getLoginName() {
		return loginName;
	}

	/**
	 * @return the userType
	 */
	public final int getUserType() {
		return userType;
	}

	/**
	 * @param userType
	 *            the userType to set
	 */
	public final void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * @param passwordQuestion
	 *            the passwordQuestion to set
	 */
	public final void setPasswordQuestion(String passwordQuestion) {
		this.passwordQuestion = passwordQuestion;
	}

	/**
	 * @param passwordAnswer
	 *            the passwordAnswer to set
	 */
	public final void setPasswordAnswer(String passwordAnswer) {
		this.passwordAnswer = passwordAnswer;
	}

	/**
	 * @param ownerUserId
	 *            the ownerUserId to set
	 */
	public final void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	/**
	 * @param ownerPhoneNum
	 *            the ownerPhoneNum to set
	 */
	public final void setOwnerPhoneNum(String ownerPhoneNum) {
		this.ownerPhoneNum = ownerPhoneNum;
	}

	/**
	 * @return the passwordQuestion
	 */
	public final String getPasswordQuestion() {
		return passwordQuestion;
	}

	/**
	 * @return the passwordAnswer
	 */
	public final String getPasswordAnswer() {
		return passwordAnswer;
	}

	/**
	 * @return the ownerUserId
	 */
	public final String getOwnerUserId() {
		return ownerUserId;
	}

	/**
	 * @return the registeredDate
	 */
	public final Date getRegisteredDate() {
		return registeredDate;
	}

	/**
	 * @return the ownerPhoneNum
	 */
	public final String getOwnerPhoneNum() {
		return ownerPhoneNum;
	}
}
