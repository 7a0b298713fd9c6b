/*
 * Saves one body-parameter record on a worker thread and reports the outcome to the given Handler.
 * run chooses the destination from CheckDataHolder's getAge value, sending the report user's id
 * with a local DatabaseHelper write and the remote user id with a SportsService upload. Success
 * sends message code 11 with the morning heart rate; any exception sends 12.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;

public final class BodyParamsSaveTask implements Runnable {
	private Context context;
	private Handler handler;
	private UserSyncInfo bodyParams;

	public BodyParamsSaveTask(Context context, UserSyncInfo bodyParam,
			Handler handler) {
		this.context = context;
		this.bodyParams = bodyParam;
		this.handler = handler;
	}

	@Override
	public final void run() {
		// Declared outside the try so that the finally block can close it even when a later step
		// throws.
		DatabaseHelper databaseHelper = null;
		try {
			// Save to the local database or to the server, depending on the mode
			boolean flag = CheckDataHolder.getInstance().getAge() == 0;
			databaseHelper = new DatabaseHelper(
					context);
			SportsService sportsService = new SportsService();

			if (flag) {
				// A null anywhere in the report chain throws here and lands in the catch, which
				// sends 12.
				bodyParams.setUserId(CheckDataHolder.getInstance()
						.getReport().getUser().getId());
				databaseHelper.saveUserHeightWeight(bodyParams);
			} else {
				bodyParams.setUserId(CheckDataHolder.getInstance()
						.getReport().getUser().getRemoteUserId());
				sportsService.saveUserBodyParams(bodyParams);
			}

			// Sent only after the save returned without throwing, so the receiver can read the
			// heart rate from the bundle.
			Message message = Message.obtain();
			message.what = 11;
			Bundle bundle = new Bundle();
			bundle.putInt("heartRate", bodyParams.getMorningHeartRate());
			message.setData(bundle);
			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(12);
		} finally {
			if (databaseHelper != null) {
				databaseHelper.close();
			}
		}
	}
}
