/*
 * Looks up the current user's calibration record for one measurement type on a worker thread and
 * signals a Handler with empty messages; getRecord returns whatever run last stored. Online, the
 * first local entry from DatabaseHelper is published at once; then, unless the holder's age is 0,
 * the first entry from BPSyncClient.queryCalibrations is compared by getSbpParam. If it differs,
 * or there is no local entry, it is saved locally and published. Offline mode skips every lookup,
 * clears the record and sends message 23.
 */
package cn.com.callador.pocket_health.mobi.bp.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.List;

import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

/**
 * @ClassName RecordLoader
 * @Description 读取本地数据库，或与服务器交互，读取血压定标记录
 */
public final class RecordLoader implements Runnable {
	// 上下文
	private Context context;
	// 标记是否为离线模式
	private boolean offline;
	// 当前的血压记录
	private Measurement record;
	// 当前血压测量类型
	private int type;
	// 传递数据用的Handler
	private Handler handler;
	
	public RecordLoader(Context context,Handler handler,boolean offline,int type) {
		this.context=context;
		this.handler=handler;
		this.offline=offline;
		this.type = type;
	}
	
	public final Measurement getRecord() {
		return this.record;
	}

	@Override
	public final void run() {
		if(!offline) {
			// 班班通模式下不连网
			boolean classMode=CheckDataHolder.getInstance().getAge()==0;
			// 本地定标记录
			List<Measurement> mCalibrationList = null;
			// 服务器定标记录
			List<Measurement> rCalibrationList = null;
			// 本地定标最后记录
			Measurement mCalRecord=null;
			// 服务器定标最后记录
			Measurement rCalRecord=null;
			
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// sqlite帮助类
			DatabaseHelper dbHelper=new DatabaseHelper(context);
			// The type is passed as its decimal string, e.g. 1 becomes "1"; below, only element 0
			// of each list is ever used.
			mCalibrationList=dbHelper.listBpInits(CheckDataHolder.getInstance().getReport().getUser().getId(), type+"");
			// Message 29 is only a notice: run does not return here, so the server query and a
			// final message 23 still follow.
			if (/*没有网络*/!mWifi.isConnected()&&(mNetworkInfo==null||!mNetworkInfo.isConnected())&&
					/*本地没有数据*/ (mCalibrationList==null||mCalibrationList.size()==0) ){
				// 没有网络连接且本地数据为空
				handler.sendEmptyMessage(29);
			}
			// 检查本地是否有定标记录
			if(mCalibrationList==null||mCalibrationList.size()==0){
				mCalRecord=null;
			}else{
				mCalRecord=mCalibrationList.get(0);	// 获得记录
			}
			this.record=mCalRecord;
			if(mCalRecord!=null) {
				// 通知UI更新定标数据
				handler.sendEmptyMessage(23);
			}
			
			// 班班通模式下不连网
			if(!classMode) {
				// 创建链接
				BPSyncClient conn=new BPSyncClient();
				
				// Any exception is printed and swallowed, leaving rCalibrationList null so the
				// comparison below keeps the local result.
				try {
					// 获取服务器上的定标记录
					rCalibrationList = conn.queryCalibrations(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId(),type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// 班班通投图情况下也没有服务器定标数据
				rCalibrationList=null;
			}
			
			// 检查本地是否有定标记录
			if(mCalibrationList==null||mCalibrationList.size()==0){
				mCalRecord=null;
			}else{
				mCalRecord=mCalibrationList.get(0);	// 获得记录
			}
			// 检查服务器是否有定标记录
			if(rCalibrationList==null||rCalibrationList.size()==0){
				rCalRecord=null;
			}else{
				rCalRecord=rCalibrationList.get(0);	// 获得记录
			}
			
			// The server record is stored with id 0 and the local user id. Records are compared
			// only by getSbpParam, so two records equal in that field count as the same and
			// nothing is saved.
			if(rCalRecord!=null) {
				// 本地定标记录为空或两边记录不一致
				if(mCalRecord==null||(mCalRecord.getSbpParam()!=rCalRecord.getSbpParam())) {
					// 将数据库中的数据进行更新。
					rCalRecord.setId(0);
					rCalRecord.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
					dbHelper.saveBpInit(rCalRecord);  
					// 写入该记录
					this.record=rCalRecord;
					
					// 通知UI更新定标数据
					handler.sendEmptyMessage(23);
				}
			}

			dbHelper.close();
			// 没有定标记录时同样通知UI
			if(this.record==null) {
				// 通知UI更新定标数据
				handler.sendEmptyMessage(23);
			}
		}else {
			this.record=null;
			
			// 通知UI更新定标数据
			handler.sendEmptyMessage(23);
		}
		
	}
	

}
