/*
 * Sends report text as an SMS. setupViews shows the passed content in an editable field. The
 * contacts button loads phone numbers on a ContactsLoadThread and shows them in a picker; the
 * handler gets message 1 when they are ready and message 2 when they could not be read. The send
 * button validates the receiver and the text, splits the text into SMS parts, and asks for
 * confirmation with the part count. SmsSendCallback gets the parts, the SmsManager and the cleaned
 * number.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.OptionDialog;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

/**
 * 短信发送界面
 */
public class SharedBySMSActivity extends BaseActivity implements Handler.Callback {
	Handler handler;
	String[] phoneNumbers;
	int selectedIndex;

	/**
	 * 短信发送成功提示
	 */
	static void showSendSuccess(SharedBySMSActivity activity) {
		ToastUtil.showToastRes(activity, R.string.msg_sms_send_success);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.shared_by_sms;
	}

	@Override
	protected final void fillReturnBundle(Bundle paramBundle) {
		// 数据缓存标志
		paramBundle.putString("user_name", getIntent().getExtras().getString("user_name"));
		// Going back returns the user name received at start, plus readOnlineDataFromCache set to
		// true.
		paramBundle.putBoolean("readOnlineDataFromCache", true);
	}

	@Override
	protected final void setupViews() {
		handler = new Handler(this);
		// 设置默认短信内容
		String contentMessage = this.getIntent().getExtras().getString("content").replace('\ufffc', ' ');
		EditText contentTextView = (EditText) findViewById(R.id.txtSMSContent);
		contentTextView.setText(contentMessage);
	}

	/**
	 * 显示联系人选择
	 * 
	 * @param view
	 */
	public void btnContacts_onCLick(View view) {
		// Contacts are loaded only while phoneNumbers is null; once it is set, taps open the
		// picker directly.
		if (phoneNumbers == null) {
			showLoading();
			new ContactsLoadThread(this).start();
		} else {
			showContactPicker();
		}
	}

	/**
	 * 显示手机的联系人
	 */
	private void showContactPicker() {
		// The same array is passed as both of the dialog's lists.
		OptionDialog jbDialog = new SmsReceiverDialog(this, this, phoneNumbers, phoneNumbers);
		jbDialog.setTitle(R.string.title_select_phone_num);
		showDialog2(jbDialog);
		// Index 0 needs no scroll, as the list already starts there.
		if (selectedIndex > 0) {
			jbDialog.scrollToItem(selectedIndex);
		}
	}

	/**
	 * 发送短信内容，多条提示确认
	 * 
	 * @param view
	 */
	public void btnSendSMS_onClick(View view) {
		// 校验内容
		EditText receiver = (EditText) findViewById(R.id.txtSMSReceiver);
		EditText content = (EditText) findViewById(R.id.txtSMSContent);
		final String receiverString = receiver.getText().toString();
		final String cleanReceiver;
		if (receiverString != null && receiverString.length() > 0) {
			// For text like "Home(+123)", the part inside the last parentheses, "+123", is used. A
			// '(' at position 0, a missing ')', or a ')' before the '(' leaves the text as typed.
			int startPos = receiverString.lastIndexOf('(');
			int endPos = receiverString.lastIndexOf(')');
			if (startPos > 0 && endPos > 0 && endPos > startPos) {
				cleanReceiver = receiverString.substring(startPos + 1, endPos);
			} else {
				cleanReceiver = receiverString;
			}
		} else {
			cleanReceiver = receiverString;
		}
		String contentString = content.getText().toString();
		boolean b1 = true;
		if (cleanReceiver == null || cleanReceiver.length() <= 0) {
			b1 = false;
		}
		if (b1) {
			for (int i = 0; i < cleanReceiver.length(); i++) {
				// Only '+' and digits are accepted, so spaces or dashes in a number make it
				// invalid, as does a leftover '(' from a receiver that starts with one.
				if ((!"+01234567890".contains(cleanReceiver.charAt(i) + ""))) {
					b1 = false;
					break;
				}
			}
		}
		// 校验完毕
		if (!b1) {
			ToastUtil.showToastRes(this, R.string.msg_sms_receiver_error);
			return;
		} else if (contentString.trim().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_sms_content_error);
			return;
		}
		// 确定发送
		final SmsManager smsSender = SmsManager.getDefault();
		// divideMessage splits the text into SMS-sized parts, and their count fills ${COUNT} in
		// the confirmation text.
		final List<String> parts = smsSender.divideMessage(contentString);
		String msg = this.getResources().getString(R.string.msg_sms_send_confirm).replace("${COUNT}", parts.size() + "");
		showMessage(msg, 12, new SmsSendCallback(this, parts, smsSender, cleanReceiver));
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			try {
				showContent();
				showContactPicker();
			} catch (Exception ex) {
				Log.e("SMS", "show dialog error");
				ex.printStackTrace();
			}
		} else if (msg.what == 2) {
			// 手机通讯录数据格式错误
			showContent();
			ToastUtil.showToastRes(this, R.string.share_by_sms_contracts_data_errorr);
		}
		return false;
	}
}
