/*
 * Saves the auto-show-report switch each time it toggles. The key is built from the id of the user
 * on the report held by CheckDataHolder, so each user keeps a separate setting.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

import android.content.Context;
import android.widget.CompoundButton;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

/**
 * 是否自动显示报告：按本地用户保存在 ecg_test 设置中（auto_show_report_用户ID）。
 */
final class AutoShowCheckListener implements CompoundButton.OnCheckedChangeListener {
	final ECGTestActivity activity;

	AutoShowCheckListener(ECGTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit writes synchronously on the calling thread. The lookup chain needs a report and
		// its user to be set in CheckDataHolder.
		activity.getSharedPreferences("ecg_test", Context.MODE_PRIVATE).edit()
				.putBoolean("auto_show_report_" + CheckDataHolder.getInstance().getReport().getUser().getId(), isChecked)
				.commit();
	}
}
