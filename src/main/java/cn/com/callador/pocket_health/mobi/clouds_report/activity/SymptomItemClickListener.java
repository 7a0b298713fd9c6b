/*
 * Opens the disease list for a tapped symptom row. It reads the row map from the activity's
 * symptom list, then builds a Bundle with the symptom id and name plus the items and bodyPartId
 * extras carried over from the current intent.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * 症状列表项目点击事件
 *
 */
final class SymptomItemClickListener implements AdapterView.OnItemClickListener {

	final CloudsReportSymptomActivity activity;

	SymptomItemClickListener(CloudsReportSymptomActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 跳到显示疾病列表页面
		@SuppressWarnings("rawtypes")
		Map map = (Map) activity.symptomListView.getAdapter().getItem(position);
		// The id is parsed from the row's string form, so a non-numeric value throws
		// NumberFormatException.
		int symptomId = Integer.parseInt(map.get("symptomId").toString());

		Bundle bundle = new Bundle();
		bundle.putInt("symptomId", symptomId);
		bundle.putString("symptomName", map.get("symptomName").toString());
		// The activity must have been started with extras; getInt returns 0 for a missing key.
		bundle.putInt("items", activity.getIntent().getExtras().getInt("items"));
		bundle.putInt("bodyPartId", activity.getIntent().getExtras().getInt("bodyPartId"));

		activity.navigate(CloudsReportDiseaseListActivity.class, bundle);
	}
}
