/*
 * A Runnable that posts a parameter map to a server action and hands the reply to a Handler as a
 * Java-serialized byte array, which fromMessage turns back into an object. On failure it either
 * resubmits itself to RemoteDataSyncService, which happens only when it was built with a Context,
 * or sends message 351 carrying the URL. The static serialize and deserialize helpers are the
 * matching pair used on both sides of the Bundle.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.net.ServerApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class DataSyncTask2 extends ServerApi implements Runnable {
	private String method;
	private Map params;
	private Handler handler;
	private int messageWhat;
	private boolean retryOnFailure;
	private Context context;
	private String taskName;
	private int threadCode = 0;
	
	/**
	 * Returns null when the message has no "object" bytes or they cannot be deserialized, since
	 * the exception is printed and swallowed.
	 */
	public static Object fromMessage(Message message) {
		Object obj = null;
		try {
			byte[] data = message.getData().getByteArray("object");
			obj = deserialize(data);
		} catch (Exception e) { e.printStackTrace(); }
		return obj;
	}
	
	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		ObjectInputStream oss = new ObjectInputStream(input);
		Object obj = oss.readObject();
		oss.close();
		input.close();
		return obj;
	}
	
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(output);
		oos.writeObject(obj);
		oos.close();
		byte[] data = output.toByteArray();
		output.close();
		return data;
	}
	
	public final String getTaskName() { return taskName; }
	
	public final void setThreadCode(int code) { this.threadCode = code; }

	/**
	 * Only this constructor sets retryOnFailure and context, so only tasks built here are requeued
	 * after a failure; its messageWhat of -1 becomes 350.
	 */
	public DataSyncTask2(Context context, String method, Map params, Handler handler) {
		this("mobiDataSync", method, params, handler, -1);
		this.retryOnFailure = true;
		this.context = context;
	}
	
	public DataSyncTask2(String taskName, String method, Map params, Handler handler, int messageWhat) {
		this.taskName = taskName;
		this.method = method;
		// A null map is replaced by an empty one so post always receives a map.
		if (params == null) params = new HashMap();
		this.params = params;
		this.handler = handler;
		// Zero or negative values fall back to 350; for example -1 gives 350, while 7 stays 7.
		this.messageWhat = (messageWhat > 0 ? messageWhat : 350);
	}
	
	public DataSyncTask2(String method, Map params, Handler handler, int messageWhat) {
		this("mobiDataSync", method, params, handler, messageWhat);
	}

	public final String getMethod() { return method; }
	
	public final Map getParams() { return params; }
	
	public final void run() {
		// For example, taskName "mobiDataSync" and method "save" give
		// <subtitle>/mobiDataSync.action?method=save.
		String url = appConfig.getSubtitle() + "/" + taskName + ".action?method=" + method;
		try {
			Object result = post(url, params);
			// A null reply is treated like a network error, so it takes the same requeue or 351
			// path.
			if (result == null) { throw new Exception("Mobi data sync error"); }
			if (handler != null) {
				Message message = Message.obtain();
				message.what = messageWhat;
				Bundle data = new Bundle();
				data.putByteArray("object", serialize(result));
				// A code of zero or less, including the default 0, adds no _threadCode entry.
				if (threadCode > 0) data.putInt("_threadCode", threadCode);
				message.setData(data);
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (retryOnFailure) {
				RemoteDataSyncService.submitTask(context, this);
			} else if (handler != null) {
				Message message = Message.obtain();
				message.what = 351;
				Bundle data = new Bundle();
				data.putString("url", url);
				message.setData(data);
				handler.sendMessage(message);
			}
		}
	}
}
