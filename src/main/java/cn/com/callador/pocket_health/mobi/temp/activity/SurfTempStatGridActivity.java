/*
 * Selects chart type 1, the surf value, for the shared statistics grid.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

/**
 * 体表温度
 */
public class SurfTempStatGridActivity extends TempStatGridActivity {

    @Override
    protected final int getChartType() {
	return 1;
    }
}
