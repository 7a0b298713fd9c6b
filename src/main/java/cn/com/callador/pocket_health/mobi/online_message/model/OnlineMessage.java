package cn.com.callador.pocket_health.mobi.online_message.model;

/**
 * 在线消息
 *
 */
public final class OnlineMessage {
	/**
	 * Plain holder: accessors store and return values with no checks or conversion.
	 */
	private long id;
	/**
	 * The int status and the string receiverExp are separate fields; nothing here keeps them in
	 * step.
	 */
	private int status;
	private long sendDate;
	/** 信息内容*/
	private String content;
	/**
	 * expiredDate, receiveDate and remoteUserId are raw long values. No unit or time zone is applied in
	 * this class.
	 */
	private long expiredDate;
	/** 消息接收日期*/
	private long receiveDate;
	/**远端消息ID*/
	private long remoteMessageId;
	
	private long remoteUserId;
	/**接收对象*/
	private String receiverExp;
	/**消息类型*/
	private String messageType;
	/**优先级 */
	private int priority;

	public final void setId(long id) {
		this.id = id;
	}
	public final long getReceiveDate() {
		return receiveDate;
	}
	public final int getStatus() {
		return status;
	}
	public final void setStatus(int status) {
		this.status = status;
	}
	/**
	 * @param sendDate the sendDate to set
	 */
	public final void setSendDate(long sendDate) {
		this.sendDate = sendDate;
	}
	/**
	 * @param receiverExp the receiverExp to set
	 */
	public final void setReceiverExp(String receiverExp) {
		this.receiverExp = receiverExp;
	}
	/**
	 * @return the receiverExp
	 */
	public final String getReceiverExp() {
		return receiverExp;
	}
	/**
	 * @param expiredDate the expiredDate to set
	 */
	public final void setExpiredDate(long expiredDate) {
		this.expiredDate = expiredDate;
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
	 * @return the sendDate
	 */
	public final long getSendDate() {
		return sendDate;
	}
	/**
	 * @param remoteMessageId the remoteMessageId to set
	 */
	public final void setRemoteMessageId(long remoteMessageId) {
		this.remoteMessageId = remoteMessageId;
	}
	/**
	 * @return the content
	 */
	public final String getContent() {
		return content;
	}
	/**
	 * @param remoteUserId the remoteUserId to set
	 */
	public final void setRemoteUserId(long remoteUserId) {
		this.remoteUserId = remoteUserId;
	}
	/**
	 * @return the expiredDate
	 */
	public final long getExpiredDate() {
		return expiredDate;
	}
	public final long getId() {
		return id;
	}
	/**
	 * @return the remoteMessageId
	 */
	public final long getRemoteMessageId() {
		return remoteMessageId;
	}
	/**
	 * @return the remoteUserId
	 */
	public final long getRemoteUserId() {
		return remoteUserId;
	}
	/**
	 * @return the priority
	 */
	public final int getPriority() {
		return priority;
	}
	
	
}
