/*
 * Check-change handler that keeps the medical-history boxes consistent. Checking the box tagged
 * "0" clears all others, checking any other clears child 0, and at least one box stays checked.
 * The box tagged "16" shows or hides the medicine-time row, and the OK button label follows the
 * result. Every child of vw_medical_history is cast to CheckBox, and each changed box needs a
 * non-null tag.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class MedicalHistoryCheckedListener implements
		CompoundButton.OnCheckedChangeListener {
	MedicalHistoryCheckedListener(BPSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		LinearLayout historyLayout = (LinearLayout) this.activity
				.findViewById(R.id.vw_medical_history);
		if (button.getTag().equals("0") && isChecked) {
			int index = 1;

			// The loop starts at 1, so child 0 keeps its state while every later box is cleared.
			while (index < historyLayout.getChildCount()) {
				((CheckBox) historyLayout.getChildAt(index)).setChecked(false);
				++index;
			}
		}

		if (!button.getTag().equals("0") && isChecked) {
			((CheckBox) historyLayout.getChildAt(0)).setChecked(false);
		}

		if (button.getTag().equals("16")) {
			View medicineTimeView = this.activity
					.findViewById(R.id.vw_take_midicine_time);
			int visibility;
			if (isChecked) {
				// 0 and 8 are View.VISIBLE and View.GONE.
				visibility = 0;
			} else {
				visibility = 8;
			}

			medicineTimeView.setVisibility(visibility);
		}

		// Unchecking the last checked box re-checks child 0, so the group is never left empty. For
		// example, unchecking tag "16" when it was the only choice checks child 0 again.
		boolean noneChecked = true;
		int index = 0;
		while (true) {
			if (index < historyLayout.getChildCount()) {
				if (((CheckBox) historyLayout.getChildAt(index)).isChecked()) {
					noneChecked = false;
					break;
				}
			} else {
				break;
			}

			++index;
		}

		if (noneChecked) {
			((CheckBox) historyLayout.getChildAt(0)).setChecked(true);
		}

		IconButton okButton = (IconButton) this.activity.findViewById(R.id.btnOK);
		boolean firstChecked = ((CheckBox) historyLayout.getChildAt(0)).isChecked();
		// A true systemSettingFlag extra always shows the plain OK label. Otherwise a checked
		// child 0 shows the save label, and any other choice shows the next-step label.
		if (this.activity.getIntent().getBooleanExtra("systemSettingFlag", false)) {
			okButton.setTextRes(R.string.btn_ok);
		} else if (firstChecked) {
			okButton.setTextRes(R.string.btn_bp_setting_save);
		} else {
			okButton.setTextRes(R.string.btn_plan_next_step);
		}

	}
	
	final BPSettingActivity activity;
}
