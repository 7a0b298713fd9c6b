/*
 * Click listener for the pre-test list. It reads the clicked row's map from testListView's adapter
 * and starts the test named by that row's "testCode" entry.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * 体测项目选中事件处理类
 */
final class PreTestItemClickListener implements AdapterView.OnItemClickListener {

    final SportsGuidePreTestActivity activity;

    PreTestItemClickListener(SportsGuidePreTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
		int position, long id) {
	    Map item = (Map) activity.testListView.getAdapter().getItem(position);
	    // A row without a "testCode" entry makes this throw a NullPointerException.
	    String testCode = item.get("testCode").toString();
	    activity.startTest(testCode);
	}
}
