/*
 * Maps tab indexes to actions. Index 3 opens SelectSportsActivity with an empty Bundle and returns
 * false. Any other index sets planType to index plus one (0 gives 1), reloads the plan data and
 * returns true.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.widget.ItemSelectListener;

final class TabSelectListener implements ItemSelectListener {
	TabSelectListener(SportsGuideMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemSelect(int index) {
    	if(index == 3) {
            Bundle options = new Bundle();
            activity.navigate(SelectSportsActivity.class, options);
            return false;
    	} else {
    		activity.planType = index + 1;
            activity.loadPlanData();
            return true;
        }
    }

    final SportsGuideMainActivity activity;
}
