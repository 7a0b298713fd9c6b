/*
 * Reacts to the user list's tab strip. Positions below 2 choose which of the two list views in the
 * frame is shown, rewire its listeners and play that tab's audio. Higher positions start the
 * import flow instead.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.com.callador.pocket_health.mobi.widget.ItemSelectListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class UserListTabListener implements ItemSelectListener {
	final UserListActivity activity;
	UserListTabListener(UserListActivity activity) {
		this.activity = activity;
	}
	@Override
	public final boolean onItemSelect(int position) {
		// Positions below 2 end with btnCancel_onClick and return true. Position 2 and above call
		// btnImport_onClick and return false.
		if (position < 2) {
			FrameLayout vwLists = (FrameLayout) activity.findViewById(R.id.vw_user_list_frame);
			if (position == 0) {
				activity.userListView = (ListView) activity.findViewById(R.id.lstUser);
				vwLists.getChildAt(0).setVisibility(View.VISIBLE);
				vwLists.getChildAt(1).setVisibility(View.GONE);
				// stopMusic is called before each new clip is queued.
				activity.stopMusic();
				activity.queue("audios/normal_user");
			} else if (position == 1) {
				activity.userListView = (ListView) activity.findViewById(R.id.lstUser2);
				vwLists.getChildAt(0).setVisibility(View.GONE);
				vwLists.getChildAt(1).setVisibility(View.VISIBLE);
				activity.stopMusic();
				activity.queue("audios/report_user");
			}
			// The listeners are attached to whichever list is now current. A new context-menu
			// listener is created on every switch.
			activity.userListView.setOnItemClickListener(activity.userItemClickListener);
			activity.userListView.setOnCreateContextMenuListener(new UserListContextMenuListener(this));
			activity.btnCancel_onClick(null);
			return true;
		} else {
			activity.btnImport_onClick(null);
		}
		return false;
	}
}
