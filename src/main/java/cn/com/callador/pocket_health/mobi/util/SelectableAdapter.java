/*
 * Extends SimpleAdapter so each row carries a checkbox whose state is kept per position, survives
 * view recycling and can be collected with getCheckedItems. getView binds the checkbox and
 * restores its state under the updating flag, while the shared AdapterCheckListener records user
 * changes into checkedStates and notifies the optional listener. setCheckBoxId must be given the
 * id of a CheckBox in the row layout before any rows are built.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectableAdapter extends SimpleAdapter {
    private int checkBoxId;
    /**
     * Maps an Integer position to a Boolean state; it stays null until the first user change, when
     * AdapterCheckListener creates it. States follow positions, not data items.
     */
    Map checkedStates;
    /**
     * True only while getView sets checkbox states, which tells the listener to ignore those
     * changes.
     */
    boolean updating = false;
    private boolean checkVisible;
    OnItemCheckedListener listener;
    /**
     * One listener instance serves every row and tells the rows apart by the position tag.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new AdapterCheckListener(
            this);

    private boolean alternateRowColors = true;

    public SelectableAdapter(Context context,
                             List<? extends Map<String, ?>> data,
                             int resource, String[] from, int[] to) {

        super(context, data, resource, from, to);
    }

    public final int getCheckBoxId() {
        return checkBoxId;
    }

    public final void setCheckBoxId(int checkBoxId) {
        this.checkBoxId = checkBoxId;
    }

    public final void setListener(OnItemCheckedListener listener) {
        this.listener = listener;
    }

    public final void setCheckVisible(boolean checkVisible) {
        this.checkVisible = checkVisible;
    }

    public final List getCheckedItems() {
        List ret = new ArrayList();

        if (checkedStates == null)
            return ret;

        // Positions with no entry count as unchecked, e.g. states {0=true, 2=false} over three
        // rows return only item 0.
        for (int i = 0; i < this.getCount(); i++) {
            Boolean checked = (Boolean) checkedStates.get(i);
            if (checked != null && checked)
                ret.add(getItem(i));
        }

        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = super.getView(position, null, parent);
        } else {
            v = super.getView(position, convertView, parent);
        }

        CheckBox cb = (CheckBox) v.findViewById(this.checkBoxId);
        cb.setTag(position);
        // A recycled row already has this listener attached when setChecked runs below, so the
        // updating flag is what keeps the restore from being recorded.
        cb.setOnCheckedChangeListener(this.checkChangeListener);
        cb.setVisibility(this.checkVisible ? View.VISIBLE : View.GONE);

        this.updating = true;
        if (this.checkedStates != null) {
            Boolean checked = (Boolean) this.checkedStates.get(position);
            if (checked != null && checked) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
        } else
            cb.setChecked(false);
        this.updating = false;

        if (alternateRowColors) {
            // Even positions use row1 and odd positions use row0, e.g. row 3 gets
            // list_item_bg_row0.
            if (position % 2 == 0) {
                v.setBackgroundResource(R.drawable.list_item_bg_row1);
            } else {
                v.setBackgroundResource(R.drawable.list_item_bg_row0);
            }
        }

        return v;

    }

}
