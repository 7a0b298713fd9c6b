/*
 * Step-one screen for blood-pressure statistics that adds a chart-type spinner under the user row
 * of the shared base form. Type 0 loads the chosen user from the database, wraps it in a
 * CheckRecord in the shared holder and opens the PTT chart directly. Every other type goes through
 * the base validation and navigates to the line or grid activity, chosen by a flag from the
 * holder's extras. The chosen type is saved in the extras under "_selBPStatType" and restored the
 * next time the row is built.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class BPStatSelectUserActivity extends BaseSportStepActivity {

	private ExtSpinner statTypeSpinner;
	private boolean showLineChart;


	public void btnOk_onClick(View view) {
		if (statTypeSpinner.getSelectedItemPosition() == 0) {
			String val = this.userSpinner.getSelectedValue();
			if (val != null && val.length() != 0) {
				// The spinner value is the local user id as a string. A database lookup failure
				// still closes the helper through finally.
				int userId = Integer.parseInt(val);
				DatabaseHelper dbHelper = new DatabaseHelper(this);
				UserInfo user;
				try {
					user = dbHelper.findUserById(userId);
				} finally {
					dbHelper.close();
				}

				CheckRecord report = new CheckRecord();
				report.setUser(user);
				CheckDataHolder.getInstance().setReport(report);
				navigate(BPReportPTTChartActivity.class,new Bundle(),false);
			} else {
				ToastUtil.showToastRes(this, R.string.lbl_report_please_select_user);
				return;
			}
		}else{
			super.btnOk_onClick(view);
		}
		
		// Saving the type after navigation lets addChartTypeRow preselect it when this screen is
		// built again.
		if (CheckDataHolder.getInstance().getExtras() != null) {
			CheckDataHolder.getInstance().getExtras().putInt("_selBPStatType", statTypeSpinner.getSelectedItemPosition());
		}
	}

	@Override
	protected final Class getTargetActivity() {
		return this.showLineChart ? BPReportLineChartActivity.class : BPReportGridActivity.class;
	}

	@Override
	protected final void addChartTypeRow() {
		LinearLayout layoutStep1User = (LinearLayout) this.userSpinner.getParent().getParent();
		LinearLayout layoutStat = (LinearLayout) getLayoutInflater().inflate(R.layout.bp_report_step1_chart_type_row, null);
		LinearLayout layout = (LinearLayout) layoutStep1User.getParent();
		// The user row is located by comparing hashCode, and the chart-type row is inserted
		// directly after it.
		for (int i = 0; i < layout.getChildCount(); i++) {
			View vw = layout.getChildAt(i);
			if (vw.hashCode() == layoutStep1User.hashCode()) {
				layout.addView(layoutStat, i + 1);
				break;
			}
		}

		statTypeSpinner = (ExtSpinner) layoutStat.findViewById(R.id.selBPStatType);
		statTypeSpinner.setEntriesFromResource(R.array.bp_report_chart_type);
		statTypeSpinner.setOnItemSelectedListener(new StatUserSelectListener(this));

		int idxBpStatType = 0;
		Bundle bundle = CheckDataHolder.getInstance().getExtras();
		if (bundle != null) {
			// A missing bundle leaves type 0 and the grid target.
			idxBpStatType = bundle.getInt("_selBPStatType");
			showLineChart = bundle.getBoolean("showBPLineDefault");
		}		
		statTypeSpinner.setSelection(idxBpStatType);
		// The listener is called directly with the restored index as both position and id, so the
		// initial choice is applied at setup.
		statTypeSpinner.getOnItemSelectedListener().onItemSelected(statTypeSpinner, null, idxBpStatType, idxBpStatType);



		// A positive step value from the holder is used as a user id to preselect, overriding the
		// selection the base class restored.
		if (CheckDataHolder.getInstance().getStep() > 0) {
			this.userSpinner.selectValue("" + CheckDataHolder.getInstance().getStep());
		}
	}

}
