/*
 * Shows the body parts returned by CloudsReportApi in a list and opens the symptom screen for a
 * chosen part. It follows ClientActivity's task flow: loadData with task code 1 queries the parts,
 * and onDataLoaded binds each map's "partName" value to a row. onDataError shows an error.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckResult;
import cn.com.callador.pocket_health.mobi.clouds_report.api.CloudsReportApi;
import cn.com.callador.pocket_health.mobi.online.activity.ClientActivity;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudsReportBodyPartActivity extends ClientActivity {
	private CloudsReportApi reportService = CloudsReportApi.getInstance();

	ListView bodyPartList;

	/**
	 * Passes the part id on as "bodyPartId". The launching intent must carry a "returnClassName"
	 * extra, or this throws before navigating.
	 */
	void openSymptomList(int bodyPartId) {
		Bundle params = new Bundle();
		params.putInt("bodyPartId", bodyPartId);

		// 从主界面进入时清空当前记录
		if(getIntent().getExtras().getString("returnClassName").equals(MainActivity.class.getName())){
			// Coming from the main screen starts a fresh report, so any report already held by
			// CheckDataHolder is dropped.
			CheckDataHolder.getInstance().setReport(null);
		}

		navigate(CloudsReportSymptomActivity.class, params, false);
	}

	@Override
	protected final int getLayoutId() {

		return R.layout.clouds_report_body_part;
	}

	/**
	 * Puts nothing into the bundle.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {



	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected final Object loadData(int taskCode) {
		// Any task code other than 1 yields null.
		List result = null;

		if(taskCode == 1){
			Map params = new HashMap();
			result = (List) reportService.queryBodyParts(params);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void onDataLoaded(int taskCode) {

		if(taskCode == 1){
			SimpleAdapter bodypartAdapter = null;

			List<Map<String, Object>> resultList = (List<Map<String, Object>>)getResult(taskCode);

			// Each map in the result becomes one row, showing its "partName" in txtBodyPart.
			bodypartAdapter = new SimpleAdapter(this, resultList, R.layout.clouds_report_body_part_item
					, new String[]{"partName"}, new int[]{R.id.txtBodyPart});

			bodyPartList.setAdapter(bodypartAdapter);
		}

	}

	@Override
	protected final void initViews() {
		bodyPartList = (ListView)findViewById(R.id.lstBodyPart);

		bodyPartList.setOnItemClickListener(new BodyPartItemClickListener(this));
	}

	@Override
	protected final void onDataError() {
		showError();
	}
}
