/*
 * Click listener that calls FoodCalorieActivity.showEditFoodDialog with the clicked row position;
 * the clicked view and row id are ignored.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

final class FoodCalorieRecordClickListener implements AdapterView.OnItemClickListener {

    final FoodCalorieActivity activity;

    FoodCalorieRecordClickListener(FoodCalorieActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        FoodCalorieActivity.showEditFoodDialog(activity, position);
    }

}
