/*
 * Shared base for blood-pressure report screens that routes handler messages and network-task
 * callbacks. Tasks are queued on the NetworkPrompt and checkNetwork is called. onResult with id 8
 * shows the loading view and runs the next queued task on a new thread, while any other id
 * restores the content and shows a cancel toast. Messages 101, 102, 105 and 110 restore the
 * content and go to SportsPlanLoader; 103 and 112 restore it and show a network error.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanLoader;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class BaseBPReportActivity extends BPReportBaseTab implements Handler.Callback, TaskCallback {
	protected Handler uiHandler;
	protected NetworkPrompt taskManager;

	@Override
	protected final void onReportReady() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 101:
			case 102:
			case 105:
			case 110:
				showContent();
				SportsPlanLoader.handleMessage(msg, this, uiHandler);
				break;
			case 103:
			case 112:
				showContent();
				ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
				break;
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}

	protected abstract void removeRecord(Record rec);

	@Override
	public void onResult(int taskId) {
		if (taskId == 8) {
			showLoading();
			new Thread(taskManager.takeNextTask()).start();
		} else {
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public void runTask(Runnable run) {
		taskManager.runWhenNetworkReady(run);
	}

	public void btnBPCloudsReport_onClick(final View vw) {
		final Bundle params = new Bundle();
		params.putInt("items", 64);
		navigate(CloudsReportSymptomActivity.class, params, false);
	}

	/**
	 * Queues a sports-plan load that reports back through uiHandler, behind the same network
	 * prompt.
	 */
	public void btnSportsPlan_onClick(final View vw) {
		taskManager.addPendingTask(new SportsPlanLoader(this, 3, uiHandler));
		taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}
}
