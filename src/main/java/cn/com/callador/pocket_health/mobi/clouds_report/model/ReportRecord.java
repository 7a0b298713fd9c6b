/*
 * Holds one record's six values behind plain getters and setters. No setter validates or converts
 * its input, so each getter returns exactly what was last set, or the Java default (0 or null) if
 * nothing was set.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.model;

/**
 * 云报告记录信息模型
 *
 */
public final class ReportRecord {

	private int id;
	private String btAddr;
	private long logId;
	private int apkVersionCode;
	private long usedTime;
	private String serverUrl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLogId(long logId) {
		this.logId = logId;
	}

	public void setBtAddr(String btAddr) {
		this.btAddr = btAddr;
	}

	public long getLogId() {
		return logId;
	}

	public void setApkVersionCode(int apkVersionCode) {
		this.apkVersionCode = apkVersionCode;
	}

	public void setUsedTime(long usedTime) {
		this.usedTime = usedTime;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getBtAddr() {
		return btAddr;
	}

	public int getApkVersionCode() {
		return apkVersionCode;
	}

	public long getUsedTime() {
		return usedTime;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
