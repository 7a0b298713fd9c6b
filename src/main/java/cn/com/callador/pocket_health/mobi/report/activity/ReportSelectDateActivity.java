/*
 * Checks a user and date range chosen on a report screen and passes them on. btnOk_onClick
 * validates the choice, packs it into a Bundle, stores that Bundle in CheckDataHolder and
 * navigates with it to the subclass's target activity. The two date buttons call
 * btnSelectDate_onClick, which records the button id and opens a DatePickerDialog. onCreateDialog
 * builds that dialog from the text currently in the matching date field.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base class for report date-range screens. A subclass gives the layout, with the views selUser,
 * selDate, txtBeginDate and txtEndDate that this class looks up when it needs them, fills the two
 * spinners, and names the activity to open next through getTargetClass.
 */
public abstract class ReportSelectDateActivity extends BaseActivity {
	/**
	 * These view fields stay null until btnOk_onClick or onCreateDialog looks them up.
	 */
	private ExtSpinner userSpinner = null;
	private TextView beginDateView = null;
	private TextView endDateView = null;
	private ExtSpinner dateSpinner = null;
	/**
	 * Created together with the activity and shared by both date dialogs.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(ReportSelectDateActivity.this);
	/**
	 * Holds the id of the date button that last opened a dialog; both btnSelectDate_onClick and
	 * onCreateDialog set it.
	 */
	int selectedButtonId;

	/**
	 * 启动报告生成
	 * 
	 * @param view
	 */
	public void btnOk_onClick(View view) {
		userSpinner = (ExtSpinner) findViewById(R.id.selUser);
		beginDateView = (TextView) findViewById(R.id.txtBeginDate);
		endDateView = (TextView) findViewById(R.id.txtEndDate);
		dateSpinner = (ExtSpinner) findViewById(R.id.selDate);
		// 用户选择
		final String selectedUser = userSpinner.getSelectedValue();
		// A missing selection or an empty value stops here with a toast, before any date is
		// parsed.
		if (selectedUser == null || selectedUser.length() == 0) {
			ToastUtil.showToastRes(ReportSelectDateActivity.this, R.string.lbl_report_please_select_user);
			return;
		}
		// 日期检查
		final String dateFormat = "yyyy-MM-dd";
		final SimpleDateFormat formater = new SimpleDateFormat(dateFormat);
		try {
			final Date dateBegin = formater.parse(beginDateView.getText().toString());
			final Date dateEnd = formater.parse(endDateView.getText().toString());
			// Equal dates pass; only an end strictly earlier than the begin date is refused. Text
			// that fails the yyyy-MM-dd parse lands in the catch below instead.
			if (dateEnd.getTime() < dateBegin.getTime()) {
				ToastUtil.showToastRes(ReportSelectDateActivity.this, R.string.lbl_report_select_date_error);
				return;
			}
		} catch (Exception ex) {
			ToastUtil.showToastRes(ReportSelectDateActivity.this, R.string.lbl_report_date_fmt_error);
			ex.printStackTrace();
			return;
		}
		// 组装报告参数
		final Bundle paramBundle = new Bundle();
		int userId = Integer.parseInt(userSpinner.getSelectedValue());
		paramBundle.putInt("user_id", userId);
		String selectedExtra = userSpinner.getSelectedExtra();
		// The extra is read as a newline followed by the remote id, the form ReportStep1Activity
		// builds. For "\n42", indexOf returns 0 and substring(1) gives "42". With no newline,
		// indexOf is -1 and the whole extra is parsed.
		long remoteUserId = Long.parseLong(selectedExtra.substring(selectedExtra.indexOf('\n') + 1));
		paramBundle.putLong("remote_user_id", remoteUserId);
		paramBundle.putString("date_selection", dateSpinner.getSelectedValue());
		paramBundle.putString("begin_date", beginDateView.getText().toString());
		paramBundle.putString("end_date", endDateView.getText().toString());
		// 保存数据到上下文
		CheckDataHolder.getInstance().setExtras(paramBundle);
		// 启动任务
		navigate(getTargetClass(), paramBundle, false);
	}

	protected abstract Class getTargetClass();

	public void btnSelectDate_onClick(View view) {
		this.selectedButtonId = view.getId();
		// Android creates the dialog for an id once through onCreateDialog and reuses it on later
		// showDialog calls, so the starting date is read from the text field only the first time.
		showDialog(view.getId());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rtn = null;
		String dateFormat = "yyyy-MM-dd";
		SimpleDateFormat formater = new SimpleDateFormat(dateFormat);
		Date date = new Date();
		selectedButtonId = id;
		switch (id) {
		// 开始日期选择
		case R.id.btnBeginDate:
			beginDateView = (TextView) findViewById(R.id.txtBeginDate);
			try {
				date = formater.parse(beginDateView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Date.getYear counts from 1900, and getMonth is zero-based, which is the month base
			// DatePickerDialog takes. If the text does not parse, date keeps its initial value,
			// the current time.
			rtn = new DatePickerDialog(this, dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate());
			break;
		// 结束日期选择
		case R.id.btnEndDate:
			TextView txtEndDate = (TextView) findViewById(R.id.txtEndDate);
			try {
				date = formater.parse(txtEndDate.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			rtn = new DatePickerDialog(this, dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate());
			break;
		}
		return rtn;
	}
}
