/*
 * Reacts to a tap on an alarm audio row. The row's map supplies a "data" value, which becomes the
 * activity's selected URI and is passed to addMusicQueue, and a "title" value, which is shown in
 * txtSelectedAudio.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Map;

final class AlarmAudioClickListener implements AdapterView.OnItemClickListener {
	// 仅仅一个继承OnItemClickListener功能类，通上下文访问AdapterView的Adapter接口，
	// 并结合参数position确认选项，更改Activity状态变量
	AlarmAudioClickListener(SelectAlarmAudioActivity activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each adapter item must be a Map with both "data" and "title" keys, because a missing key
		// makes toString() throw.
		Map audio = (Map) parent.getAdapter().getItem(
				position
		);
		String uriString = audio.get("data").toString();
		activity.addMusicQueue(uriString);
		activity.selectedUri = uriString;
		((TextView) activity.findViewById(R.id.txtSelectedAudio)).setText(
				audio.get("title").toString()
		);	
	}
	
	final SelectAlarmAudioActivity activity;
}
