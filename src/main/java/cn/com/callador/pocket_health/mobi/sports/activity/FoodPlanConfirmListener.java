package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * Confirm button of the food plan dialog. It reads radio1 and the plan spinner from the dialog
 * layout given to the constructor.
 */
final class FoodPlanConfirmListener implements View.OnClickListener {
    FoodPlanConfirmListener(FoodCalorieActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public final void onClick(View view) {
        RadioButton radioButton = (RadioButton) layout.findViewById(R.id.radio1);
        ExtSpinner spinner = (ExtSpinner) layout.findViewById(R.id.selFoodPlan);

        // When radio1 is checked, the dialog closes before autoGenerateFoodPlan runs. Otherwise a plan must
        // be picked in the spinner.
        if (radioButton.isChecked()) {
            activity.foodPlanDialog.dismiss();
	        FoodCalorieActivity.autoGenerateFoodPlan(activity);
        } else {
	        int i = spinner.getSelectedItemPosition();
	        // Position -1 means no spinner item is selected, so the dialog stays open and
	        // showNoFoodPlanMessage runs instead.
	        if (i == -1) {
		        FoodCalorieActivity.showNoFoodPlanMessage(activity);
	        } else {
                activity.btnDlgSelectPlan_onClick(view);
                activity.foodPlanDialog.dismiss();
	        }
        }
    }

	private final LinearLayout layout;
	final FoodCalorieActivity activity;
}
