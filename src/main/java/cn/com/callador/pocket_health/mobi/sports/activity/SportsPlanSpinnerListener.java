/*
 * Spinner listener that reapplies the selected template in CreateSportsPlanBaseActivity on each
 * selection, through its static applySelectedTemplate. The position is not passed on, so that
 * method reads the selection itself. Clearing the selection does nothing.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

final class SportsPlanSpinnerListener implements AdapterView.OnItemSelectedListener {

    final CreateSportsPlanBaseActivity activity;

    SportsPlanSpinnerListener(CreateSportsPlanBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        CreateSportsPlanBaseActivity.applySelectedTemplate(activity);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // nothing to do
    }
}
