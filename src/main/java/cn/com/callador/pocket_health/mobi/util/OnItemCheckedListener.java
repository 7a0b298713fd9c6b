/*
 * Callback that SelectableAdapter fires after a user changes a row's checkbox.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.widget.CompoundButton;

public interface OnItemCheckedListener {

    void onItemChecked(CompoundButton btn);

}
