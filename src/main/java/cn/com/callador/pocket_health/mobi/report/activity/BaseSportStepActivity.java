/*
 * Abstract first step of a report: a user spinner, a date-preset spinner and begin/end date
 * fields, filled from the database and from the shared holder's extras. setupViews fills and
 * restores these controls, then calls the subclass's addChartTypeRow to add its own row.
 * btnOk_onClick checks the date range, builds a parameter bundle, stores it in the holder and
 * navigates to the subclass's target activity. Date picker dialogs are keyed by the id of the date
 * button that was tapped.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class BaseSportStepActivity extends BaseActivity {

	protected ExtSpinner userSpinner = null;
	protected TextView beginDateView = null;
	protected TextView endDateView = null;
	protected ExtSpinner dateSpinner = null;
	private boolean forResult;

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_report_step1;
	}

	@Override
	protected final void fillReturnBundle(Bundle extras) {
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	protected final void setupViews() {
		userSpinner = (ExtSpinner) findViewById(R.id.selUser);
		beginDateView = (TextView) findViewById(R.id.txtBeginDate);
		endDateView = (TextView) findViewById(R.id.txtEndDate);

		DatabaseHelper dbHelper = new DatabaseHelper(this);

		// Users of types 1, 2 and 3 are listed. Spinner values are local ids, entries are
		// nicknames, and extras are "\n" plus the remote id. When the holder's age is non-zero and
		// the nickname differs from the login name, the login name is appended, as in
		// "Tom(tom01)".
		List<UserInfo> users = dbHelper.listUsers(new int[] { 1, 2, 3 });
		String[] nameList = new String[users.size()];
		String[] statusList = new String[users.size()];
		String[] userIdList = new String[users.size()];
		for (int i = 0; i < users.size(); i++) {
			nameList[i] = ((UserInfo) users.get(i)).getNickName();
			if (CheckDataHolder.getInstance().getAge() != 0 && !((UserInfo) users.get(i)).getNickName().equals(((UserInfo) users.get(i)).getLoginName())) {
				nameList[i] = nameList[i] + "(" + ((UserInfo) users.get(i)).getLoginName() + ")";
			}
			statusList[i] = "" + ((UserInfo) users.get(i)).getId();
			userIdList[i] = "\n" + ((UserInfo) users.get(i)).getRemoteUserId();
		}
		this.userSpinner.setEntriesWithExtras(statusList, nameList, userIdList);

		// A previous step's extras restore the selected user and both dates.
		Bundle extras = CheckDataHolder.getInstance().getExtras();
		if (extras != null) {
			this.userSpinner.selectValue("" + extras.getInt("user_id"));
		}

		if (extras != null) {
			beginDateView.setText(extras.getString("begin_date"));
			endDateView.setText(extras.getString("end_date"));
		}

		// Each entry is "value,label", split at the first comma, so "7,Last week" gives the value
		// "7" and the label "Last week".
		String[] reportDateConf = getResources().getStringArray(R.array.report_date_conf);
		String[] entries = new String[reportDateConf.length];
		String[] values = new String[reportDateConf.length];
		for (int i = 0; i < reportDateConf.length; i++) {
			String conf = reportDateConf[i];
			int at = conf.indexOf(",");
			entries[i] = conf.substring(at + 1);
			values[i] = conf.substring(0, at);
		}
		dateSpinner = (ExtSpinner) findViewById(R.id.selDate);
		dateSpinner.setEntries(values, entries);
		if (extras != null) {
			dateSpinner.selectValue(extras.getString("date_selection"));
		}
		dateSpinner.setOnItemSelectedListener(new DateSpinnerListener(this));

		if (extras != null) {
			beginDateView.setText(extras.getString("begin_date"));
			endDateView.setText(extras.getString("end_date"));
		}
		// Runs after the user spinner is filled and selected, so the subclass can find the
		// spinner's row and override the selection.
		addChartTypeRow();
		dbHelper.close();
	}

	protected abstract Class getTargetActivity();

	protected abstract void addChartTypeRow();

	public void btnOk_onClick(View view) {
		String val = this.userSpinner.getSelectedValue();
		if (val != null && val.length() != 0) {

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// End before begin is rejected, and so is a span over 93 days in milliseconds:
				// exactly 93 days passes, 94 fails. Text that does not parse as yyyy-MM-dd gives
				// the format-error toast.
				Date bd = formatter.parse(this.beginDateView.getText().toString());
				Date ed = formatter.parse(this.endDateView.getText().toString());
				if (ed.getTime() < bd.getTime()) {
					ToastUtil.showToastRes(this, R.string.lbl_report_select_date_error);
					return;
				} else if (ed.getTime() - bd.getTime() > 1000L * 60 * 60 * 24 * 93) {
					ToastUtil.showToastRes(this, R.string.bp_trent_chart_too_long_period);
					return;
				}
			} catch (Exception e) {
				ToastUtil.showToastRes(this, R.string.lbl_report_date_fmt_error);
				e.printStackTrace();
				return;
			}

			String userId = this.userSpinner.getSelectedExtra();
			// Keeps only the text after the newline, which is the remote user id added in
			// setupViews.
			userId = userId.substring(userId.indexOf('\n') + 1);
			Bundle param = new Bundle();
			param.putInt("user_id", Integer.parseInt(this.userSpinner.getSelectedValue()));
			param.putString("remote_user_id", userId);
			param.putString("date_selection", this.dateSpinner.getSelectedValue());
			param.putString("begin_date", beginDateView.getText().toString());
			param.putString("end_date", endDateView.getText().toString());
			param.putBoolean("isForResult", forResult);
			param.putString("user_name", this.userSpinner.getSelectedEntry());
			// The remark template gets the user entry for ${USER}, and ${TIME_REMARK} becomes a
			// second template filled with the begin and end dates.
			param.putString(
					"selection_remark",
					getResources().getString(R.string.msg_health_data_select_remark).replace("${USER}", this.userSpinner.getSelectedEntry())
							.replace("${TIME_REMARK}", getResources().getString(R.string.lbl_select_date_remark).replace("${BEGIN_DATE}", beginDateView.getText().toString()).replace("${END_DATE}", endDateView.getText().toString())));
			// Requires the launching intent to carry extras.
			param.putString("selectDataType", getIntent().getExtras().getString("selectDataType"));
			
			CheckDataHolder.getInstance().setExtras(param);
			// In for-result mode nothing navigates; the viewDataForce flag is only added to the
			// same bundle.
			if (forResult) {
				param.putBoolean("viewDataForce", forceViewData);
			} else {
				navigate(getTargetActivity(), param, false);
			}
		} else {
			ToastUtil.showToastRes(this, R.string.lbl_report_please_select_user);
		}
	}

	public void btnSelectDate_onClick(View view) {
		// The tapped button's id is both recorded and used as the dialog id, which onCreateDialog
		// matches.
		this.selectedDateViewId = view.getId();
		showDialog(view.getId());
	}

	int selectedDateViewId;

	private boolean forceViewData;
	private DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this);

	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dlg = null;
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		this.selectedDateViewId = id;
		TextView txtDate;

		switch (id) {
		case R.id.btnBeginDate:
			try {
				date = formatter.parse(this.beginDateView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Defaults to today if the field does not parse. Date years count from 1900 and months
			// from 0, which matches DatePickerDialog's arguments. Any other id returns a null
			// dialog.
			dlg = new DatePickerDialog(this, dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate());
			break;
		case R.id.btnEndDate:
			txtDate = (TextView) findViewById(R.id.txtEndDate);
			try {
				date = formatter.parse(txtDate.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dlg = new DatePickerDialog(this, dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate());
			break;
		}

		return dlg;
	}
}
