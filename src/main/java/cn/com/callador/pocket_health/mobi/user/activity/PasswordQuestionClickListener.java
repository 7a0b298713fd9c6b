/*
 * Tapping a question copies its text from the list's adapter into the activity's password question
 * field, then dismisses the activity's currentDialog.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class PasswordQuestionClickListener implements AdapterView.OnItemClickListener {
	final UserEditBaseActivity activity;
	PasswordQuestionClickListener(UserEditBaseActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// The parent is cast to ListView, so this listener only works on list views.
		ListView lstQuestions = (ListView) parent;
		String question = (String) lstQuestions.getAdapter().getItem(position);
		TextView txtQuestion = (TextView) activity.findViewById(R.id.txtPasswordQuestion);
		txtQuestion.setText(question);
		activity.currentDialog.dismiss();
	}
}
