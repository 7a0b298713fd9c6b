/*
 * Shows one disease looked up by the "diseaseId" and "diseaseCode" extras and lets the user open a
 * web page about it. loadData with task 1 queries CloudsReportApi. onDataLoaded keeps the result
 * in diseaseDetail, sets the name title and attaches a DiseaseDetailAdapter to an expandable list.
 * fillReturnBundle and the web button both copy the incoming extras forward, so the body part,
 * item count, symptom and search keyword carry through navigation.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.clouds_report.api.CloudsReportApi;
import cn.com.callador.pocket_health.mobi.online.activity.ClientActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

public class CloudsReportDiseaseDetailActivity extends ClientActivity {
	private CloudsReportApi reportService = CloudsReportApi.getInstance();

	String searchKeyword;
	/**
	 * Null until task 1 has loaded. The web button reads "diseaseName" from it, so it depends on
	 * loading having succeeded.
	 */
	Map diseaseDetail;

	@Override
	protected final int getLayoutId() {

		return R.layout.clouds_report_disease_detail;
	}


	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
		// Bundle.getInt gives 0 and getString gives null for a key the intent lacks, so missing
		// extras pass on as those defaults.
		savedInstanceState.putInt("bodyPartId", getIntent().getExtras().getInt("bodyPartId"));
		savedInstanceState.putInt("items", getIntent().getExtras().getInt("items"));
		savedInstanceState.putInt("symptomId", getIntent().getExtras().getInt("symptomId"));
		savedInstanceState.putString("symptomName", getIntent().getExtras().getString("symptomName"));
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected final Object loadData(int taskCode) {
		Map result = null;

		if(taskCode == 1){
			Map params = new HashMap();
			params.put("diseaseId", getIntent().getExtras().getInt("diseaseId"));
			params.put("diseaseCode", getIntent().getExtras().getString("diseaseCode"));

			result = (Map) reportService.queryDiseaseById(params);
		}

		return result;
	}

	public void btnDiseaseInternet_onClick(View view){
		Bundle params = new Bundle();
		params.putInt("bodyPartId", getIntent().getExtras().getInt("bodyPartId"));
		params.putInt("items", getIntent().getExtras().getInt("items"));
		params.putInt("symptomId", getIntent().getExtras().getInt("symptomId"));
		params.putInt("diseaseId", getIntent().getExtras().getInt("diseaseId"));
		params.putString("diseaseCode", getIntent().getExtras().getString("diseaseCode"));

		params.putString("symptomName", getIntent().getExtras().getString("symptomName"));
		// Needs a "diseaseName" entry in the loaded map, and throws if it is absent.
		params.putString("diseaseName", diseaseDetail.get("diseaseName").toString());
		params.putString("searchKeyword", getIntent().getExtras().getString("searchKeyword"));

		navigate(CloudsReportWebView.class, params, false);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected final void onDataLoaded(int taskCode) {

		if(taskCode == 1){
			try{
				// A result that is not a Map shows the error and returns before any view is
				// touched.
				diseaseDetail = (Map)getResult(taskCode);
			}catch(Exception ex){
				ex.printStackTrace();
				this.showError();
				return;
			}

			((TextView)findViewById(R.id.txtDiseaseName)).setText(diseaseDetail.get("diseaseName").toString());

			DiseaseDetailAdapter diseaseAdapter = new DiseaseDetailAdapter(this);

			ExpandableListView diseaseDetailListView = (ExpandableListView)findViewById(R.id.lstDiseaseDetail);

			diseaseDetailListView.setAdapter(diseaseAdapter);
		}

	}

	@Override
	protected final void initViews() {
		searchKeyword = getIntent().getExtras().getString("searchKeyword");
	}

	@Override
	protected final void onDataError() {
		showError();
	}
}
