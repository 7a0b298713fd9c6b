/*
 * Holds a low and a high heart-rate bound for HaveSportsActivity. Both start at 0 until set, and
 * LoadPlanDataTask fills them from the user's age and the plan type.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

final class HeartRateRange
{
    private int lowRate;
    private int highRate;

	private HeartRateRange(HaveSportsActivity activity) {
		this.activity = activity;
	}

	HeartRateRange(HaveSportsActivity activity, byte b){
		this(activity);
	}

	public final int getLowRate() {
        return lowRate;
    }

    public final void setLowRate(int i)
    {
        lowRate = i;
    }

    public final int getHighRate()
    {
        return highRate;
    }

    public final void setHighRate(int i)
    {
        highRate = i;
    }

    final HaveSportsActivity activity;
}
