/*
 * Spinner listener that reloads the foods in FoodCalorieActivity whenever an item is selected. The
 * position is not passed on, so loadFoodsOfSelectedType must read the selection itself.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Spinner控件监听器
 */
final class FoodCalorieSpinnerListener implements AdapterView.OnItemSelectedListener {

    final FoodCalorieActivity activity;

    FoodCalorieSpinnerListener(FoodCalorieActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
        FoodCalorieActivity.loadFoodsOfSelectedType(activity);
    }

    /**
     * When the selection is cleared, the current list stays as it is.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

}
