/*
 * Uploads a backup of the local database to the server on a worker thread for DataBackupActivity.
 * run builds the form parameters and posts them to the backupData method under the getSubtitle()
 * base URL. It then reports to the activity's handler: message 1 with the server's reply under the
 * fileName key, or an empty message 2 if the post throws.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;

import java.util.HashMap;
import java.util.Map;

final class BackupDataTask extends ServerApi implements Runnable {
    final DataBackupActivity activity;
    private String loginName;
    private String password;
    private String fileName;

	public BackupDataTask(DataBackupActivity databackupactivity,
			String loginName, String password, String fileName) {
        this.activity = databackupactivity;
		this.loginName = loginName;
		this.password = password;
		this.fileName = fileName;
	}

	@Override
    public final void run() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("loginName", loginName);
        // The password is trimmed and passed through AsciiReverser before sending, so a null
        // password throws before any request is made.
        parameters.put("password", AsciiReverser
                .reverseAsciiChars(password.trim()));
		// The zipped database is built on this worker thread before the request is sent.
		parameters.put("dbData", activity.zipDatabaseToHex());
		parameters.put("fileName", fileName);

		String path = (new StringBuilder(String.valueOf(CheckDataHolder
				.getInstance().getSubtitle()))).append(
				"/mobiDataSync.action?method=backupData").toString();
		String resp = "";
		try {
			// A reply that is not a String leaves resp empty, yet message 1 is still sent.
			Object obj = post(path, parameters);
			if (obj instanceof String)
				resp = obj.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			activity.handler.sendEmptyMessage(2);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("fileName", resp);
		Message message = Message.obtain();
		message.setData(bundle);
		message.what = 1;
		activity.handler.sendMessage(message);
	}
}
