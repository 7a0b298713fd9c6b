/*
 * An option dialog whose values are user ids as strings. Picking one dismisses the dialog and
 * opens BPSettingActivity for that id with request code 1 and the systemSettingFlag set.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.bp.activity.BPSettingActivity;
import cn.com.callador.pocket_health.mobi.util.OptionDialog;

/**
 * 血压设置：选择用户后打开该用户的血压设置页。
 */
final class BpUserDialog extends OptionDialog {
	final SystemSettingActivity activity;

	BpUserDialog(SystemSettingActivity activity, Context context, String[] options, String[] values) {
		super(context, options, values);
		this.activity = activity;
	}

	@Override
	public final void onOptionSelected(Dialog dialog, String optionValue, int index) {
		dialog.dismiss();
		Bundle bundle = new Bundle();
		bundle.putBoolean("systemSettingFlag", true);
		// Each value must be an integer string, or parseInt throws.
		bundle.putInt("userId", Integer.parseInt(optionValue));
		activity.navigate(BPSettingActivity.class, bundle, 1);
	}
}
