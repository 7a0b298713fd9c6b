/*
 * Index listener that forwards each index change to FoodCalorieActivity.scrollToLetter and passes
 * the index on unchanged.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.IndexListener;

final class FoodCalorieCallback implements IndexListener {

    final FoodCalorieActivity activity;

    FoodCalorieCallback(FoodCalorieActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIndexChanged(int radioIndex) {
        FoodCalorieActivity.scrollToLetter(activity, radioIndex);
    }
}
