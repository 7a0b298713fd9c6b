/*
 * Shows the ECG report for the EcgRecord held in CheckDataHolder's current report. setupViews
 * first fills the remark list with -1 placeholder counts, then gets health tips. When age is 0
 * they come from the local HealthTipDatabase. Otherwise a network-checked DataSyncTask2 fetches
 * them and its reply arrives as message 61. Either path posts message 62 to bind the tip switcher
 * and calls showResult, which fills in the real counts, draws the wave, colours the clouds button
 * and queues warning audio. Network tasks wait on networkPrompt and start on a new thread from
 * onResult once checkNetwork answers 8.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextSwitcher;

import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.bp.activity.BPReportBaseTab;
import cn.com.callador.pocket_health.mobi.bp.widget.PointProbeView;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportBodyPartActivity;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanLoader;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECGReportActivity extends BPReportBaseTab implements
		Handler.Callback, TaskCallback {
	
	/**
	 * 云端报告按钮事件
	 */
	public void btnECGCloudsReport_onClick(View v) {
		Bundle param = new Bundle();
		param.putInt("items", 128);
		navigate(CloudsReportSymptomActivity.class, param, false);
	}

	/**
	 * 显示全部症状按钮事件
	 */
	public void btnShowAllSymptom_onClick(View v) {
		Bundle param = new Bundle();
		navigate(CloudsReportBodyPartActivity.class, param, false);
	}

	public void btnSportsPlan_onClick(View v) {
		// The loader is only queued here. It runs once checkNetwork answers through
		// onResult.
		networkPrompt.addPendingTask(new SportsPlanLoader(this,
				1, handler));
		networkPrompt.checkNetwork(this, this,
				R.raw.net_conn_prompt_query);
		
	}

	/**
	 * Created in setupViews with the "ecg" key. Filled either by loadReport from the local
	 * database or by message 61 from the network reply.
	 */
	private cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher tipSwitcher;
	
	/**
	 * Holds the pending tasks that setupViews and btnSportsPlan_onClick queue; onResult takes the
	 * next one off it.
	 */
	protected NetworkPrompt networkPrompt;

	/**
	 * Taken from CheckDataHolder's report in setupViews. showResult reads its five counts and wave
	 * data. If it is null, setup stops before any view is filled.
	 */
	EcgRecord ecgResult;

	@Override
	protected final int getLayoutId() {
		return R.layout.ecg_report;
	}

	@Override
	protected final void onReportReady() {
	}

	@Override
	protected final void fillReturnBundle(Bundle bundle) {
	}

	@Override
	protected final void playReportAudio() {
		// 语音警告在 showResult 中播放
	}

	/**
	 * Created in setupViews with this activity as its callback, so each task's messages reach
	 * handleMessage. It stays null when setupViews returns early.
	 */
	protected Handler handler;

	@Override
	protected final void setupViews() {
		// An early return here leaves handler, networkPrompt and tipSwitcher unset.
		if (CheckDataHolder.getInstance().getReport() == null) {
			return;
		}
		ecgResult = CheckDataHolder.getInstance().getReport().getEcgRecord();
		if (ecgResult == null) {
			return;
		}

		handler = new Handler(this);
		networkPrompt = new NetworkPrompt();

		// Every count is -1 at this point; showResult later refills the same list with the
		// record's real counts.
		new EcgRemarkBuilder().fillRemarkList((ListView) findViewById(R.id.lstEcgReport),
				new int[][] { { R.string.lbl_ecg_leak_count, -1 },
						{ R.string.lbl_ecg_stop_count, -1 },
						{ R.string.lbl_ecg_irregular_count, -1 },
						{ R.string.lbl_ecg_fast_count, -1 },
						{ R.string.lbl_ecg_slow_count, -1 } });
		
		// 准备健康列表
		tipSwitcher = new TipSwitcher(this);
		tipSwitcher.setVisibleKeys("ecg");
		// Age 0 takes the local tip path straight away. Otherwise tips for "ecg,heartRate" are
		// requested remotely with reply code 61, and the progress view stays visible until that
		// reply is handled.
		if (CheckDataHolder.getInstance().getAge() == 0) {
			loadReport();
		} else {
			Map params = new HashMap();
			params.put("items", "ecg,heartRate");
			networkPrompt.addPendingTask(new DataSyncTask2(
					"queryHealthTips", params, handler, 61));
			networkPrompt.checkNetwork(this, this,
					R.raw.net_conn_prompt_query);

			findViewById(R.id.vw_prog_heart_rate_tips).setVisibility(
					View.VISIBLE);
		}

		// 构造Tab页
		initTabs();
		
		// The tab page is shown only when the report also holds a BP record.
		if (CheckDataHolder.getInstance().getReport().getBpRecord() != null)
			((CommonTabPage) findViewById(R.id.vw_tab_page))
				.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads heartRate and ecg tips from the local database and closes it, then hides the progress
	 * view. Binding is posted as message 62 so it runs on a later handler turn, and showResult
	 * then draws the record.
	 */
	private void loadReport() {
		HealthTipDatabase tipDb = new HealthTipDatabase();
		tipSwitcher.setTips(tipDb.queryTipsByItems(new String[] {
				"heartRate", "ecg" }));
		tipDb.close();

		findViewById(R.id.vw_prog_heart_rate_tips).setVisibility(View.GONE);
		
		handler.sendEmptyMessage(62);
		
		showResult();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A List result counts as success. Any other result is reposted as an empty 351, whose
		// null url falls back to loadReport.
		if (msg.what == 61) {
			showContent();

			Object obj = DataSyncTask2.fromMessage(msg);
			if (obj instanceof List) {
				List tips = (List) obj;
				tipSwitcher.parseTips(tips);
				findViewById(R.id.vw_prog_heart_rate_tips).setVisibility(
						View.GONE);

				handler.sendEmptyMessage(62);
				
				showResult();
			} else {
				handler.sendEmptyMessage(351);
			}
			
		} else if (msg.what == 351) {
			// A url naming queryHealthTips, or no url at all (the empty 351 posted from 61), falls
			// back to local tips. Any other url shows the network error.
			String url = msg.getData().getString("url");
			if (url == null || url.indexOf("queryHealthTips") != -1) {
				loadReport();
				showContent();
			} else {
				networkPrompt.showErrorPrompt(-1);
				showContent();
			}

		} else if (msg.what == 62) {
			// Binding happens only here, after tips were set by loadReport or parseTips.
			tipSwitcher.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherHeartrate));

		} else if (msg.what == 63) {
			// Follows a successful delete: the success message is shown and OpenTestListener
			// handles what comes next.
			showContent();
			showMessageRes(R.string.msg_ecg_delete_success, 1,
					new OpenTestListener(this));
			
		} else if (msg.what == 101 || msg.what == 102
				|| msg.what == 105 || msg.what == 110) {
			// These codes belong to the sports plan load and are handed back to SportsPlanLoader
			// along with the handler.
			showContent();
			SportsPlanLoader.handleMessage(msg, this, handler);

		} else if (msg.what == 103 || msg.what == 112) {
			showContent();
			ToastUtil.showToastRes(this,
					R.string.clouds_sync_net_error);

		} else if (msg.what == 103 || msg.what == 64) {
			showContent();
			ToastUtil.showToastRes(this,
					R.string.clouds_sync_net_error);

		}
		// Returning false lets the Handler's own handleMessage run as well, and a plain Handler
		// does nothing there.
		return false;
	}

	@Override
	public final void runTask(Runnable runnable) {
		// The task waits on networkPrompt until the network is ready.
		networkPrompt.runWhenNetworkReady(runnable);
	}

	@Override
	public final void onResult(int hasCanceled) {
		// Code 8 starts the next queued task on a new thread. A SyncTask gets the sync loading
		// text and any other task the report text. Any other code simply returns to the content.
		if (hasCanceled == 8) {
			Runnable net = networkPrompt.takeNextTask();
			if (net instanceof SyncTask) {
				setLoadingText(R.string.clouds_data_sync_updating);
				showLoading();
			} else {
				showLoading();
				setLoadingText(R.string.tip_generating_report);
			}
			new Thread(net).start();
		} else {
			showContent();
		}
	}

	private void showResult() {
		// Replaces the -1 placeholders from setupViews with the record's five counts, in the same
		// row order.
		new EcgRemarkBuilder().fillRemarkList((ListView) findViewById(R.id.lstEcgReport),
				new int[][] { { R.string.lbl_ecg_leak_count, ecgResult.getLeakCount() },
						{ R.string.lbl_ecg_stop_count, ecgResult.getStopCount() },
						{ R.string.lbl_ecg_irregular_count, ecgResult.getIrregularCount() },
						{ R.string.lbl_ecg_fast_count, ecgResult.getFastCount() },
						{ R.string.lbl_ecg_slow_count, ecgResult.getSlowCount() } });

		List<Float> waveData = new ArrayList<Float>();

		// heartRate here is only a flag: 30 when all five counts are zero, otherwise 70. It picks
		// the button colour and decides whether warnings are queued. For example, leak 0 and stop
		// 1 gives 70, so the error colour is used and ecg_result, ecg_result_stop and may_be are
		// queued in that order.
		float heartRate = 70;
		if (ecgResult.getLeakCount() == 0 && ecgResult.getStopCount() == 0
				&& ecgResult.getIrregularCount() == 0
				&& ecgResult.getFastCount() == 0
				&& ecgResult.getSlowCount() == 0) {
			heartRate = 30;
		} else {
			heartRate = 70;
		}

		PointProbeView chart = (PointProbeView) findViewById(R.id.vw_ecg_chart);
		// The wave string is comma-separated, and any leading minus is dropped before parsing, so
		// every plotted value is non-negative. For example, "-1.5,2" becomes [1.5, 2.0].
		String[] data = ecgResult.getWaveData().split(",");
		for (int i = 0; i < data.length; i++) {
			if (data[i].startsWith("-")) {
				data[i] = data[i].substring(1);
			}
			waveData.add(Float.parseFloat(data[i]));
		}
		chart.setValues(waveData);
		
		Button cloudsBtn = (Button) findViewById(R.id.btnECGCloudsReport);
		if (heartRate == 30) {
			cloudsBtn.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));

		} else {
			cloudsBtn.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
			// 语音警告
			queue("audios/ecg_result");
			if (ecgResult.getLeakCount() > 0) {
				queue("audios/ecg_result_leak");
			}
			if (ecgResult.getStopCount() > 0) {
				queue("audios/ecg_result_stop");
			}
			if (ecgResult.getIrregularCount() > 0) {
				queue("audios/ecg_result_irregular");
			}
			if (ecgResult.getFastCount() > 0) {
				queue("audios/result_23");
			}
			if (ecgResult.getSlowCount() > 0) {
				queue("audios/result_21");
			}
			
			// Queued last, after one clip for each non-zero count.
			queue("audios/may_be");
		
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ecg_report, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_ecg_report_delete) {
			// Deletion waits for the confirmation dialog. This method returns false for every
			// item.
			showMessageRes(R.string.msg_ecg_delete_confirm, 3, new SaveReportListener(this));
		}
		return false;
	}

}
