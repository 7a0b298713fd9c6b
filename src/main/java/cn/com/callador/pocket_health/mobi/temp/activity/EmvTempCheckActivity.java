/*
 * Configures the shared TempCheckActivity for emv temperature. Each reading comes from a summary's
 * variance field, and records use the emv list item layout and parent type 2, shared with the emv
 * statistics and type screens. The help text reuses the surf temperature string.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class EmvTempCheckActivity extends TempCheckActivity {

    @Override
    protected final float readTemperature(CheckSummary summary) {
	return summary.getVariance();
    }

    /**
     * Field 1 maps to the block title and field 2 to the type label; any other field returns 0.
     */
    @Override
    protected final int getTitleResId(int field) {
	int ret = 0;
	switch (field) {
	case 1:
	    ret = R.string.block_title_emv_temp;
	    break;
	case 2:
	    ret = R.string.lbl_emv_temp_type;
	    break;
	}
	return ret;
    }

    @Override
    protected final String getHelpText() {
	return getResources().getString(R.string.msg_bt_init_tip_surf_temp);
    }

    @Override
    protected final int getParentTypeId() {
	return 2;
    }

    @Override
    protected final int getItemLayoutId() {
	return R.layout.emv_temp_record_list_item;
    }

    @Override
    protected final Class getStatActivityClass() {
	return EmvTempStatStep1Activity.class;
    }

    @Override
    protected final Class getTypeConfigClass() {
	return EmvTempTypeConfigActivity.class;
    }
}
