/*
 * Edits four exercise-minute values and returns them to the caller. setupViews fills the four
 * fields from the comma-separated minutes extra and writes a week count, taken from the days
 * extra, into a label. btnOK_onClick checks each field in turn and, once all four pass, returns
 * the joined values and a range remark.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.InputValidator;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SportsDailyMinutesActivity extends BaseActivity {

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_minutes_setting;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {

	}

	@Override
	protected final void setupViews() {
		Intent intent = getIntent();
		String minutes = intent.getStringExtra("minutes");

		int days = Integer.parseInt(intent.getStringExtra("days"));
		// Counts whole weeks: 30 days gives (30 - 2) / 7 = 4, shown as 5 in the label. A missing
		// or non-numeric days extra makes parseInt throw.
		int weeks = (days - days % 7) / 7;

		TextView txtLabel = (TextView) findViewById(R.id.txtLabelWeek4Min);
		String label = txtLabel.getText().toString().replace("${WEEKS}",
				(weeks + 1) + "");
		txtLabel.setText(label);

		// minutes must hold at least four comma-separated values, or the indexing below throws.
		String[] intervals = minutes.split(",");
		setViewValue(R.id.txtSportsMinutes1, intervals[0], null);
		setViewValue(R.id.txtSportsMinutes2, intervals[1], null);
		setViewValue(R.id.txtSportsMinutes3, intervals[2], null);
		setViewValue(R.id.txtSportsMinutes4, intervals[3], null);
	}

	public void btnOK_onClick(View button) {
		TextView txtMinutes1 = (TextView) findViewById(R.id.txtSportsMinutes1);
		// Fields are checked in order from 1 to 4 against the range 10 to 500. Only the first
		// failure is reported, with its number put in place of ${INDEX}.
		if (!InputValidator.isNumberInRange(txtMinutes1.getText().toString(),
				10.0F,
				500.0F)) {
			ToastUtil.showToastText(this,
					getResources().getString(R.string.msg_sports_minutes_error).replace(
							"${INDEX}", "1"),
					1);
		} else {
			TextView txtMinutes2 = (TextView) findViewById(R.id.txtSportsMinutes2);
			if (!InputValidator.isNumberInRange(txtMinutes2.getText().toString(),
					10.0F,
					500.0F)) {
				ToastUtil.showToastText(this,
						getResources().getString(R.string.msg_sports_minutes_error).replace(
								"${INDEX}", "2"),
						1);
			} else {
				TextView txtMinutes3 = (TextView) findViewById(R.id.txtSportsMinutes3);
				if (!InputValidator.isNumberInRange(txtMinutes3.getText().toString(),
						10.0F,
						500.0F)) {
					ToastUtil.showToastText(this,
							getResources().getString(R.string.msg_sports_minutes_error).replace(
									"${INDEX}", "3"),
							1);
				} else {
					TextView txtMinutes4 = (TextView) findViewById(R.id.txtSportsMinutes4);
					if (!InputValidator.isNumberInRange(txtMinutes4.getText().toString(),
							10.0F,
							500.0F)) {
						ToastUtil.showToastText(this,
								getResources().getString(R.string.msg_sports_minutes_error).replace(
										"${INDEX}", "4"),
								1);
					} else {
						String result = txtMinutes1.getText() + ","
								+ txtMinutes2.getText() + ","
								+ txtMinutes3.getText() + ","
								+ txtMinutes4.getText();
						
						// The remark spans the first and fourth values: 20,30,40,50 gives 20~50
						// followed by the minutes label.
						String remark = txtMinutes1.getText() + "~" + txtMinutes4.getText() + getResources().getString(R.string.lbl_minutes);
						
						Intent intent = new Intent();
						intent.putExtra("minutes", result);
						intent.putExtra("remark", remark);
						
						// Result code 1 (RESULT_FIRST_USER) rather than RESULT_OK, so the caller
						// must test for 1.
						setResult(1, intent);

						finish();
					}
				}
			}
		}
	}

	@Override
	protected final void prepareExit() {

	}

}
