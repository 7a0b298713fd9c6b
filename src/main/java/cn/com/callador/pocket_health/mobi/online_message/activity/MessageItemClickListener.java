/*
 * Opens the detail screen for a tapped message row and marks that row as read in the shared list.
 */
package cn.com.callador.pocket_health.mobi.online_message.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Map;

/**
 * 列表单击事件绑定
 *
 */
final class MessageItemClickListener implements AdapterView.OnItemClickListener {
	final MessageViewActivity activity;
	
	MessageItemClickListener(MessageViewActivity activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView arg0, View arg1, int pos, long arg3) {
		// pos indexes activity.messages, the list the adapter reads; each of the four values
		// copied below must be non-null, since toString is called on it.
		Map message = (Map)this.activity.messages.get(pos);
		Bundle data = new Bundle();
		
		data.putString("messageType", message.get("messageType").toString());
		data.putString("content", message.get("content").toString());
		data.putString("sendDateRemark", message.get("sendDateRemark").toString());
		data.putString("receiveDateRemark", message.get("receiveDateRemark").toString());
		// The new icon shows once MessageViewActivity refreshes its adapter in onActivityResult
		// after the detail screen returns.
		message.put("icon", R.drawable.msg_read);

		this.activity.navigate(MessageDetailActivity.class, data, 1);
	}
}
