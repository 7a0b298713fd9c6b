/*
 * Opens the disease detail screen for a tapped row of the disease list. It passes the row's
 * disease id along with the list screen's items, symptomId and symptomName extras and its last
 * search keyword.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.Map;

final class DiseaseItemClickListener implements AdapterView.OnItemClickListener {
    final CloudsReportDiseaseListActivity activity;

    DiseaseItemClickListener(CloudsReportDiseaseListActivity cloudsreportdiseaselists) {
        activity = cloudsreportdiseaselists;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ListAdapter listAdapter = activity.diseaseListView.getAdapter();
        Map diseaseData = (Map) listAdapter.getItem(position);
        // The row map, built by filterDiseases from the query result, must hold a numeric
        // "diseaseId", or the parse throws.
        int diseaseId = Integer.parseInt(diseaseData.get("diseaseId").toString());

        // 打开疾病介绍
        Bundle data = new Bundle();
        data.putInt("diseaseId", diseaseId);
        data.putInt("items", activity.getIntent().getExtras().getInt("items"));
        data.putInt("symptomId", activity.getIntent().getExtras().getInt("symptomId"));
        data.putString("symptomName", activity.getIntent().getExtras().getString("symptomName"));
        // A null keyword is sent as an empty string, so searchKeyword is never null in the bundle.
        data.putString("searchKeyword", activity.keyword==null?"":activity.keyword);

        activity.navigate(CloudsReportDiseaseDetailActivity.class, data);
    }
}
