/*
 * Starts emv temperature statistics under parent type 2, sending the line chart and grid choices
 * to the two emv chart screens.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

public class EmvTempStatStep1Activity extends TempStatStep1Activity {

    @Override
    protected final int getParentTypeId() {
	return 2;
    }

    @Override
    protected final Class getLineChartClass() {
	return EmvTempStatLineChartActivity.class;
    }

    @Override
    protected final Class getGridChartClass() {
	return EmvTempStatGridActivity.class;
    }
}
