/*
 * Switches SportsArrangeActivity's add mode between its two sport lists by toggling the two
 * children of vw_select_sports_frame according to the radio group's checked id.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import cn.com.callador.pocket_health.mobi_v2_2.R;

// 根据选中的单选按钮切换显示对应的运动列表
final class SportsTypeCheckedListener implements RadioGroup.OnCheckedChangeListener {
	SportsTypeCheckedListener(SportsArrangeActivity activity, 
			LinearLayout linAddMode) {
		super();	
		
		this.activity = activity;
		this.contentLayout = linAddMode;
	}

	@Override
	public final void onCheckedChanged(RadioGroup radioGroup, int itemId) {
		// The frame is looked up again on each change and must hold the two lists as children 0
		// and 1.
		FrameLayout content = (FrameLayout) contentLayout.findViewById(
				R.id.vw_select_sports_frame
		);
		// radio1 shows child 0 and radio2 shows child 1; any other id changes nothing.
		if (itemId == R.id.radio1) {
			content.getChildAt(0).setVisibility(View.VISIBLE);
			content.getChildAt(1).setVisibility(View.GONE);
		} else if (itemId == R.id.radio2) {
			content.getChildAt(0).setVisibility(View.GONE);
			content.getChildAt(1).setVisibility(View.VISIBLE);
		}
	}
	
	final SportsArrangeActivity activity;
	private final LinearLayout contentLayout;
}
