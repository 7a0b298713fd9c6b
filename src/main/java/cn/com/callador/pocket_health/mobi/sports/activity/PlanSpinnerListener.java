/*
 * Shows or hides the begin and end date rows of SportsGuideChartStep1 according to the entry
 * chosen in the selSportsPlan spinner. Visibility is set on the view two levels above each date
 * view, so its surrounding container changes rather than the field alone.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class PlanSpinnerListener implements AdapterView.OnItemSelectedListener
{

    @Override
    public final void onItemSelected(AdapterView parentView, View view, int i, long l)
    {
        // The count is read on each selection, so with four entries only index 3 reveals the rows
        // and indexes 0 to 2 hide them.
        int cnt = ((ExtSpinner)activity.findViewById(R.id.selSportsPlan)).getAdapter().getCount();
        // The custom input rows are shown only when the last plan entry is selected
        if(i == cnt - 1)
        {
            ((View)activity.beginDateView.getParent().getParent()).setVisibility(View.VISIBLE);
            ((View)activity.endDateView.getParent().getParent()).setVisibility(View.VISIBLE);
        } else
        {
            ((View)activity.beginDateView.getParent().getParent()).setVisibility(View.GONE);
            ((View)activity.endDateView.getParent().getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parentView)
    {
    }

    PlanSpinnerListener(SportsGuideChartStep1 activity)
    {
    	super();
        this.activity = activity;
    }

    final SportsGuideChartStep1 activity;
}
