/*
 * Validates the two stride lengths typed into the dialog layout. When both pass, it stores them on
 * the records at recordsByType 0 and 1, queues a SaveStrideLengthTask and calls
 * taskRunner.checkNetwork with the save prompt. The fields are checked in order: first that both
 * are filled in, then that each parses and is in range. Each failure shows the toast for the
 * failing field and leaves the dialog open.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.sports.model.SessionTiming;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class StepDistanceConfirmListener
        implements View.OnClickListener {

	private final LinearLayout layout;
	private final Dialog dialog;
	final HaveSportsActivity activity;

	StepDistanceConfirmListener(HaveSportsActivity activity,
			LinearLayout layout, Dialog dialog) {
		this.activity = activity;
		this.layout = layout;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		TextView txtStepDistence1 = (TextView) layout
				.findViewById(R.id.txtStepDistence1);

		if (txtStepDistence1.getText() == null
				|| txtStepDistence1.getText().length() == 0)
			HaveSportsActivity.showToast(this.activity,
					R.string.msg_please_input_meter1);
		else {
			TextView txtStepDistence2 = (TextView) layout
					.findViewById(R.id.txtStepDistence2);

			if (txtStepDistence2.getText() == null
					|| txtStepDistence2.getText().length() == 0)
				HaveSportsActivity.showToast(this.activity,
						R.string.msg_please_input_meter2);
			else {
				// invalidMessage tracks which field is being parsed, so a parse failure in the
				// second field shows that field's message, not the first one's.
				int invalidMessage = R.string.msg_please_input_meter1;
				try {
					// Non-numeric text throws here. The catch logs it and shows the message for
					// the field that failed, so the dialog stays open.
					float rate1 = Float.parseFloat(txtStepDistence1.getText()
							.toString());
					// Field 1 must be in [0.1, 1.0) and field 2 in [0.1, 1.5); 0.75 passes for
					// both, and 1.2 fails only the first.
					if (rate1 < 0.1F || rate1 >= 1.0F)
						HaveSportsActivity.showToast(this.activity,
								R.string.msg_please_input_meter1);
					else {
						invalidMessage = R.string.msg_please_input_meter2;
						float rate2 = Float.parseFloat(txtStepDistence2
								.getText().toString());
						if (rate2 < 0.1F || rate2 >= 1.5F)
							HaveSportsActivity
									.showToast(this.activity,
											R.string.msg_please_input_meter2);
						else {
							// The dialog closes before the save is queued.
							dialog.dismiss();
							((SessionTiming) activity.recordsByType.get(0))
									.setStepMeter(rate1);
							((SessionTiming) activity.recordsByType.get(1))
									.setStepMeter(rate2);
							activity.taskRunner.addPendingTask(new SaveStrideLengthTask(
									this.activity, (byte) 0));
							activity.taskRunner.checkNetwork(this.activity, this.activity,
									R.raw.net_conn_prompt_save);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					HaveSportsActivity.showToast(this.activity, invalidMessage);
				}
			}
		}
	}
}
