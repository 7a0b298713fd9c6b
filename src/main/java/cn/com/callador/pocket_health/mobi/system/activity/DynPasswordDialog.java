/*
 * An activity shown as a dialog that displays the intent's content extra. A missing extra gives
 * null, which the TextView shows as empty text.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 动态密码（验证码）通知点开后的对话框：显示通知带来的文字（extra "content"），确定后关闭
 */
public class DynPasswordDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);
		setContentView(R.layout.dyn_password_dialog);
		((TextView) findViewById(R.id.txtDynPasswordContent)).setText(getIntent().getStringExtra("content"));
	}

	public void btnOK_onClick(View view) {
		finish();
	}
}
