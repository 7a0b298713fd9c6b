/*
 * Holds one scored test result as the report screen fills it. It keeps the user id, the test time,
 * the percentage score and the comma-separated chosen answer ids in question order. id has no
 * setter here.
 */
package cn.com.callador.pocket_health.mobi.intelligence.model;

import java.util.Date;

public final class IntelligenceRecord {
	
	private int id;

	private int userId;

	private float score;

	private Date testDate;

	private String answers;

	public final int getId() {
		return id;
	}

	public final void setScore(float score) {
		this.score = score;
	}

	public final void setUserId(int value) {
		this.userId = value;
	}

	public final void setAnswers(String value) {
		this.answers = value;
	}

	public final void setTestDate(Date value) {
		this.testDate = value;
	}

	public final int getUserId() {
		return userId;
	}

	public final float getScore() {
		return score;
	}

	public final Date getTestDate() {
		return testDate;
	}

	public final String getAnswers() {
		return answers;
	}
}
