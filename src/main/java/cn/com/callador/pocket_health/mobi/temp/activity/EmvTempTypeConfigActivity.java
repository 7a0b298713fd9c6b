/*
 * Gives the shared type configuration screen parent type 2, the emv id.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

public class EmvTempTypeConfigActivity extends TempTypeConfActivity {
    @Override
    protected final int getParentTypeId() {
	return 2;
    }
}
