/*
 * Closes itself once an option is picked, writes the chosen text into the activity's
 * txtSMSReceiver field and stores the chosen position in selectedIndex.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import cn.com.callador.pocket_health.mobi.util.OptionDialog;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class SmsReceiverDialog extends OptionDialog {
	final SharedBySMSActivity activity;
	SmsReceiverDialog(SharedBySMSActivity activity,
      Context context, String[] options,String[] optionValues) {	
		super(context, options,optionValues);
		this.activity = activity;
	}

	@Override
	public final void onOptionSelected(
      Dialog dialog,
      String selectedOption,
      int position) {
		// Dismisses the dialog instance passed in, before the field is updated.
		dialog.dismiss();
		EditText  txtReceiver = (EditText) activity.findViewById(R.id.txtSMSReceiver);
		txtReceiver.setText(selectedOption);
		activity.selectedIndex= position;
	}

}
