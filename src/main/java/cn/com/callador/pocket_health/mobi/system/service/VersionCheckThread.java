/*
 * Downloads a properties file from the spo2_btn_ota_url server and looks for an entry whose apply
 * list contains btnType. The first such entry decides the result: message 31 with version, url,
 * remark, sizes and password when its version is above currentVersion, otherwise 32. Message 32
 * also follows when no entry matches, and 33 follows any error or an empty spo2.btn.list.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public final class VersionCheckThread extends Thread {
	private Context context;
    private int btnType;
    private int currentVersion;
    private Handler handler;

	public VersionCheckThread(Context context, int btnType, int currentVersion, Handler handler) {
		this.context = context;
		this.btnType = btnType;
		this.currentVersion = currentVersion;
		this.handler = handler;
	}

	public final void run() {
		try {
			// The random suffix makes each request URL different.
			String updateConfigUrl = context.getResources().getString(R.string.spo2_btn_ota_url) + "/update?" + Math.random();
			InputStream input = new URL(updateConfigUrl).openConnection().getInputStream();
			Properties prop = new Properties();
			try {
				prop.load(input);
			} finally {
				input.close();
			}
			String list = prop.getProperty("spo2.btn.list");
			if (list != null && list.length() != 0) {
				String[] arr = list.split(",");
				for (int i = 0; i < arr.length; ++i) {
					if (arr[i].length() == 0) continue;
	            	// Commas on both sides make the match exact: apply "1,13" becomes ",1,13,", so
	            	// btnType 3 finds no ",3," while btnType 13 does.
	            	String browsers = "," + prop.getProperty("spo2.btn." + arr[i] + ".apply") + ",";
	            	if (browsers.indexOf("," + btnType + ",") != -1) {
	            		int newVersion = Integer.parseInt(prop.getProperty("spo2.btn." + arr[i] + ".version"));
	            		if (newVersion > currentVersion) {
	    					Message message = Message.obtain();
	    					Bundle data = new Bundle();
	    					data.putInt("version", newVersion);
	    					data.putString("url", prop.getProperty("spo2.btn." + arr[i] + ".url"));
	    					data.putString("remark", prop.getProperty("spo2.btn." + arr[i] + ".remark"));
	    					// A missing or non-numeric file_size or valid_num throws, which ends
	    					// in message 33 instead of 31.
	    					data.putInt("file_size", Integer.parseInt(prop.getProperty("spo2.btn." + arr[i] + ".file_size")));
	    					data.putInt("valid_num", Integer.parseInt(prop.getProperty("spo2.btn." + arr[i] + ".valid_num")));
	    					
	    					browsers = prop.getProperty("spo2.btn." + arr[i] + ".password");
	    					// A missing password is sent as an empty string.
	    					if (browsers == null) browsers = "";
	    					data.putString("password", browsers);
	    					message.setData(data);
	    					message.what = 31;
	    					handler.sendMessage(message);
	    					return;
	            		} else {
	            			handler.sendEmptyMessage(32);
	    					return;
	            		}
	            	}
				}
			} else {
				throw new Exception("not update avaiable");
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(33);
			return;
		}
		handler.sendEmptyMessage(32);
	}
}
