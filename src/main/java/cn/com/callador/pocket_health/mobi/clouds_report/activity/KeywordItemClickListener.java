/*
 * Handles taps on the keyword list by copying the tapped row's keyword into the activity's
 * txtKeyword2 box. The adapter's rows are read as maps, so the listener works only with adapters
 * that return a Map holding a "keyword" entry.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.KeywordTextBox;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Map;

/**
 * 选择一个关键词后将其填入关键词文本框。
 *
 */
final class KeywordItemClickListener implements AdapterView.OnItemClickListener {

	final CloudsReportDiseaseListActivity activity;
	private final ListView listView;

	KeywordItemClickListener(CloudsReportDiseaseListActivity activity,
			ListView listView) {

		this.activity = activity;
		this.listView = listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row is fetched from the list given at construction rather than from parent, so both
		// must share the adapter; a missing "keyword" entry makes toString throw.
		Map<?, ?> map = (Map<?, ?>) this.listView.getAdapter().getItem(position);
		String keyword = map.get("keyword").toString();

		KeywordTextBox txtKeyword = (KeywordTextBox) activity.findViewById(R.id.txtKeyword2);
		txtKeyword.setText(keyword);
	}
}
