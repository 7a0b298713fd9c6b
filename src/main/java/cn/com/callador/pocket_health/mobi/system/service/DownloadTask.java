/*
 * Downloads a file for DownloadService, reusing a file already on disk when its checksum matches
 * and otherwise fetching downloadUrl into downloadFile with HTTP range resume. It shares state
 * with the service through its fields: downloadedBytes holds the expected full size, progress
 * counts failed attempts, and wifiOnly records whether the server reported a length. Results reach
 * the service handler as message 1 for success, with md5CheckSuccess when the old file is reused,
 * or 2 for failure, and progress is broadcast while bytes arrive.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

final class DownloadTask implements Runnable {
	final DownloadService service;

	DownloadTask(DownloadService paramDownloadService) { this.service = paramDownloadService; }

	DownloadTask(DownloadService paramDownloadService, byte b) { this(paramDownloadService); }

	/**
	 * Appends to destination starting from its current length and returns false on any error,
	 * including a failing close.
	 */
	private boolean download(String url, File destination) {
		long base = destination.length();
		HttpURLConnection connection = null;
		InputStream input = null;
		FileOutputStream fileOutputStream = null;
		boolean result = true;
		try {
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestProperty("User-Agent", "PacificHttpClient");
			// resume from the bytes already on disk
			if (base > 0L) { connection.setRequestProperty("RANGE", "bytes=" + base + "-"); }
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			int totalSize = connection.getContentLength();
			// With no Content-Length, the size comes from the service's downloadSize, which is
			// fetched once if still unset, and wifiOnly is cleared; a reported length sets it
			// instead.
			if (totalSize <= 0) {
				if (service.downloadSize <= 0) { DownloadService.prepareDownloadSize(service); }
				totalSize = service.downloadSize;
				service.wifiOnly = false;
			}
			else { service.wifiOnly = true; }
			// Without a server-reported length a partial file is not resumed: it is truncated and
			// the download restarts from byte 0.
			if (!service.wifiOnly && base > 0L) {
				base = 0L;
				destination.delete();
				destination.createNewFile();
			}
			// downloadedBytes keeps the full size from an earlier attempt, so a retry must arrive
			// at the same total. For example, if the first attempt expected 2000 bytes, a retry
			// with 800 on disk and a Content-Length of 1200 sums to 2000 and continues, while 1300
			// would throw.
			if ((totalSize + base != service.downloadedBytes) && (service.downloadedBytes != 0L)) {
				throw new Exception("resuming error");
			}
			service.downloadedBytes = (totalSize + base);
			if (connection.getResponseCode() == 404) {
				throw new Exception("fail 404!");
			}
			input = connection.getInputStream();
			fileOutputStream = new FileOutputStream(destination, true);
			long bytesWritten = base;
			float percent = 0.0F;
			long lastTime = new Date().getTime();
			while (true) {
				service.isWifiOnly();
				byte[] arrayOfByte = new byte[1024];
				int index = input.read(arrayOfByte);
				if (index == -1) { break; }
				// Every chunk received resets the failed-attempt counter that run uses, so an
				// attempt that moves data gets a fresh count of 20.
				service.progress = 0;
				fileOutputStream.write(arrayOfByte, 0, index);
				bytesWritten += index;
				// For example, 2000 expected and 1524 written gives 76.2 percent.
				float pass1 = bytesWritten * 100.0F / service.downloadedBytes;
				long currentTime = new Date().getTime();
				// report at most once a second unless the progress moved by 2 percent
				if ((percent == 0.0F) || (currentTime - lastTime > 1000L) || (pass1 >= percent + 2.0F)) {
					lastTime = new Date().getTime();
					percent = bytesWritten * 100.0F / service.downloadedBytes;
					Intent progressIntent = new Intent(service.getNotificationTag() + ".DownloadAction");
					progressIntent.putExtra("percent", percent);
					service.sendBroadcast(progressIntent);
					service.onProgress(percent);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		finally {
			if (connection != null) { connection.disconnect(); }
			if (input != null) {
				try { input.close(); }
				catch (IOException e) {
					result = false;
					e.printStackTrace();
				}
			}
			if (fileOutputStream != null) {
				try { fileOutputStream.close(); }
				catch (IOException e) {
					result = false;
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Creates the directory, then does one of three things: starts a fresh file for a new version,
	 * returns early when an existing non-empty file's checksum equals downloadVerify, or deletes a
	 * mismatching file before downloading.
	 */
	public final void run () {
		if (!service.shouldStart()) { return; }
		try {
			if (!service.downloadDir.exists()) {
				service.downloadDir.mkdirs();
			}
			
			if (service.isNewVersion()) {
				if (service.downloadFile.exists()) service.downloadFile.delete();
				service.downloadFile.createNewFile();
			} else if (service.downloadFile.exists() && service.downloadFile.length() > 0) {
				if (service.computeChecksum(service.downloadFile).equalsIgnoreCase(service.downloadVerify)) {
					Message msg = Message.obtain();
					msg.what = 1;
					Bundle data = new Bundle();
					data.putBoolean("md5CheckSuccess", true);
					msg.setData(data);
					service.handler.sendMessage(msg);
					return;
				} else {
					service.downloadFile.delete();
					service.downloadFile.createNewFile();
				}
			}
			
			boolean success = false;
			service.downloadedBytes = 0;
			service.progress = 0;
			// progress counts failures up to 20; when wifiOnly is false, a failure sets it to 20
			// and then 21, so only one attempt is made in that case.
			while (service.progress < 20) {
				success = download(service.downloadUrl, service.downloadFile);
				if (!success) {
					if (!service.wifiOnly) service.progress = 20;
					service.progress++;
					Log.i("DOWNLOAD", "download error,try " + service.progress + " after 2 s.......");
					Thread.sleep(1000);
				} else {
					// The checksum is checked only when downloadVerify is non-empty; otherwise any
					// completed download reports success.
					if (service.downloadVerify != null && service.downloadVerify.length() > 0) {
						try {
							Intent verifyIntent = new Intent(service.getNotificationTag() + ".DownloadChecking");
							service.sendBroadcast(verifyIntent);
							if (!service.computeChecksum(service.downloadFile).equalsIgnoreCase(service.downloadVerify)) {
								service.handler.sendEmptyMessage(2);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							service.handler.sendEmptyMessage(2);
							return;
						}
					}
					service.handler.sendEmptyMessage(1);
					break;
				}
			}
			// Reached with 20 or more only by running out of attempts, since a success breaks out
			// with progress below 20.
			if (service.progress >= 20) {
				throw new Exception("download failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			service.handler.sendEmptyMessage(2);
		}
	}
	

}
