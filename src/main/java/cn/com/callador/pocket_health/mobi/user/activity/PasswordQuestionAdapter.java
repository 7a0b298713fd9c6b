/*
 * Feeds the activity's password questions to a list, one row per array element, each a single text
 * label inside a LinearLayout row. The array reference is taken once, in the constructor.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class PasswordQuestionAdapter extends BaseAdapter {
	final UserEditBaseActivity activity;
	PasswordQuestionAdapter(UserEditBaseActivity activity) {
		this.activity = activity;
		this.questions = activity.getPwdQuestions();
	}
	private String[] questions;
	@Override
	public final int getCount() {
		return questions.length;
	}
	@Override
	public final Object getItem(int position) {
		return questions[position];
	}
	@Override
	public final long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout vw;
		TextView lbl;
		// A row is built only when no recycled view is passed in. A recycled row is taken to be a
		// LinearLayout whose first child is the label, which is exactly the shape built here.
		if (convertView == null) {
			vw = new LinearLayout(activity);
			vw.setGravity(Gravity.CENTER_VERTICAL);
			vw.setBackgroundResource(R.drawable.disease_list_item_bg);
			lbl = new TextView(activity);
			lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			lbl.setTextColor(Color.BLACK);
			lbl.setTextColor(activity.getResources().getColorStateList(R.color.disease_list_item_color));
			lbl.setGravity(Gravity.CENTER_VERTICAL);
			// Padding is in pixels: 10 on the left, 2 on the other sides.
			lbl.setPadding(10, 2, 2, 2);
			vw.addView(lbl);
		} else {
			vw = (LinearLayout) convertView;
			lbl = (TextView) vw.getChildAt(0);
		}
		lbl.setText(questions[position]);
		return vw;
	}
}
