package cn.com.callador.pocket_health.mobi.sports.model;

import java.io.Serializable;

/**
 *  
 *   运动摘要<br>
 * 
 * 
 */
public class SportsSummary implements Serializable {
	/**
	 * Changing this field list changes the computed serial form, so summaries serialized earlier
	 * may no longer deserialize.
	 */
	private int score;
	private String note;
	private String summary;
	private float rate;
	private int level;
	private float weight;
	private String tag;

	/**
	 * Accessors are final, so SportsItem and other subclasses cannot change how these fields are
	 * read or written.
	 */
	public final void setRate(float rate) {
		this.rate = rate;
	}

	public final void setWeight(float weight) {
		this.weight = weight;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	public final int getScore() {
		return score;
	}

	public final void setNote(String note) {
		this.note = note;
	}

	public final String getTag() {
		return tag;
	}

	public final void setSummary(String summary) {
		this.summary = summary;
	}

	public final float getRate() {
		return rate;
	}

	public final int getLevel() {
		return level;
	}

	public final float getWeight() {
		return weight;
	}

	public final String getNote() {
		return note;
	}

	public final String getSummary() {
		return summary;
	}

}
