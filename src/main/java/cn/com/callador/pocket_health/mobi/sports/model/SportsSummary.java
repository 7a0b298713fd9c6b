/*
 * Serializable summary of one sports entry: id, name, note, summary text, rate, level and weight,
 * each with a plain getter and setter. Because it implements Serializable, instances and the
 * SportsItem subclass can be written whole through Java serialization.
 */
package cn.com.callador.pocket_health.mobi.sports.model;

import java.io.Serializable;

/**
 *  
 *   运动摘要<br>
 * 
 * 
 */
public class SportsSummary implements Serializable {
	private int id;
	private String note;
	private String summary;
	/**
	 * rate and weight are floats and level an int; none is derived from another or checked on
	 * write.
	 */
	private float rate;
	private int level;
	private float weight;
	private String name;

	public final void setRate(float rate) {
		this.rate = rate;
	}

	public final void setWeight(float weight) {
		this.weight = weight;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getId() {
		return id;
	}

	public final void setNote(String note) {
		this.note = note;
	}

	public final String getName() {
		return name;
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
