package cn.com.callador.pocket_health.mobi.online_message.model;

/**
 * 在线消息
 *
 */
public final class OnlineMessage {
	/**
	 * Plain holder: accessors store and return values with no checks or conversion.
	 */
	private long messageId;
	/**
	 * The int type and the string messageType are separate fields; nothing here keeps them in
	 * step.
	 */
	private int type;
	private long sendDate;
	/** 消息发送日期描述*/
	private String sendDateRemark;
	/**
	 * receiveDate, readDate and updateDate are raw long values. No unit or time zone is applied in
	 * this class.
	 */
	private long receiveDate;
	/** 消息阅读日期*/
	private long readDate;
	/**消息阅读时长*/
	private long readTime;
	
	private long updateDate;
	/**消息类型*/
	private String messageType;
	/** 信息内容*/
	private String content;
	/**优先级 */
	private int priority;

	public final int getType() {
		return type;
	}
	public final void setType(int type) {
		this.type = type;
	}
	/**
	 * @param sendDate the sendDate to set
	 */
	public final void setSendDate(long sendDate) {
		this.sendDate = sendDate;
	}
	/**
	 * @param messageType the messageType to set
	 */
	public final void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	/**
	 * @return the messageType
	 */
	public final String getMessageType() {
		return messageType;
	}
	/**
	 * @param receiveDate the receiveDate to set
	 */
	public final void setReceiveDate(long receiveDate) {
		this.receiveDate = receiveDate;
	}
	/**
	 * @param content the content to set
	 */
	public final void setContent(String content) {
		this.content = content;
	}
	/**
	 * @return the content
	 */
	public final String getContent() {
		return content;
	}
	/**
	 * @param readDate the readDate to set
	 */
	public final void setReadDate(long readDate) {
		this.readDate = readDate;
	}
	/**
	 * @param sendDateRemark the sendDateRemark to set
	 */
	public final void setSendDateRemark(String sendDateRemark) {
		this.sendDateRemark = sendDateRemark;
	}
	/**
	 * @return the sendDate
	 */
	public final long getSendDate() {
		return sendDate;
	}
	/**
	 * @param readTime the readTime to set
	 */
	public final void setReadTime(long readTime) {
		this.readTime = readTime;
	}
	/**
	 * @return the sendDateRemark
	 */
	public final String getSendDateRemark() {
		return sendDateRemark;
	}
	/**
	 * @param updateDate the updateDate to set
	 */
	public final void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}
	/**
	 * @return the receiveDate
	 */
	public final long getReceiveDate() {
		return receiveDate;
	}
	public final long getMessageId() {
		return messageId;
	}
	/**
	 * @return the readTime
	 */
	public final long getReadTime() {
		return readTime;
	}
	/**
	 * @return the updateDate
	 */
	public final long getUpdateDate() {
		return updateDate;
	}
	/**
	 * @return the priority
	 */
	public final int getPriority() {
		return priority;
	}
	
	
}
