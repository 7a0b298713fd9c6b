package cn.com.callador.pocket_health.mobi.sports.plan;

public final class SportsPlanCalculator {
	// Daily basal calories (Harris-Benedict, imperial units) scaled by activity level,
	// split into an eating target and a weekly exercise target.
	public static float[] computeSportsPlan(int gender, int age,
			float height, float currentWeight, int activityLevel,
			float goalWeight, int days) {
		// Weekly deficit: the kg difference per week, times 2.2046, times 3500. For example, 70 kg
		// to 66 kg in 28 days gives 4 / 4 * 2.2046 * 3500 ≈ 7716. days must be positive.
		float weeklyDeficit = (currentWeight - goalWeight) / (days / 7.0F)
				* 2.2046F * 3500.0F;
		double[] activityFactors = { 1.3D, 1.4D, 1.5D };
		double heightInches = height * 0.3937D;
		double weightPounds = currentWeight * 2.2046D;
		// activityLevel indexes three factors, so it must be 0, 1 or 2.
		double activityFactor = activityFactors[activityLevel];
		long l1 = Math.round(
				(heightInches * 4.57D + 655.0D + weightPounds * 4.36D - age * 4.7D) * activityFactor);
		long l2;
		float weeklyExercise;

		// Only gender 0 uses the second formula; any other value keeps l1.
		if (gender == 0) {
			l2 = Math.round(
					(heightInches * 12.7D + 66.0D + weightPounds * 6.27D - age * 6.8D)
							* activityFactor);
		} else {
			l2 = l1;
		}
		// After this branch l2 is the daily exercise share and l1 the eating target, which is
		// never below 1000.
		if (gender == 0) {
			if (l2 >= 1750L) {
				l1 = l2 - 750L;
				l2 = 750L;
			}
			else {
				l1 = l2;
				if (l2 <= 1000L) {
					l1 = 1000L;
					l2 = 0L;
				} else {
					l1 = 1000L;
					l2 -= 1000L;
				}
			}
		} else if (l2 >= 1600L) {
			l1 = l2 - 600L;
			l2 = 600L;
		}
		else {
			l1 = l2;
			if (l2 <= 1000L) {
				l1 = 1000L;
				l2 = 0L;
			} else {
				l1 = 1000L;
				l2 -= 1000L;
			}
		}
		// The weekly exercise target is what is left of the deficit after seven days of l2. It is
		// held at 300 or more, and the shortfall / 7 is added to l1. For example, weeklyExercise =
		// 100 raises l1 by 28.
		weeklyExercise = weeklyDeficit - l2 * 7.0F;
		if (weeklyExercise < 300.0F) {
			l1 += (long) ((300.0F - weeklyExercise) / 7.0D);
			weeklyExercise = 300.0F;
		}
		return new float[] { l1, weeklyExercise };
	}
}
