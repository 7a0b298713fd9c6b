/*
 * Acts as the user-selection step that TempCheckHelpActivity routes through, then continues to the
 * screen named by the nextActivity extra. That name is matched against four known temperature
 * screens, and anonymous use is refused only for type-config targets.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class TempCheckSelectUserActivity extends UserSelectActivity {

	@Override
	protected final void fillSelectArguments(final Bundle precondition) {
	}

	@Override
	protected final Class getTargetActivity() {
		String nextActivity = this.getIntent().getExtras().getString("nextActivity");
		Class[] tempActivities = { 
			SurfTempTypeConfigActivity.class,
			EmvTempTypeConfigActivity.class,
			SurfTempCheckActivity.class,
			EmvTempCheckActivity.class,
		};
		
		for (int i = 0; i < tempActivities.length; i++) {
			// Matching is by fully qualified class name; a name outside these four gives null.
			if (tempActivities[i].getName().equals(nextActivity)) {
				return tempActivities[i];
			}
		}	
		
		return null;
	}

	@Override
	protected final String getTipText() {
		return this.getResources().getString(R.string.tip_temp_check_select_user);
	}

	@Override
	protected final String getTitleText() {
		return null;
	}

	@Override
	protected final boolean isAnonymousOnly() {
		return false;
	}
	
	@Override
	protected final boolean supportsAnonymous() {
		// Anonymous selection is refused when the target name contains "TempTypeConfig".
		return this.getIntent().getExtras().getString("nextActivity").indexOf("TempTypeConfig") == -1;
	}
	
}
