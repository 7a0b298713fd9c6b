/*
 * Keeps the txtKeyword2 box in step with a set of symptom check boxes. Checking appends the box's
 * label as a space-separated keyword, and unchecking removes it, so the text box acts as the
 * running list of chosen symptoms.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.widget.CompoundButton;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.KeywordTextBox;
import cn.com.callador.pocket_health.mobi.util.OnItemCheckedListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 症状多选监听
 *
 */
final class SymptomCheckListener implements OnItemCheckedListener {

	final CloudsReportDiseaseListActivity activity;

	SymptomCheckListener(CloudsReportDiseaseListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemChecked(CompoundButton buttonView) {

		KeywordTextBox txtKeyword2 = (KeywordTextBox) activity.findViewById(R.id.txtKeyword2);

		String thisText = buttonView.getText().toString();
		String previousText = txtKeyword2.getText().toString();
		// No leading space is added when the box is empty, so the first keyword starts the text.
		String separate = previousText.length() == 0 ? "" : " ";

		if (buttonView.isChecked()) {
			// The label is skipped if already present: with "fever cough", checking "cough" finds
			// " cough" and nothing is appended; a lone "cough" matches equals.
			if (previousText.indexOf(" " + thisText) == -1
			        && previousText.indexOf(thisText + " ") == -1
			        && !previousText.equals(thisText)) {

				previousText += (separate + thisText);
			}
		}
		else {
			// Removing "cough" from "fever cough headache" leaves "fever  headache", and the next
			// step collapses the double space to "fever headache".
			previousText = previousText.replace(thisText, "");
			previousText = previousText.replace("  ", " ");
		}
		txtKeyword2.setText(previousText);
	}
}
