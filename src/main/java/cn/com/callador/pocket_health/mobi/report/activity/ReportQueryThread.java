/*
 * Fetches health check records in the background, using the user, date range and selectDataType
 * held in CheckDataHolder. When age is 0 it reads the local database, then either stores CSV text
 * in the shared extras under data and sends message 1, or saves the list as history and sends
 * message 2. Otherwise it queues a DataSyncTask2 for a remote query and sends message 3.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.CsvExporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ReportQueryThread extends Thread {
	final ReportStep1Activity activity;
	private String dataType;

	public ReportQueryThread(final ReportStep1Activity activity,
			String dataType) {
		this.activity = activity;
		this.dataType = dataType;
	}

	@Override
	public final void run() {
		// These are the holder's shared extras, so the CSV put into them below can be read later
		// by whoever uses that holder.
		Bundle bundle = CheckDataHolder.getInstance().getExtras();

		if (CheckDataHolder.getInstance().getAge() == 0) {
			List result = activity.dbHelper.listHealthCheckRecords(bundle
					.getInt("user_id"), activity.beginDateView.getText()
					.toString(), activity.endDateView.getText().toString(),
					bundle.getString("selectDataType"));

			// Only the exact value csvData selects export; any other value stores the list as
			// history.
			if (dataType.equals("csvData")) {
				bundle.putString("data", CsvExporter.toCsv(result));
				activity.handler.sendEmptyMessage(1);
			} else {
				CheckDataHolder.getInstance().setHistory(result);
				activity.handler.sendEmptyMessage(2);
			}
		} else {
			Map params = new HashMap();
			String selectedExtra = activity.userSpinner.getSelectedExtra();
			// The text after the first newline is the remote user id: an extra of "\n42" yields
			// "42". With no newline, indexOf gives -1, so the whole string is used.
			params.put("remoteUserId", selectedExtra.substring(selectedExtra
					.indexOf('\n') + 1));
			params.put("beginDate", activity.beginDateView.getText().toString());
			params.put("endDate", activity.endDateView.getText().toString());
			params.put("selectDataType", bundle.getString("selectDataType"));
			DataSyncTask2 dataSyncTask = new DataSyncTask2(
					"queryHealthCheckRecords", params, activity.handler, -1);
			// The remote query is only queued here, not run; the handler learns of it through
			// message 3.
			activity.taskRunner.addPendingTask(dataSyncTask);

			activity.handler.sendEmptyMessage(3);
		}
	}
}
