/*
 * Adapter for the user selection list that binds maps with user_list_select_item. It shows a
 * second row only for entries whose "user_id" is positive and alternates row backgrounds by
 * position.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

public final class UserSelectAdapter extends SimpleAdapter {
    final UserSelectActivity activity;

    public UserSelectAdapter(UserSelectActivity activity, Context context,
            List data, String[] from, int[] to) {
        super(context, data, R.layout.user_list_select_item, from, to);
        this.activity = activity;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        Map items = (Map)getItem(position);
        // Each row map must hold a "user_id" whose text parses as an int; an id of 0 or less hides
        // vw_user_select_row2.
        int userId = Integer.parseInt(items.get("user_id").toString());

        if (userId > 0) {
            view.findViewById(R.id.vw_user_select_row2).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.vw_user_select_row2).setVisibility(View.GONE);
        }

        // Even positions (0, 2, ...) get the row1 background and odd positions get row0. Both are
        // set on every call, so recycled views are repainted.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.list_item_bg_row1);
        } else {
            view.setBackgroundResource(R.drawable.list_item_bg_row0);
        }

        return view;
    }
}
