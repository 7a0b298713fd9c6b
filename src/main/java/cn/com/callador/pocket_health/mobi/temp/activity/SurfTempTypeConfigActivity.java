/*
 * Gives the shared type configuration screen parent type 1, the surf id.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

public class SurfTempTypeConfigActivity extends TempTypeConfActivity {
    @Override
    protected final int getParentTypeId() {
	return 1;
    }
}
