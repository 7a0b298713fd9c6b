/*
 * Starts surf temperature statistics under parent type 1, sending the line chart and grid choices
 * to the two surf chart screens.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

/**
 * 体表温度
 */
public class SurfTempStatStep1Activity extends TempStatStep1Activity {

    @Override
    protected final int getParentTypeId() {
	return 1;
    }

    @Override
    protected final Class getLineChartClass() {
	return SurfTempStatLineChartActivity.class;
    }

    @Override
    protected final Class getGridChartClass() {
	return SurfTempStatGridActivity.class;
    }
}
