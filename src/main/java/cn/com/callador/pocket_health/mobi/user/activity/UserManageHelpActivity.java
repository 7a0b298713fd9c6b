/*
 * Sets up the user-management help screens: one page and one title when CheckDataHolder's age is
 * 0, three of each otherwise, with no audio, then continues to UserListActivity with empty extras.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 用户管理帮助
 * 
 */
public class UserManageHelpActivity extends BaseHelpActivity {

	/**
	 * 设置帮助开始按钮的图标和文字
	 */
	@Override
	protected final void onHelpReady() {
		IconButton btnBegin = (IconButton) this.findViewById(R.id.btnHelpBegin);
		btnBegin.setIconRes(R.drawable.icon_btn_user);
		btnBegin.setTextRes(R.string.btn_user_manage);
	}

	@Override
	protected final String[] getPageLayouts() {
		String[] layouts = null;
		// Pages and titles are chosen by the same age test, so both arrays keep the same length
		// and their entries correspond.
		if (CheckDataHolder.getInstance().getAge() == 0) {
			layouts = new String[] { "user_edit_help1.htm" };
		} else {
			layouts = new String[] { "user_edit_help1.htm", "user_edit_help2.htm",
					"user_edit_help3.htm" };
		}
		return layouts;
	}

	@Override
	protected final String[] getAudioFiles() {
		return null;
	}

	@Override
	protected final int[] getTitles() {
		int[] titleResIds = null;
		if (CheckDataHolder.getInstance().getAge() == 0) {
			titleResIds = new int[] { R.string.user_manage_help_sub_title1 };
		}else{
			titleResIds=new int[] { R.string.user_manage_help_sub_title1,R.string.user_manage_help_sub_title2, R.string.user_manage_help_sub_title3 };
		}
		return titleResIds;
	}

	@Override
	protected final Class getNextActivityClass() {
		return UserListActivity.class;
	}

	@Override
	protected final Bundle getNextActivityExtras() {
		// An empty bundle makes UserListActivity start on the first tab, since no tabIndex is set.
		Bundle bundle = new Bundle();
		return bundle;
	}

	/**
	 * 取得是否需要隐藏选择档案
	 */
	@Override
	protected final boolean isCheckHelpHidden() {
		return false;
	}

	@Override
	protected final boolean isSelectUserTip() {
		return false;
	}
}
