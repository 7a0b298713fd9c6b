package cn.com.callador.pocket_health.mobi.report.activity;

import java.text.SimpleDateFormat;
import java.util.List;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

/**
 * 加载报表数据的执行类
 */
public final class BPReportDataLoader implements Runnable {

	final BPReportBaseActivity activity;

	protected BPReportDataLoader(BPReportBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Loads records for the user and date range held in CheckDataHolder. Age 0 reads the local
	 * database; any other value, and the deleted records (report type 1, which only the server
	 * keeps), query the server. Sends message 1 after storing the records, or 2 on any exception
	 * or a null result.
	 */
	@Override
	public final void run() {
		DatabaseHelper helper = new DatabaseHelper(activity.getApplicationContext());
		List<Record> records = null;
		try {
			int userId = CheckDataHolder.getInstance().getExtras().getInt("user_id");
			String beginDate = activity.formatLabel(CheckDataHolder.getInstance().getExtras().getString("begin_date"));
			String endDate = activity.formatValue(CheckDataHolder.getInstance().getExtras().getString("end_date"));
			boolean localMode = CheckDataHolder.getInstance().getAge() == 0 && activity.getReportType() == 0;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (localMode) {
				// Pads the dates to whole days, from midnight on the begin date to 23:59:59 on the
				// end date, so records from the end date are included.
				beginDate += " 00:00:00";
				endDate += " 23:59:59";
				records = helper.listBpRecords(userId, format.parse(beginDate), format.parse(endDate));
			} else {
				UserInfo user = helper.findUserById(userId);
				beginDate += " 00:00:00";
				endDate += " 23:59:59";
				BPSyncClient worker = new BPSyncClient();
				records = worker.queryBPRecords(user.getRemoteUserId(), beginDate, endDate, activity.getReportType());
			}
		} catch (Exception e) {
			helper.close();
			activity.handler.sendEmptyMessage(2);
			e.printStackTrace();
			return;
		}
		helper.close();
		if (records != null) {
			// The records are stored before message 1 is sent, so the handler can already read
			// them.
			activity.setRecords(records);
			activity.handler.sendEmptyMessage(1);
		} else {
			activity.handler.sendEmptyMessage(2);
		}
	}

}
