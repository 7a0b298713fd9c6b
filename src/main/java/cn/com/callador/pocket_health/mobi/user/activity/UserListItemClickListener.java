/*
 * Handles taps on the user list. Outside multi-select mode, the row's user_id opens that user's
 * detail on the first tab. On any other tab, the id is stored as the current step and the report
 * index opens. In multi-select mode, a tap flips the row's checkbox instead.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import cn.com.callador.pocket_health.mobi.report.activity.ReportIndexActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import java.util.Map;

final class UserListItemClickListener implements AdapterView.OnItemClickListener {
	final UserListActivity activity;
	UserListItemClickListener(UserListActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		if (!this.activity.multiSelectMode) {
			
			// user_id is read as text and parsed, so it must fit an int.
			int userId = Integer.parseInt(((Map)activity.userAdapter.getItem(position)).get("user_id").toString());
			if (activity.tabPage.getSelectedIndex() == 0) {
				UserListActivity.showUserDetail(activity, userId);
			} else {
				// 打开报告界面
				CheckDataHolder.getInstance().setStep(userId);
				activity.navigate(ReportIndexActivity.class, new Bundle(), 2);
			}

		} else {
			CheckBox chkSelect = (CheckBox) view.findViewById(activity.userAdapter.getCheckBoxId());
			chkSelect.setChecked(!chkSelect.isChecked());
		}
	}
}
