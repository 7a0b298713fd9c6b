/*
 * Serves as the shared base for file download services. onStartCommand reads the URL, size and
 * verify code from the extras and calls the subclass's onPrepare. If external storage is mounted,
 * it targets a file under CheckDataHolder's title path plus "/update/" and runs DownloadTask on a
 * new thread. Otherwise it broadcasts NoSdcard and reports failure. Outcomes arrive as handler
 * messages 1 (success) and 2 (failure), which broadcast under the subclass's notification tag,
 * call onDownloaded or onFailed, and stop the service.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import java.io.File;
import java.io.FileInputStream;

/**
 * 下载服务抽象类
 * 
 * 
 */
public abstract class DownloadService extends Service implements Handler.Callback {
	protected Handler handler; // 主线程的handler
	String downloadUrl = null; // 下载网址
	int downloadSize;
	File downloadDir; // 存放文件的目录
	File downloadFile; // 下载的文件
	String downloadVerify; // 升级包校验码
	int progress;
	long downloadedBytes;
	boolean wifiOnly;
    /**
     * This value is static and shared by every subclass. It is 0 initially, 1 once a download
     * thread starts, and 2 after success. Failure leaves it unchanged.
     */
    private static int downloadState = 0;
	
	protected abstract String getNotificationTag();
	protected abstract void onProgress(float percent);
	protected abstract void onPrepare(Intent intent);
	protected abstract void onDownloaded(File downloadFile);
	protected abstract void onFailed();
	protected abstract boolean shouldStart();
	protected abstract boolean isNewVersion();
	protected abstract boolean isWifiOnly();


	public static int getDownloadState() {
		return downloadState;
	}

	/**
	 * 设置默认下载大小
	 */
	static void prepareDownloadSize(DownloadService service) {
		// The default size is 10,000,000 bytes.
		service.downloadSize = 10000000;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Success broadcasts the absolute path before calling onDownloaded, so listeners see the
		// file even if the subclass goes on to patch it.
		case 1: // 下载成功
			Intent intent = new Intent(getNotificationTag() + ".DownloadSuccess");
			intent.putExtra("downloadFile", downloadFile.getAbsolutePath());
			sendBroadcast(intent);

			onDownloaded(downloadFile);
            downloadState=2;
			stopSelf();
			break;
		case 2: // 下载失败
			sendBroadcast(new Intent(getNotificationTag() + ".DownloadFailed"));
			String url = downloadUrl;
			onFailed();
			stopSelf();
			break;
		}

		// Returning false lets the Handler's own handleMessage run too, which a plain Handler
		// leaves empty.
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getExtras() == null) {
			// Without extras, nothing is prepared and no handler is created. The return value 0 is
			// START_STICKY_COMPATIBILITY.
			return 0;
		}

		// The handler is bound to the thread that runs onStartCommand, the main thread. Messages
		// sent to it from the download thread are therefore handled there. Each start replaces it.
		handler = new Handler(this);
		downloadUrl = intent.getExtras().getString("downloadUrl");
		downloadSize = intent.getExtras().getInt("downloadSize");
		downloadVerify = intent.getExtras().getString("downloadVerify");
		// onPrepare runs before the storage check, so ApkDownloadService saves its verify string
		// even when the card is not mounted.
		onPrepare(intent);

		// 检查存储卡是否挂载
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			downloadDir = new File(CheckDataHolder.getInstance().getTitle()
					+ "/update/");
			// For example, a title of "/sdcard/ph" and the name "57.apk" give
			// "/sdcard/ph/update/57.apk". The leading "/" in the child is joined under the parent.
			downloadFile = new File(downloadDir.getPath(), "/"
					+ intent.getExtras().getString("downloadFileName"));
            downloadState=1;
            new Thread(new DownloadTask(this)).start();
			return super.onStartCommand(intent, flags, startId);
		}

		// 如果存储卡未挂载
		sendBroadcast(new Intent(getNotificationTag() + ".NoSdcard"));
		// A missing card is reported through the same message 2 path as a failed download.
		handler.sendEmptyMessage(2);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 计算文件校验码
	 */
	protected static String computeChecksum(File file) {
		// The checksum is "size_sum", where sum is a running total kept mod 256. Bytes are signed
		// and Java's % keeps the sign, so the bytes 0x10 and 0xF0 give 16 + (-16) = 0 and "2_0",
		// while one byte 0xFF gives "1_-1".
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = null;
			// 文件大小
			int etags1 = 0;
			// 字节总和 对256取余
			int etags2 = 0;
			int readNum = 0;

			while (true) {
				buf = new byte[1024];
				readNum = fis.read(buf);
				if (readNum == -1)
					break;
				for (int i = 0; i < readNum; i++) {
					etags2 = (etags2 + buf[i]) % 256;
				}
				etags1 = etags1 + readNum;
			}
			fis.close();
			// 文件大小 字节总和 对256取余 以下划线分隔
			return "" + etags1 + "_" + etags2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any read error produces the empty string instead of a checksum.
		return "";
	}

}
