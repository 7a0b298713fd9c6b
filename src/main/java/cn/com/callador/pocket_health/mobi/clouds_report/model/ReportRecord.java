package cn.com.callador.pocket_health.mobi.clouds_report.model;

/**
 * 云报告记录信息模型
 *
 */
public final class ReportRecord {

	/**
	 * Fields keep the Java defaults, 0 and null, until their setters run; nothing checks the
	 * values.
	 */
	private int id;
	private String name;
	private long timestamp;
	private int level;
	private long score;
	private String summary;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setScore(long score) {
		this.score = score;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public long getScore() {
		return score;
	}

	public String getSummary() {
		return summary;
	}
}
