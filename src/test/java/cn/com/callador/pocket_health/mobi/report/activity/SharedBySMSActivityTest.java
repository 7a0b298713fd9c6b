/*
 * Tests SMS sharing under Robolectric. One test registers a fake contacts provider so that picking
 * a contact lists only usable mobile numbers. The other test sends invalid receivers and blank
 * content and checks the error toast for each, then checks that SmsManager never sent anything.
 * The send helper fills both fields, presses send and returns the toast that follows.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.EditText;

import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * 短信分享：从通讯录选号码；号码只能是数字和“+”，内容不能为空，不合格时不发送
 */
@RunWith(AppTestRunner.class)
public class SharedBySMSActivityTest extends ReportTestBase {

	/**
	 * Opens the SMS screen with the given content and isForResult set. It is launched through
	 * intentFor, so it has the usual return chain.
	 */
	private SharedBySMSActivity open(String content) {
		Bundle extras = new Bundle();
		extras.putString("content", content);
		extras.putBoolean("isForResult", true);
		return start(SharedBySMSActivity.class, intentFor(SharedBySMSActivity.class, extras));
	}

	/**
	 * Overwrites the receiver and content fields, presses send, and returns the toast that
	 * follows.
	 */
	private String send(final SharedBySMSActivity sms, String receiver, String content) throws Exception {
		((EditText) sms.findViewById(R.id.txtSMSReceiver)).setText(receiver);
		((EditText) sms.findViewById(R.id.txtSMSContent)).setText(content);
		return nextToast(new Runnable() {
			public void run() {
				clickButton(sms, sms.getString(R.string.btn_sms_send));
			}
		});
	}

	/** 手机通讯录：王丽有一个手机号和一个固话，张伟没有号码 */
	public static final class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Contact queries return two contacts, and the second has HAS_PHONE_NUMBER 0. Any
			// other Uri is treated as a phone query, which returns rows only when the selection
			// ends in "= 1", that is, for contact 1. Phone TYPE 2 is mobile and TYPE 1 is home in
			// ContactsContract.
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				c.addRow(new Object[] { 1, "王丽", 1 });
				c.addRow(new Object[] { 2, "张伟", 0 });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE });
			if (selection.endsWith("= 1")) {
				c.addRow(new Object[] { "138-0013-8000", 2 });
				c.addRow(new Object[] { "010-62345678", 1 });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The test needs only query. These overrides exist to complete the abstract
		 * ContentProvider.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactIsPickedFromThePhoneBook() throws Exception {
		// Registering the provider under ContactsContract.AUTHORITY sends the activity's resolver
		// queries to PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		final SharedBySMSActivity sms = open("血压 120/80");
		clickButton(sms, sms.getString(R.string.btn_sms_contacts));
		// The contact lookup finishes after the click, so the test waits up to 5 seconds for the
		// number dialog.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		}, 5000);
		ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstPlanMoreOp);
		// 固话（0 开头）和没有号码的人不列出
		assertEquals(1, numbers.getAdapter().getCount());
		shadowOf(numbers).performItemClick(0);
		// The receiver field shows the contact name followed by the mobile number in parentheses,
		// with its dashes removed.
		assertEquals("王丽(13800138000)", ((EditText) sms.findViewById(R.id.txtSMSReceiver)).getText().toString());
	}

	@Test
	public void badReceiverOrEmptyTextIsNotSent() throws Exception {
		SharedBySMSActivity sms = open("血压 120/80");
		// A receiver containing dashes or parentheses is rejected, and so is content made only of
		// spaces. No text message may have been sent afterwards.
		assertEquals(sms.getString(R.string.msg_sms_receiver_error), send(sms, "138-0013-8000", "血压 120/80"));
		assertEquals(sms.getString(R.string.msg_sms_receiver_error), send(sms, "(13800138000)", "血压 120/80"));
		assertEquals(sms.getString(R.string.msg_sms_content_error), send(sms, "13800138000", "  "));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
