/*
 * Sends one CheckStatus record to two endpoints: the saveHealthCheckLog action on the session's
 * subtitle server and, with a serverIp field added, the same action on the ph_debug_url server.
 * Each post that throws is handed to RemoteDataSyncService with its URL under "_taskUrl". Both
 * posts share one params map, so anything added for the first request also goes out with the
 * second.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Context;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

public final class HealthCheckLogUploader extends ServerApi implements Runnable {
	private Context context;
	private CheckStatus checkRecord;

	public HealthCheckLogUploader(Context context, CheckStatus checkRecord) {
		this.checkRecord = checkRecord;
		this.context = context;
	}

	public final void run() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Overwrites the record's end time with the guest user's remote id, or 0 when there is no
		// guest user; that value is then sent as ownerUserId.
		checkRecord.setEndTime(CheckDataHolder.getInstance().getGuestUser() == null ? 0L : CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
		
		// Each getter's value goes out under the key beside it, and this pairing is defined only
		// here.
		params.put("remoteUserId", checkRecord.getStartTime());
		params.put("ownerUserId", checkRecord.getEndTime());
		params.put("catalogCode", checkRecord.getLabel());
		params.put("seconds", checkRecord.getMode());
		params.put("oxyegnCount", checkRecord.getDone());
		params.put("heartrateCount", checkRecord.getSkipped());
		params.put("bodyTempCount", checkRecord.getProgress());
		params.put("bpCount", checkRecord.getPaused());
		params.put("ecgCount", checkRecord.getFailed());
		params.put("otherCount", checkRecord.getRetries());
		params.put("oxyegnErrCount", checkRecord.getSynced());
		params.put("heartrateErrCount", checkRecord.getUploaded());
		params.put("bodyTempErrCount", checkRecord.getTotal());
		params.put("bpErrCount", checkRecord.getVerified());
		params.put("ecgErrCount", checkRecord.getCancelled());
		params.put("oxyegnWarnCount", checkRecord.getReviewed());
		params.put("heartrateWarnCount", checkRecord.getPrinted());
		params.put("bodyTempWarnCount", checkRecord.getPriority());
		params.put("bpWarnCount", checkRecord.getExported());
		params.put("ecgWarnCount", checkRecord.getArchived());
		params.put("deviceSid", CheckDataHolder.getInstance().getSettings().getDeviceSid());
		
		String url = CheckDataHolder.getInstance().getSubtitle() + "/apkInstallLog.action?method=saveHealthCheckLog";
		try { post(url, params); }
		catch(Exception e) {
			e.printStackTrace();
			// After a first failure this key stays in the map and is sent with the second post
			// too, until a second failure overwrites it.
			params.put("_taskUrl", url);
			RemoteDataSyncService.submitTask(context, params);
		}
		
		// host part of the web url, after "http://"
		String mainWebUrl = context.getString(R.string.web_url);
		int k = mainWebUrl.indexOf('/', 7);
		String serverIp = mainWebUrl.substring(7, k);
		params.put("serverIp", serverIp);
		url = context.getResources().getString(R.string.ph_debug_url) + "/mobiDataSync.action?method=saveHealthCheckLog";
		try { post(url, params); }
		catch(Exception e) {
			e.printStackTrace();
			params.put("_taskUrl", url);
			RemoteDataSyncService.submitTask(context, params);
		}
	}
}
