/*
 * Radio group listener that hides or shows the row holding the food plan spinner inside the given
 * layout, depending on which radio button is checked.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class FoodPlanRadioListener implements RadioGroup.OnCheckedChangeListener {

    final FoodCalorieActivity activity;

    /**
     * Layout in which selFoodPlan is looked up on each change.
     */
    private final LinearLayout root;

    FoodPlanRadioListener(FoodCalorieActivity activity,
            LinearLayout linearLayout) {
        this.activity = activity;
        root = linearLayout;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // 调整营养计划Spinner控件的可见性
         ((View) root.findViewById(R.id.selFoodPlan).
                    getParent()).setVisibility(checkedId == R.id.radio1 ? View.GONE : View.VISIBLE);
    }

}
