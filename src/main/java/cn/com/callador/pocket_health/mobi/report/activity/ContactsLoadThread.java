/*
 * Runs in the background to read every contact, in localized display-name order, and build entries
 * of the form name(number) with dashes removed. Contacts without a phone flag are skipped, and so
 * are numbers starting with 0. The finished array is stored in the activity's phoneNumbers and
 * message 1 is sent. If the contacts query returns null, only message 2 is sent and phoneNumbers
 * is left unchanged.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

final class ContactsLoadThread extends Thread {
	final SharedBySMSActivity activity;
	ContactsLoadThread(SharedBySMSActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		Cursor cursor = activity.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		List phoneNumberList = new ArrayList();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int idFieldIndex = cursor
						.getColumnIndex(ContactsContract.Contacts._ID);
				int nameFieldIndex = cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				String contactId = cursor.getString(idFieldIndex);

				String contactName = cursor.getString(nameFieldIndex);
				int phoneCount = cursor
						.getInt(cursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				// Only contacts flagged as having a number get a second query on the phone table,
				// filtered by this contact's id.
				if (phoneCount > 0) {
					Cursor phones = activity
							.getContentResolver()
							.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = " + contactId, null, null);
					while (phones.moveToNext()) {
						String phoneNumber = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						String phoneType = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// Numbers beginning with 0 are dropped entirely; a number 123-456 for
						// contact Name is stored as Name(123456).
						if (phoneNumber.startsWith("0")) {
							continue;
						}
						phoneNumberList.add(contactName + "(" + phoneNumber.replace("-","") + ")");
					}
					phones.close();
				}
			}

			cursor.close();

			// The array is assigned before the message is sent, so the handler reads the complete
			// list.
			activity.phoneNumbers = (String[]) phoneNumberList.toArray(new String[0]);
			activity.handler.sendEmptyMessage(1);
		} else {
			activity.handler.sendEmptyMessage(2);
		}
	}
}
