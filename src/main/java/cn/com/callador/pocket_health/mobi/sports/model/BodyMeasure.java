/*
 * Plain holder for one body measurement: height, weight, age, a level with its text label, and a
 * unit. Each setter writes one field as given. age has a setter but no getter, so it can be
 * written but not read back through this class.
 */
package cn.com.callador.pocket_health.mobi.sports.model;

/**
 * 身体指标<br>
 * 
 * 
 */
public final class BodyMeasure {
	/** 身高 */
	private float height;
	/** 体重 */
	private float weight;
	/** 年龄 */
	private int age;
	/** 级别 */
	private int level;
	/** 单位 */
	private String unit;
	/** 级别描述 */
	private String label;

	public final int getLevel() {
		return level;
	}

	public final void setWeight(float weight) {
		this.weight = weight;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return label;
	}

	public final void setHeight(float height) {
		this.height = height;
	}

	public final void setAge(int age) {
		this.age = age;
	}

	public final void setUnit(String unit) {
		this.unit = unit;
	}

	public final float getWeight() {
		return weight;
	}

	public final float getHeight() {
		return height;
	}

	public final String getUnit() {
		return unit;
	}

}
