/*
 * Routes broadcasts to the owning BPSaveService by matching the action against the service's
 * package name plus a suffix. SaveBP saves the sbpReturn and dbpReturn extras (0 when absent),
 * Retry calls startSave with zeros, DoCache calls retryPending, and QuerySaveStatus answers with
 * the sender's hashCode extra.
 */
package cn.com.callador.pocket_health.mobi.bp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SaveReceiver extends BroadcastReceiver {
	
	// 指向主对象
	final BPSaveService service;
	
	
	/**
	 * 仅供内部类初始化用
	 */
	private SaveReceiver(BPSaveService parent) {
		service = parent;
	}
	
	// 供外部类调用的构造方法
	SaveReceiver(BPSaveService parent, byte unused) {
		this(parent);
	}
	
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action=intent.getAction();
		if(action.equals(service.getPackageName()+".SaveBP")){
			float sbp=intent.getFloatExtra("sbpReturn",0);	// 获取收缩压数据
			float dbp=intent.getFloatExtra("dbpReturn",0);	// 获取舒张压数据
			
			// 保存血压数据
			service.startSave(sbp,dbp,false);
		}else if(action.equals(service.getPackageName()+".Retry")){
			service.startSave(0,0,false);
		}else if(action.equals(service.getPackageName()+".DoCache")){
			service.retryPending();
		}else if(action.equals(service.getPackageName()+".QuerySaveStatus")){
			// 获取hashCode
			int hashCode=intent.getIntExtra("hashCode",0);
			
			// 通知当前状态
			service.broadcastQueryResult(hashCode);
		}
	}
	
}
