/*
 * Adapter for user rows that builds each row through SelectableAdapter with the user_list_item
 * layout. While the activity's tab page has index 1 selected, it shows the "owner_phone_num" label
 * only on a row whose number differs from the row before it. Rows are compared only with their
 * neighbour in adapter order, so only adjacent rows with equal numbers form one group.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.util.SelectableAdapter;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

final class UserListAdapter extends SelectableAdapter {
    final UserListActivity activity;

    public UserListAdapter(UserListActivity activity, Context context,
            List data, String[] from, int[] to) {
        super(context, data, R.layout.user_list_item, from, to);
        this.activity = activity;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        if (this.activity.tabPage.getSelectedIndex() == 1) {
            // Show the owner's phone number only on the first row of each group
            boolean show = position == 0;
            Map data = (Map) getItem(position);

            if (position > 0) {
                Map preData = (Map) getItem(position - 1);
                Object preNum = preData.get("owner_phone_num");
                Object curNum = data.get("owner_phone_num");

                // A missing number counts as an empty string, so two rows without a number count
                // as one group and equals is never called on null.
                if (preNum == null)
                    preNum = "";
                if (curNum == null)
                    curNum = "";

                show = !preNum.equals(curNum);
            }

            TextView txtPhoneNum = (TextView) view.findViewById(R.id.txtPhoneNum);

            // Even a group's first row hides the label when its number is absent or empty. The
            // else branch also resets recycled views that showed the label before.
            if (show && data.get("owner_phone_num") != null
                    && data.get("owner_phone_num").toString().length() > 0) {
                txtPhoneNum.setVisibility(View.VISIBLE);
                txtPhoneNum.setText(data.get("owner_phone_num").toString());
            } else {
                txtPhoneNum.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
