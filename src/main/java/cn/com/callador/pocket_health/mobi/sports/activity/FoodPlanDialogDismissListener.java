/*
 * Click handler that only dismisses the activity's food plan dialog and applies no choice made in
 * it.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;

final class FoodPlanDialogDismissListener implements View.OnClickListener {
    FoodPlanDialogDismissListener(FoodCalorieActivity activity) {
        this.activity = activity;
    }
    public final void onClick(View view) {
        activity.foodPlanDialog.dismiss();
    }

	final FoodCalorieActivity activity;
}
