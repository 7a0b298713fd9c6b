/*
 * Installs the downloaded help-audio archive on a background thread for an AudioActivity. run
 * checks the downloaded file's size, writes a masked copy of it, and then tries each target
 * directory in turn, calling xorDecode to unzip the copy there. On the first success it stops and
 * deletes the copy; after a failure it empties that directory and tries the next one. xorDecode
 * saves the audio directory, the colon-joined entry list and the download URL in the help_audio
 * preferences and broadcasts AudioInstallSuccess, while an overall failure broadcasts
 * DownloadFailed.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.HelpAudioUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class AudioInstallThread extends Thread {
	final AudioActivity activity;

	private AudioInstallThread(AudioActivity audioactivity) {
        super();
        this.activity = audioactivity;
    }

	AudioInstallThread(AudioActivity audioactivity, byte byte0) {
		this(audioactivity);
	}

	/**
	 * Canonicalizes both basePath and the entry path and throws IOException unless the result lies
	 * strictly inside the base directory, so a name such as ../x is refused.
	 */
	private static File entryFile(String basePath, String name) throws IOException {
		File base = new File(basePath).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator))
			throw new IOException("invalid entry: " + name);
		return target;
	}

	/**
	 * Unzips the copy into basePath and returns true once at least one entry has been extracted
	 * and the preferences written; any exception is printed and gives false.
	 */
	private boolean xorDecode(String basePath) {
		boolean flag = false;
		FileInputStream fis = null;
		ZipInputStream zipInput = null;
		try {
			try {
				fis = new FileInputStream((new StringBuilder(String.valueOf(CheckDataHolder.getInstance().getTitle()))).append("/update/help_audios_copy").toString());
				zipInput = new ZipInputStream(fis);
				// Collects the stored entry names joined by ':', e.g. entries a.mp3 and b.mp3 give
				// a:b.
				StringBuffer buffer = new StringBuffer();
				for (;;) {
					ZipEntry zipentry = zipInput.getNextEntry();
					if (zipentry == null)
						break;
					if (buffer.length() > 0)
						buffer.append(':');
					// Each entry is written out without its four-character extension
					buffer.append(zipentry.getName().substring(0, zipentry.getName().length() - 4));
					// An entry name shorter than four characters makes substring throw, which ends
					// the extraction with false.
					FileOutputStream fos = new FileOutputStream(entryFile(basePath, zipentry.getName().substring(0, zipentry.getName().length() - 4)));
					byte abyte0[] = new byte[1024];
					for (;;) {
						int len = zipInput.read(abyte0);
						if (len == -1) {
							break;
						}
						fos.write(abyte0, 0, len);
					}
					fos.close();
				}
				// An archive with no entries counts as a failure.
				if (buffer.length() == 0) {
					throw new Exception("unzip error");
				}
                Context context = activity.getApplicationContext();
                // The saved directory is basePath without its last segment, e.g.
                // /sdcard-ext/ph/help/audios gives /sdcard-ext/ph/help.
                String dir = basePath.substring(0, basePath.lastIndexOf('/'));
                String list = buffer.toString();
                SharedPreferences.Editor editor = context.getSharedPreferences("help_audio", 0).edit();
                editor.putString("audio_dir", dir);
                editor.putString("audio_list", list);
                editor.putString("audio_download_url", HelpAudioUtils.getHelpAudioBaseUrl(context));
                editor.commit();
				flag = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			// Both streams are closed whether or not the extraction succeeded.
			try {
				if (fis != null)
					fis.close();
				if (zipInput != null)
					zipInput.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The success broadcast is sent from the finally block, after the streams are closed,
			// and only when flag is true.
			if (flag)
				activity.sendBroadcast(new Intent((new StringBuilder(String.valueOf(activity.getPackageName()))).append(".AudioInstallSuccess").toString()));
		}
		return flag;
	}

	@Override
    public final void run() {
		boolean flag = false;
		// Candidate install directories in the order tried: one under the getTitle() path, then a
		// fixed external-card path.
		String basePaths[] = new String[2];
		basePaths[0] = (new StringBuilder(String.valueOf(CheckDataHolder.getInstance().getTitle()))).append("/help/audios").toString();
		basePaths[1] = "/sdcard-ext/ph/help/audios";
		try {
			File srcFile = new File((new StringBuilder(String.valueOf(CheckDataHolder.getInstance().getTitle()))).append("/update/help_audios").toString());
			String parts[] = activity.getApplicationContext().getResources().getString(R.string.help_audios_url).split(",");
			// The second comma-separated field of the help_audios_url resource is the expected
			// byte length; a mismatch, a missing field or a non-numeric field aborts the install.
			if (srcFile.length() != Integer.parseInt(parts[1])) {
				throw new Exception("download error");
			}
			FileInputStream fis = new FileInputStream(srcFile);
			// This masked copy is the file xorDecode later opens as a zip archive.
			FileOutputStream fos = new FileOutputStream((new StringBuilder(String.valueOf(CheckDataHolder.getInstance().getTitle()))).append("/update/help_audios_copy").toString());
			for (;;) {
				byte abyte0[] = new byte[1024];
				int len = fis.read(abyte0);
				if (len == -1)
					break;
				// Every fourth byte of the download is masked with 0x6d
				for (int i = 0; i < 1024; i += 4)
					abyte0[i] = (byte) (abyte0[i] ^ 109);
				// Only len bytes are written, so a short final read keeps its real length.
				fos.write(abyte0, 0, len);
			}
			fos.close();
			fis.close();
			for (int i = 0; i < basePaths.length; i++) {
				if (flag)
					break;
				File dir = new File(basePaths[i]);
				// A plain file sitting at the target path is removed so mkdirs can create the
				// directory.
				if (dir.exists() && dir.isFile())
					dir.delete();
				dir.mkdirs();
				// flag is always false here, so this branch just stores xorDecode's result.
				if (!flag && !xorDecode(basePaths[i])) {
					flag = false;
				} else {
					flag = true;
				}
				if (flag)
					break;
				// After a failed attempt, plain files left in the directory are deleted before the
				// next candidate is tried; subdirectories are kept.
				if (dir.exists()) {
					File files[] = dir.listFiles();
					for (int j = 0; j < files.length; j++)
						if (files[j].isFile())
							files[j].delete();

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			flag = false;
		}
		// On success only the masked copy is deleted and the downloaded file under /update stays;
		// on failure the copy is kept.
		if (!flag)
			activity.sendBroadcast(new Intent((new StringBuilder(String.valueOf(activity.getPackageName()))).append(".audio..DownloadFailed").toString()));
		else
			(new File((new StringBuilder(String.valueOf(CheckDataHolder.getInstance().getTitle()))).append("/update/help_audios_copy").toString())).delete();
	}
}
