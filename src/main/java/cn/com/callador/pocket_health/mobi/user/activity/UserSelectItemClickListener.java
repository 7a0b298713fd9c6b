/*
 * On a tap in the user selection list, looks up the tapped user by its "user_id" through the
 * activity's userAdapter and userDao. If the activity has a non-empty title text, that text is
 * shown as a toast instead. Otherwise a new CheckRecord for the user is placed in the shared
 * CheckDataHolder, and then the activity enters the selected user.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import java.util.Map;

final class UserSelectItemClickListener implements AdapterView.OnItemClickListener {
    final UserSelectActivity activity;

    UserSelectItemClickListener(UserSelectActivity activity) {
        this.activity = activity;
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Map items = (Map)activity.userAdapter.getItem(position);
        int userId = Integer.parseInt(items.get("user_id").toString());

        // The lookup runs before the title check, so it happens on both paths.
        UserInfo user = activity.userDao.findUserById(userId);
            
        String s = activity.getTitleText();
        if (s != null && s.length() > 0) {
        	UserSelectActivity.accessShowToastText(this.activity, s);
        } else {
            CheckRecord report = new CheckRecord();
            
            report.setUser(user);
            CheckDataHolder.getInstance().setReport(report);
            UserSelectActivity.accessEnterSelectedUser(activity);        	
        }
    }
}
