/*
 * Fetches a backup from the server for DataRestoreStep2Activity and writes it over the local
 * database on a worker thread. The reply must begin with success and a newline. The rest is
 * decoded from decimal digit triples into a temporary zip file, and that file's first entry is
 * copied onto pocket_health_db. The handler then gets message 1, or message 2 if any step throws.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class DownloadBackupTask extends ServerApi implements Runnable {
	final DataRestoreStep2Activity activity;
    private String fileName;
    private long remoteUserId;

	public DownloadBackupTask(DataRestoreStep2Activity datarestorestep2activity,
			long remoteUserId, String fileName) {
		this.activity = datarestorestep2activity;
		this.fileName = fileName;
		this.remoteUserId = remoteUserId;
	}

	@Override
    public final void run() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("fileName", fileName);
		parameters.put("remoteUserId", Long.valueOf(remoteUserId));

		String path = (new StringBuilder(String.valueOf(CheckDataHolder
				.getInstance().getSubtitle()))).append(
				"/mobiDataSync.action?method=downloadBackupDataFile").toString();
		try {
			Object obj = post(path, parameters);
			if (!(obj instanceof String))
				throw new Exception("download error");
			String resp = (String) obj;
			// Any other reply, and any reply that is not a String, ends with message 2 before any
			// file is written.
			if(!resp.startsWith("success\n"))
				throw new Exception("download error");
			resp = resp.substring("success\n".length());

			// Each byte of the zipped database arrives as three decimal digits
			FileOutputStream hexOutput = new FileOutputStream(
					activity.getDatabasePath("pocket_health_db_temp"));
			try {
				// For example 012255003 writes the bytes 12, 255 and 3; a remaining length that is
				// not a multiple of three makes substring throw, which ends with message 2.
				for (int i = 0; i < resp.length(); i += 3)
					hexOutput.write((byte) Integer.parseInt(resp
							.substring(i, i + 3)));
			} finally {
				hexOutput.close();
			}

			FileInputStream tempInput = new FileInputStream(
					activity.getDatabasePath("pocket_health_db_temp"));
			ZipInputStream zipInput = new ZipInputStream(tempInput);
			try {
				// Opening this stream empties the existing pocket_health_db file, and the entry is
				// then copied into it.
				FileOutputStream dbOutput = new FileOutputStream(
						activity.getDatabasePath("pocket_health_db"));
				try {
					ZipEntry zipentry = zipInput.getNextEntry();
					// Only the first entry is extracted, and an archive with no entries leaves the
					// database file empty while still reporting message 1.
					if (zipentry != null)
						for (;;) {
							byte tmpBuf[] = new byte[1024];
							int len = zipInput.read(tmpBuf);
							if (len == -1)
								break;
							dbOutput.write(tmpBuf, 0, len);
						}
				} finally {
					dbOutput.close();
				}
			} finally {
				tempInput.close();
				zipInput.close();
			}
			// The temporary file is deleted only on success; after a failure it stays on disk.
			activity.getDatabasePath("pocket_health_db_temp").delete();

		} catch (Exception ex) {
			ex.printStackTrace();
			activity.handler.sendEmptyMessage(2);
			return;
		}
		Bundle bundle = new Bundle();
		// Success carries an empty string under the same fileName key that the backup and login
		// tasks use for the server reply.
		bundle.putString("fileName", "");
		Message message = Message.obtain();
		message.setData(bundle);
		message.what = 1;
		activity.handler.sendMessage(message);
	}
}
