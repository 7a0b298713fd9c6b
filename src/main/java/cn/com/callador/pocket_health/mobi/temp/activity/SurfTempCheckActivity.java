/*
 * Configures the shared TempCheckActivity for surf temperature. Each reading comes from a
 * summary's median field, and records use the surf list item layout and parent type 1, shared with
 * the surf statistics and type screens. The help text is the same string the emv screen uses.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SurfTempCheckActivity extends TempCheckActivity {

    @Override
    protected final float readTemperature(CheckSummary summary) {
	return summary.getMedian();
    }

    /**
     * Field 1 maps to the block title and field 2 to the type label; any other field returns 0.
     */
    @Override
    protected final int getTitleResId(int field) {
	int ret = 0;
	switch (field) {
	case 1:
	    ret = R.string.block_title_surf_temp;
	    break;
	case 2:
	    ret = R.string.lbl_surf_temp_type;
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
	return 1;
    }

    @Override
    protected final int getItemLayoutId() {
	return R.layout.surf_temp_record_list_item;
    }

    @Override
    protected final Class getStatActivityClass() {
	return SurfTempStatStep1Activity.class;
    }

    @Override
    protected final Class getTypeConfigClass() {
	return SurfTempTypeConfigActivity.class;
    }
}
