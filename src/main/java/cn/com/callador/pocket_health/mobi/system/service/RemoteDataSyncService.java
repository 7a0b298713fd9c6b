/*
 * Queues data to sync as serialized files under filesDir/tasks. submitTask names a task after the
 * data's class plus a millisecond timestamp. saveTask converts a DataSyncTask2, a SyncDataSource,
 * or an AbstractMap carrying "_taskUrl" into a SyncPayload, writes it with Java serialization and
 * broadcasts DATA_SYNC_TASK. The service registers SyncReceiver for DATA_SYNC_TASK,
 * DATA_SYNC_SUBMIT and connectivity changes. deleteTask removes a task file by name.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;

/**
 * 数据同步任务监听服务
 *
 */
public class RemoteDataSyncService extends Service {
	private SyncReceiver syncReceiver; // 监听广播

	Object lock = new Object(); // 锁对象

	/**
	 * 删除数据持久化同步任务文件
	 */
	public static void deleteTask(Context context, String taskName) {
		String path = context.getFilesDir().getAbsolutePath() + "/tasks/"
				+ taskName;
		try {
			File file = new File(path);
			// The boolean result of delete is ignored, so a missing file goes unreported.
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交数据持久化同步任务
	 */
	public static boolean submitTask(Context ctx, Object data) {
		// Two submits of the same class within one millisecond get the same name, and the second
		// file overwrites the first.
		String taskName = data.getClass().getName() + "_"
				+ System.currentTimeMillis(); // 任务名为对象类型名+时间戳
		return saveTask(ctx, data, taskName);
	}

	/**
	 * 写入数据持久化同步任务文件
	 */
	public static boolean saveTask(Context ctx, Object data, String taskName) {
		try {
			String path = ctx.getFilesDir() + "/tasks";
			new File(path).mkdirs();

			SyncPayload payload = null;

			if (data instanceof DataSyncTask2) {
				DataSyncTask2 data2 = (DataSyncTask2) data;
				payload = new SyncPayload();
				// The target is the CheckDataHolder subtitle, the task name and the method. For
				// example, a subtitle of "base", task "user" and method "save" give
				// "base/user.action?method=save".
				payload.setName(CheckDataHolder.getInstance().getSubtitle()
						+ "/" + data2.getTaskName() + ".action?method="
						+ data2.getMethod());
				payload.setParams(data2.getParams());
			} else if (data instanceof SyncDataSource) {
				SyncDataSource data4 = (SyncDataSource) data;
				payload = new SyncPayload();
				payload.setName(data4.getUuid());
				payload.setParams(data4.getValues());
			} else if (data instanceof AbstractMap) {
				AbstractMap data3 = (AbstractMap) data;
				payload = null;
				try {
					// remove changes the caller's map, so "_taskUrl" is not sent as a parameter. A
					// map without that key produces no file.
					String taskUrl = (String) data3.remove("_taskUrl");
					if (taskUrl != null) {
						payload = new SyncPayload();
						payload.setName(taskUrl);
						payload.setParams(data3);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Data of any other type also returns true without writing anything.
			if (payload == null)
				return true; // 无需要上传的数据

			FileOutputStream fos = new FileOutputStream(path + "/"
					+ taskName);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// The payload and its params must be serializable. A write error is caught below and
			// returns false.
			oos.writeObject(payload);
			oos.close();

			// 发送广播触发同步操作
			Intent i = new Intent(ctx.getPackageName() + ".DATA_SYNC_TASK");
			// The broadcast is sent only after the file is closed, so the receiver can read the
			// complete task.
			ctx.sendBroadcast(i);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		syncReceiver = new SyncReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(getPackageName() + ".DATA_SYNC_TASK");
		filter.addAction(getPackageName() + ".DATA_SYNC_SUBMIT");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(syncReceiver, filter);
	}

	@Override
	public void onDestroy() {
		if (syncReceiver != null) {
			unregisterReceiver(syncReceiver);
		}
		super.onDestroy();
	}
}
