/*
 * Supplies the third help subtitle to the shared step screen; which step runs still comes from the
 * intent extra.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class AstigmatismTestStep3 extends AstigmatismTestStep1_3 {

	@Override
	protected final int getHelpSubTitle() {
		return R.string.astigmatism_help_sub_title3;
	}
}
