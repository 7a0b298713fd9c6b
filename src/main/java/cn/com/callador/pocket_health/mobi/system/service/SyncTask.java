/*
 * Replays requests saved as serialized SyncPayload files in the app's "tasks" directory. Each one
 * is posted to the server, and its file is deleted once sent. Unreadable files are deleted and
 * skipped. Payloads whose name does not contain the filter substring stay on disk, unless the
 * filter is "*". The run holds the service's lock from start to end. It finishes with a
 * DATA_SYNC_SUBMIT_RESP broadcast that carries the uuid and either "success" with a count or
 * "failed".
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import cn.com.callador.pocket_health.mobi.net.ServerApi;

public final class SyncTask extends ServerApi implements Runnable {
	final RemoteDataSyncService service;
	private String uuid;
	private String filter;

	public SyncTask(RemoteDataSyncService service, String uuid, String filter) {
		this.service = service;
		this.uuid = uuid;
		this.filter = filter;
	}

	/**
	 * The count sent is what the caller passes; run passes the number of files listed, skipped and
	 * unreadable ones included.
	 */
	private void broadcastResult(int taskCount) {
		Intent intent = new Intent(String.valueOf(service.getPackageName()) + ".DATA_SYNC_SUBMIT_RESP");
		intent.putExtra("result", "success");
		intent.putExtra("uuid", this.uuid);
		intent.putExtra("taskCount", taskCount);
		this.service.sendBroadcast(intent);
	}

	public final void run() {
		synchronized (this.service.lock) {
			String taskPath = String.valueOf(this.service.getApplicationContext().getFilesDir().getAbsolutePath()) + "/tasks";
			File taskDir = new File(taskPath);
			boolean hasError = false;
			if (!taskDir.exists() || !taskDir.isDirectory()) {
				// A missing tasks directory counts as success with zero tasks.
				broadcastResult(0);
			} else {
				File[] taskFiles = taskDir.listFiles();
				for (int i = 0; i < taskFiles.length; ++i) {
					try {
						Log.i("TASK", "run task " + i + " of " + taskFiles.length + "=========================");
						SyncPayload item = null;
						FileInputStream in = null;
						try {
							in = new FileInputStream(taskFiles[i]);
							ObjectInputStream inStream = new ObjectInputStream(in);
							item = (SyncPayload) inStream.readObject();
							in.close();
							inStream.close();
						} catch (Exception e) {
							e.printStackTrace();
							if (in != null) {
								try {
									in.close();
								} catch (Exception closeError) {
									closeError.printStackTrace();
								}
							}
							taskFiles[i].delete();
						}
						// Skip tasks that don't match the filter unless every task was requested
						if (item == null || ((item.getName() == null || item.getName().indexOf(this.filter) == -1) && !this.filter.equals("*"))) continue;
						this.post(item.getName(), item.getParams());
						taskFiles[i].delete();
					} catch (Exception e) {
						e.printStackTrace();
						// A failed post leaves its file on disk for a later run, marks the whole
						// run failed and moves on to the next file.
						hasError = true;
					}
				}
				if (hasError) {
					Intent intent = new Intent(String.valueOf(this.service.getPackageName()) + ".DATA_SYNC_SUBMIT_RESP");
					intent.putExtra("result", "failed");
					intent.putExtra("uuid", this.uuid);
					this.service.sendBroadcast(intent);
				} else {
					broadcastResult(taskFiles.length);
				}
			}
		}
	}
}
