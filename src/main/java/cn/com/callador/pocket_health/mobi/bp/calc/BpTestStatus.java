/*
 * Tracks the outcomes of one user's measurements as a string of '0' (ok) and '1' (error) in the
 * "bpTestLog" preferences, keyed by the remote user id from CheckDataHolder. Callers set
 * errorFlag, and showFingerError then appends that outcome, counts the current run of errors,
 * plays an error sound and shows a matching message that leads home when dismissed.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public final class BpTestStatus {
	/**
	 * A cached copy of the stored string, read once with "0" as the default and rewritten after
	 * each append.
	 */
	protected String statusBits;
	protected boolean errorFlag;

	public final int updateStatusList(Context context) {
		SharedPreferences sp = context.getSharedPreferences("bpTestLog", 0);
		String user_id = "statusList_" + CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId();
		if(this.statusBits == null)
			this.statusBits = sp.getString(user_id, "0");
		String statusList;
		if(!errorFlag)
			statusList = statusBits+"0";
		else
			statusList = statusBits+"1";
		//limit size
		if(statusList.length() > 10){
			statusList = statusList.substring(statusList.length() - 10);
		}
		
		Editor editor = sp.edit();
		editor.putString(user_id, statusList);
		editor.commit();
		this.statusBits = statusList;
		// Counts trailing '1's, which is the run of consecutive errors. "0011" gives 2. A window
		// with no '0' gives its full length.
		for(int i = 0; i < statusList.length(); i++)
			if(statusList.charAt(statusList.length() - i - 1) == '0')
				return i;
		return statusList.length();
	}
	
	/**
	 * The run length picks the message: 1 and 2 have their own messages, and 3 or more share the
	 * third. The run is also returned to the caller.
	 */
	public final int showFingerError(BaseActivity activity) {
		int fingerTimes = updateStatusList(activity);
		int string_id = 0;
		if(fingerTimes == 1)
			string_id = R.string.bp_finger_error_1;
		else if(fingerTimes == 2)
			string_id = R.string.bp_finger_error_2;
		else if(fingerTimes >= 3)
			string_id = R.string.bp_finger_error_3;
		
		//播放提示音
		Intent intent = new Intent(activity.getPackageName() + ".AddMusicQueue");
		// The sound is requested by a broadcast whose action is the package name plus
		// ".AddMusicQueue", carrying the raw resource id.
		intent.putExtra("resId", R.raw.error);
		activity.sendBroadcast(intent);
		
		activity.showMessageRes(string_id, Toast.LENGTH_LONG, new BpTestCallback(this, activity));
		return fingerTimes;
	}
	

	public final void setErrorFlag(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}

	public final boolean getErrorFlag() {
		return errorFlag;
	}
	

}
