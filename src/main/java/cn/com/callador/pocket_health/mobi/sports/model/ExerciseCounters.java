/*
 * Mutable holder of four int counters (steps, calories, duration and goal), each starting at zero
 * with a plain getter and setter. Nothing here compares the counters with goal or keeps them from
 * going negative.
 */
package cn.com.callador.pocket_health.mobi.sports.model;

/**
 * 运动计数器<br>
 * 
 * 
 */
public final class ExerciseCounters {
	/** 当前步数 */
	private int steps;
	/** 已消耗的卡路里 */
	private int calories;
	/** 已运行的时长 */
	private int duration;
	/** 运动目标 */
	private int goal;

	public final void setSteps(int steps) {
		this.steps = steps;
	}

	public final int getCalories() {
		return calories;
	}

	public final void setCalories(int calories) {
		this.calories = calories;
	}

	public final int getDuration() {
		return duration;
	}

	public final void setDuration(int duration) {
		this.duration = duration;
	}

	public final int getGoal() {
		return goal;
	}

	public final void setGoal(int goal) {
		this.goal = goal;
	}

	public final int getSteps() {
		return steps;
	}

}
