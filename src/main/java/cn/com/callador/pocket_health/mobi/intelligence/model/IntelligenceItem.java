/*
 * Plain holder for one test question's numbers. It keeps its test, its own id, an item id, the
 * reference answer, the option count and a key position pair.
 */
package cn.com.callador.pocket_health.mobi.intelligence.model;

/**
 * One question of a test. The report counts an answer correct when the chosen answer id equals
 * getRefKey(), not getItemId().
 */
public final class IntelligenceItem {

	private int testId;

	/**
	 * Key under which the report looks up this question's chosen answer in the cache extras.
	 */
	private int id;

	private int itemId;

	private int refKey;

	private int optionCount;

	private int keyPosX;

	private int keyPosY;

	public final int getTestId() {
		return testId;
	}

	public final int getId() {
		return id;
	}

	public final void setTestId(int value) {
		this.testId = value;
	}

	public final int getItemId() {
		return itemId;
	}

	public final void setId(int value) {
		this.id = value;
	}

	public final int getRefKey() {
		return refKey;
	}

	public final void setItemId(int value) {
		this.itemId = value;
	}

	public final int getOptionCount() {
		return optionCount;
	}

	public final void setRefKey(int value) {
		this.refKey = value;
	}

	public final int getKeyPosX() {
		return keyPosX;
	}

	public final void setOptionCount(int value) {
		this.optionCount = value;
	}

	public final int getKeyPosY() {
		return keyPosY;
	}

	public final void setKeyPosX(int value) {
		this.keyPosX = value;
	}

	public final void setKeyPosY(int value) {
		this.keyPosY = value;
	}
}
