/*
 * Shows one message whose type, content and two formatted dates arrive as string extras from
 * MessageItemClickListener; it returns nothing and has nothing to release on exit.
 */
package cn.com.callador.pocket_health.mobi.online_message.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 查看消息详细消息界面
 */
public class MessageDetailActivity extends BaseActivity {
	@Override
	protected final int getLayoutId() {
		return R.layout.online_message_detail;
	}
	
	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
		
	}

	@Override
	protected final void setupViews() {
		// The keys must match those MessageItemClickListener puts in its Bundle, and the Intent
		// must carry these extras.
		TextView txtMessageType = (TextView) findViewById(R.id.txtMessageType);
		txtMessageType.setText(this.getIntent().getExtras().getString("messageType"));
		
		TextView txtSendDate = (TextView) findViewById(R.id.txtSendDate);
		txtSendDate.setText(this.getIntent().getExtras().getString("sendDateRemark"));

		TextView txtReceiveDate = (TextView) findViewById(R.id.txtReceiveDate);
		txtReceiveDate.setText(this.getIntent().getExtras().getString("receiveDateRemark"));
		
		TextView txtContent = (TextView) findViewById(R.id.txtContent);
		txtContent.setText(this.getIntent().getExtras().getString("content"));
	}
	
	@Override
	protected final void prepareExit() {
		
	}
	
	
}
