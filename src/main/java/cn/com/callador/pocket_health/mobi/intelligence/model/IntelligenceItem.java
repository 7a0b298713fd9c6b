package cn.com.callador.pocket_health.mobi.intelligence.model;

/**
 * One question of a test. The report counts an answer correct when the chosen answer id equals
 * getScore(), not getAnswerId().
 */
public final class IntelligenceItem {

	private int sectionId;

	private int questionId;

	private int answerId;

	private int score;

	private int weight;

	private int rank;

	private int level;

	public final int getQuestionId() {
		return questionId;
	}

	public final void setSectionId(int value) {
		this.sectionId = value;
	}

	public final int getAnswerId() {
		return answerId;
	}

	public final void setQuestionId(int value) {
		this.questionId = value;
	}

	public final int getScore() {
		return score;
	}

	public final void setAnswerId(int value) {
		this.answerId = value;
	}

	public final int getWeight() {
		return weight;
	}

	public final void setScore(int value) {
		this.score = value;
	}

	public final int getRank() {
		return rank;
	}

	public final void setWeight(int value) {
		this.weight = value;
	}

	public final int getLevel() {
		return level;
	}

	public final void setRank(int value) {
		this.rank = value;
	}

	public final void setLevel(int value) {
		this.level = value;
	}
}
