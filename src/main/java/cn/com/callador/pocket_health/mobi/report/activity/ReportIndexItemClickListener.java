/*
 * Opens the report screen for a tapped index item: the item map's "class" entry is the target
 * activity, and selectedUserId from the launching intent, 0 if absent, is forwarded in a new
 * Bundle.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * 报表子页面点击后打开
 */
final class ReportIndexItemClickListener implements AdapterView.OnItemClickListener {

	final ReportIndexActivity activity;

	ReportIndexItemClickListener(ReportIndexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps are ignored while isReady is true.
		if (activity.isReady) return;
		Map<String, ?> item = (Map<String, ?>) activity.reportAdapter.getItem(position);
		Class targetClass = (Class) item.get("class");
		Bundle intent = new Bundle();
		intent.putInt("selectedUserId", activity.getIntent().getIntExtra("selectedUserId", 0));
		activity.navigate(targetClass, intent);
	}

}
