/*
 * A tab bar for the sports guide that hands CommonTabPage four labels, for pre-test, plan, monitor
 * and statistics, taken from string resources.
 */
package cn.com.callador.pocket_health.mobi.sports.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SportsGuideToolbar extends CommonTabPage {

	public SportsGuideToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each of the four tabs is given the same value, 0.24.
		setTabs(new String[] {
				getResources().getString(R.string.sport_guide_tab_pre_test),
				getResources().getString(R.string.sport_guide_tab_plan),
				getResources().getString(R.string.sport_guide_tab_monitor),
				getResources().getString(R.string.sport_guide_tab_stat),
				}, new float[] {
				0.24f, 0.24f, 0.24f, 0.24f }, null);
	}

}
