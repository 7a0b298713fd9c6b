/*
 * setupViews queries the server for the selected user's records with deleteStatus 1, and the reply
 * (message 350) fills the grid with Measurement rows. Message 40 carries one row's fields and
 * builds a confirmation dialog. restoreRecord queues the restore request, whose reply (message 1)
 * names the restored record. Every request goes through the NetworkPrompt and runs on a new thread
 * when onResult gets state 8. Message 351 reports a failed query.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.ReportGrid;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.util.UserSeedEncoder;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the user's deleted records in the chosen date range. A confirmed record is restored on the
 * server, saved locally, then moved from the grid into the cached history.
 */
public class HealthDataRestoreActivity extends BaseActivity implements Handler.Callback,
		TaskCallback {
	/**
	 * Shared with the grid and with every DataSyncTask2 queued here, so all their messages reach
	 * handleMessage.
	 */
	Handler handler;
	NetworkPrompt netRequester;
	private ReportGrid grid;
	/**
	 * Any positive value makes the back button return RESULT_OK to the caller.
	 */
	private int restoredCount; // 恢复的总记录数

	// 请求服务器恢复指定的已删除记录
	static void restoreRecord(HealthDataRestoreActivity activity, long remoteId) {
		HashMap params = new HashMap();
		// Only one id is sent per request. The success reply names it, and message 1 uses that
		// name to find the row.
		UserSeedEncoder.putEncodedParam(params, "" + remoteId, "recordIds");
		DataSyncTask2 task = new DataSyncTask2("restoreHealthCheckRecords",
				params, activity.handler, 1);
		activity.netRequester.addPendingTask(task);
		// Queued like the first query, so it runs only after onResult sees the network ready. It
		// uses the save prompt rather than the query prompt.
		activity.netRequester.checkNetwork(activity, activity, R.raw.net_conn_prompt_save);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.health_data_restore;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}

	@Override
	protected final void setupViews() {
		grid = (ReportGrid) findViewById(R.id.grdHealthData);
		handler = new Handler(this);
		netRequester = new NetworkPrompt();

		Bundle bundle = CheckDataHolder.getInstance().getExtras();
		Map dataRequest = new HashMap();
		DatabaseHelper dh = new DatabaseHelper(this);
		dataRequest.put("remoteUserId",
				dh.findUserById(bundle.getInt("user_id")).getRemoteUserId());
		dh.close();

		dataRequest.put("beginDate", bundle.getString("begin_date"));
		dataRequest.put("endDate", bundle.getString("end_date"));
		dataRequest.put("deleteStatus", 1); // 查询已删除的记录
		// The grid gets the handler before the query is queued, so its row messages use the same
		// dispatch as the server replies.
		grid.setHandler(handler);
		DataSyncTask2 task = new DataSyncTask2("queryHealthCheckRecords",
				dataRequest, handler, -1);
		netRequester.addPendingTask(task);
		netRequester.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 350) {
			showContent();
			try {
				// The payload is a serialized List of Maps. If a row lacks a numeric field or has
				// an unparseable one, an exception is thrown, caught and printed, and the grid
				// keeps its old rows.
				List resultObj = (List) DataSyncTask2.deserialize(msg.getData().getByteArray(
						"object"));

				List<Measurement> history = new ArrayList<Measurement>();
				for (Map r : (List<Map>) resultObj) { // 已删除的健康数据
					Measurement m = new Measurement();
					m.setId(Integer.parseInt(r.get("localId").toString()));
					// createdAt holds the server record id. Message 1 compares the reply text with
					// it to find the restored row.
					m.setCreatedAt(Long.parseLong(r.get("recordId").toString()));
					m.setOxygen(Integer.parseInt(r.get("oxygen").toString()));
					m.setHeartRate(Integer.parseInt(r.get("heartRate").toString()));
					m.setBodyTemperature(Float.parseFloat(r.get("bodyTemperature").toString()));
					m.setUserId(Integer.parseInt(r.get("localUserId").toString()));
					m.setHealthLevel(Integer.parseInt(r.get("healthLevel").toString()));
					// The server gives checkDate in seconds; it is converted to a Date here.
					m.setCheckDate(DatabaseHelper.secondsToDate(Long.parseLong(r.get("checkDate")
							.toString())));
					// A missing waveform becomes an empty string.
					m.setWaveFormData(r.get("waveFormData") == null ? "" : r.get("waveFormData")
							.toString());
					m.setOxygenRuleId(Integer.parseInt(r.get("oxygenRuleId").toString()));
					m.setHeartRateRuleId(Integer.parseInt(r.get("heartRateRuleId").toString()));
					m.setTemperatureRuleId(Integer.parseInt(r.get("temperatureRuleId").toString()));
					history.add(m);
				}

				grid.setRecords(history);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		} else if (msg.what == 40) {
			// 取出消息中的记录id
			final long remoteId = msg.getData().getLong("remoteId");
			// The text is the fixed prompt, then a new line, the user name and check date. Oxygen,
			// heart rate and temperature follow only when positive, then the result remark. For
			// example, a heart-rate-only row omits oxygen and temperature.
			String dataDesc = getResources().getString(
					R.string.msg_health_data_restore_confirm);
			dataDesc += "\n" + CheckDataHolder.getInstance().getExtras().getString("user_name")
					+ " " + getResources().getString(R.string.lbl_check_date)
					+ msg.getData().getString("checkDate");
			if (msg.getData().getInt("oxygen") > 0)
				dataDesc += " " + getResources().getString(R.string.lbl_oxygen2)
						+ msg.getData().getInt("oxygen");
			if (msg.getData().getInt("heartRate") > 0)
				dataDesc += " " + getResources().getString(R.string.lbl_heart_rate2)
						+ msg.getData().getInt("heartRate");
			if (msg.getData().getFloat("bodyTemperature") > 0)
				dataDesc += " " + getResources().getString(R.string.lbl_test_body_temp)
						+ msg.getData().getFloat("bodyTemperature");
			dataDesc += " " + getResources().getString(R.string.col_result2)
					+ msg.getData().getString("remark");
			// The callback is given the remote id so the chosen record can be restored after
			// confirmation.
			showMessage(dataDesc, 12, new HealthRestoreCallback(this, remoteId));
		} else if (msg.what == 1) {
			showContent();
			Object obj = DataSyncTask2.fromMessage(msg);
			// A success reply reads "success\n" followed by the record id. Any other reply leaves
			// the grid and history unchanged.
			if (obj.toString().startsWith("success")) {
				// 找出此条记录
				List<Measurement> records = grid.getRecords();
				for (int i = 0; i < records.size(); i++) {
					if (obj.toString().equals(
							"success\n" + ((Measurement) records.get(i)).getCreatedAt())) {
						// The row leaves the grid at once, so it cannot be confirmed twice.
						Measurement restoredRecord = records.remove(i);
						grid.setRecords(records);
						// 存回本机(本版本的数据存在本机), 表格里的记录带上本机的编号
						DatabaseHelper dh = new DatabaseHelper(this);
						// The id returned by saveHealthCheck, narrowed to int, replaces the
						// server's localId, so the entry now refers to the new local row.
						restoredRecord.setId((int) dh.saveHealthCheck(restoredRecord));
						dh.close();

						// 插入到历史记录的合适位置
						List<Measurement> history = CheckDataHolder.getInstance().getHistory();
						// With no cached history, it is left out of the history.
						if (history != null) {
							boolean inserted = false;
							// The record goes before the first entry measured later. If no such
							// entry is found, it is appended.
							for (int j = 0; j < history.size(); j++) {
								// This assumes the history is in ascending checkDate order.
								// Because the test is strict, a tie goes after existing entries
								// with the same time. With history times 10, 20, 30 and a restored
								// time of 20, the record lands at index 2, before 30.
								if (history.get(j).getCheckDate().getTime() > restoredRecord
										.getCheckDate().getTime()) {
									history.add(j, restoredRecord);
									inserted = true;
									break;
								}
							}
							if (!inserted)
								history.add(restoredRecord);
						}

						restoredCount++;
						showTipRes(R.string.msg_data_restore_success);
						// Only the first matching row is handled per reply.
						break;
					}
				}
			}
		} else if (msg.what == 351) {
			// 351 comes from a failed query and shows the NetworkPrompt's error prompt.
			netRequester.showErrorPrompt(-1);
		}

		return false;
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	public final void runTask(Runnable workBody) {
		netRequester.runWhenNetworkReady(workBody);
	}

	@Override
	public final void onResult(int newState) {
		// 8: 网络已就绪
		if (newState == 8) {
			showLoading();
			Thread th = new Thread(netRequester.takeNextTask());
			th.start();
		} else {
			showContent();
			// When the network is not ready, the pending request is dropped from view and the user
			// is told it was cancelled.
			ToastUtil.showToastRes(HealthDataRestoreActivity.this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public void btnBack_onClick(View view) {
		// The caller learns of restores only through RESULT_OK; otherwise the default result is
		// left as it is.
		if (restoredCount > 0) { // 还原了数据
			setResult(RESULT_OK);
		}
		super.btnBack_onClick(view);
	}
}
