/*
 * Turns a tap on a body-part row into a symptom-list request: the row's map comes from the
 * activity's bodyPartList adapter, and its "partId" value is parsed and passed to openSymptomList.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.Map;

final class BodyPartItemClickListener implements AdapterView.OnItemClickListener {
    final CloudsReportBodyPartActivity activity;

    BodyPartItemClickListener(CloudsReportBodyPartActivity cloudsreportbodyparts) {
        activity = cloudsreportbodyparts;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ListAdapter listAdapter = activity.bodyPartList.getAdapter();
        Map data = (Map) listAdapter.getItem(position);

        // "partId" must be present and numeric, or the parse throws before the activity is called.
        activity.openSymptomList(Integer.parseInt(data.get("partId").toString()));
    }
}
