/*
 * Records each user change to a row checkbox in the owning SelectableAdapter's position-to-state
 * map and then forwards it to the adapter's item listener. It ignores changes the adapter makes
 * itself while it restores states during row binding.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashMap;

final class AdapterCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SelectableAdapter adapter;

    AdapterCheckListener(SelectableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkbox,
                                       boolean isChecked) {
        // getView sets updating while it calls setChecked, so restored states are neither written
        // back nor reported.
        if (this.adapter.updating)
            return;

        CheckBox cb = (CheckBox) checkbox;
        // The tag is the row position that getView stored on this checkbox.
        int position = Integer.parseInt(cb.getTag().toString());

        if (this.adapter.checkedStates == null) {
            this.adapter.checkedStates = new HashMap();
        }

        this.adapter.checkedStates.put(position, isChecked);
        if (this.adapter.listener != null)
            this.adapter.listener.onItemChecked(checkbox);

    }
}
