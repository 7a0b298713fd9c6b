/*
 * Selects chart type 2, the emv value, for the shared statistics grid.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

public class EmvTempStatGridActivity extends TempStatGridActivity {

    @Override
    protected final int getChartType() {
	return 2;
    }
}
