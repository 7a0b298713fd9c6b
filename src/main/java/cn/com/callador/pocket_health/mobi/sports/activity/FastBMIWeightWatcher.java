/*
 * Text watcher that recalculates the weight range of CreateBMIPlanFastActivity after each change
 * to the watched text, through the activity's static updateWeightRange; the before and during
 * hooks do nothing.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.text.Editable;
import android.text.TextWatcher;

final class FastBMIWeightWatcher implements TextWatcher {

    final CreateBMIPlanFastActivity activity;

    FastBMIWeightWatcher(CreateBMIPlanFastActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        CreateBMIPlanFastActivity.updateWeightRange(activity);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) { }
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) { }
}
