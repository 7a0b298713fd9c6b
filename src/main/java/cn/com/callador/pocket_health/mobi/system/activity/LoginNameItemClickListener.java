/*
 * Fills the login panel's password field with the password stored for the chosen login name.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.util.Base64Util;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 选择记住的登录名后，填入该登录名保存的密码。
 */
final class LoginNameItemClickListener implements AdapterView.OnItemClickListener {
	final SplashActivity activity;
	private final SharedPreferences preferences;
	private final AutoCompleteTextView txtLoginName;

	LoginNameItemClickListener(SplashActivity activity, SharedPreferences preferences,
			AutoCompleteTextView txtLoginName) {
		this.activity = activity;
		this.preferences = preferences;
		this.txtLoginName = txtLoginName;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the text field rather than the clicked row, because the auto-complete has already
		// written the selection into it.
		String loginName = txtLoginName.getText().toString();
		// The key is the Base64 of the name's bytes followed by .password, and the stored value is
		// itself Base64.
		String loginPwd = preferences.getString(Base64Util.encode(loginName.getBytes()) + ".password", "");
		TextView txtPassword = (TextView) activity.loginPanel.findViewById(R.id.txtPassword);
		// An empty or missing entry clears the field instead of being decoded.
		txtPassword.setText(loginPwd.length() > 0 ? new String(Base64Util.decode(loginPwd)) : "");
	}
}
