/*
 * Reuses the step-based user selection screen to open ECGReportExtActivity. It preselects the
 * spinner entry whose value equals the stored step, when that step is positive.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

public class ECGStatSelectUserActivity extends BaseSportStepActivity {

	@Override
	protected final Class getTargetActivity() {
		return ECGReportExtActivity.class;
	}

	@Override
	protected final void addChartTypeRow(){
		if(CheckDataHolder.getInstance().getStep()>0)
		{
			userSpinner.selectValue(""+CheckDataHolder.getInstance().getStep());
		}
	}
}
