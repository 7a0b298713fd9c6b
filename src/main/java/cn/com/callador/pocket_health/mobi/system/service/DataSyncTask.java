/*
 * Posts a parameter map to a server address on the calling thread and, if the post throws, hands
 * the same map, address included, to RemoteDataSyncService.submitTask; an optional Handler is told
 * when the attempt ends.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Context;
import android.os.Handler;

import cn.com.callador.pocket_health.mobi.net.ServerApi;

import java.util.Map;

/**
 * 通用的数据同步接口
 */
public final class DataSyncTask extends ServerApi implements Runnable{
	
	private Context context;
	private Map params;
	private Handler handler;
	private int whatCode;
	
	public DataSyncTask(Context context,Map params,String taskUrl){
		this(context,params,taskUrl,null,-1);
	}
	
	public DataSyncTask(Context context,Map params,String taskUrl,Handler handler,int whatCode){
		this.context = context;
		// The address travels inside the map under "_taskUrl", so both run and the failure path
		// read it from there; the caller's map is modified by this put.
		params.put("_taskUrl",taskUrl);
		this.params = params;
		this.handler = handler;
		this.whatCode = whatCode;
	}

	@Override
	public final void run() {
		try {
			String taskUrl = params.get("_taskUrl").toString();
			post(taskUrl, params);
		} catch (Exception ex) {
			ex.printStackTrace();
			RemoteDataSyncService.submitTask(context, params);
		}
		// The Handler message is sent whether the post succeeded or failed; a whatCode of zero or
		// less, such as the -1 from the three-argument constructor, sends nothing.
		if(handler != null && whatCode > 0){
			handler.sendEmptyMessage(whatCode);
		}
	}
}
