/*
 * Click listener that calls FoodCalorieActivity.showAddFoodDialog with the clicked row position;
 * the clicked view and row id are not used.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

final class FoodCalorieItemSelectListener implements AdapterView.OnItemClickListener {

    final FoodCalorieActivity activity;

    FoodCalorieItemSelectListener(FoodCalorieActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        FoodCalorieActivity.showAddFoodDialog(activity, position);
    }
}
