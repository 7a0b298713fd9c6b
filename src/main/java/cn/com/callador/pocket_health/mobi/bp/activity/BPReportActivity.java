/*
 * Shows the main BP report tab: systolic and diastolic range bars, remarks, health tips and a
 * spoken summary. setupViews takes the BP record from CheckDataHolder and fills the bars. With age
 * 0 it loads tips locally and draws the report at once; otherwise it queues a tips request whose
 * reply (61) or failure (351) later calls updateReportViews. A zero systolic or diastolic value
 * counts as not initialised: the value views and SMS buttons are hidden and an init dialog is
 * offered. Every message is also passed on to the base class's handleMessage, and onActivityResult
 * handles the save (request 1) and init (request 2) results.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;

import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.widget.BPRangeView;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportBodyPartActivity;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.report.activity.SharedBySMSActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanLoader;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 血压报告
 *
 */
public class BPReportActivity extends BaseBPReportActivity {

	/**
	 * getSbp() is shown as systolic and getDbp() as diastolic throughout.
	 */
	Record bpRecord;

	/**
	 * Supplies the ranges for both bars and writes the remarks into the remark layout.
	 */
	private BpRangeConfig bpPresenter;
	private TipSwitcher tipsPresenter;

	/**
	 * The null check lets layouts without the tips progress view pass.
	 */
	private void setTipsVisibility(int visibility) {
		int[] viewIds = {R.id.vw_prog_bp_tips};

		for (int id : viewIds) {
			View view = findViewById(id);
			if (view != null)
				view.setVisibility(visibility);
		}
	}

	@Override
	protected final void setupViews() {
		// Any failure reaching the record, including a missing report, stops setup with the
		// handler and views left unset.
		try {
			bpRecord = CheckDataHolder.getInstance().getReport().getBpRecord();
			if (bpRecord == null)
				throw new Exception("no bp_record");

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		// While true, showInitDialog plays the please-init audio; prepareExit clears it.
		generating = true;
		uiHandler = new Handler(this);
		bpPresenter = new BpRangeConfig(this);
		taskManager = new NetworkPrompt();

		initTabs();

		BPRangeView barSbp = (BPRangeView) findViewById(R.id.vw_sbp_range);
		BPRangeView barDbp = (BPRangeView) findViewById(R.id.vw_dbp_range);

		barSbp.setProvider(bpPresenter);
		// Mode 1 draws the systolic scale and mode 2 the diastolic one; both bars share
		// bpPresenter.
		barSbp.setMode(1);
		barSbp.setValue(bpRecord.getSbp());

		barDbp.setProvider(bpPresenter);
		barDbp.setMode(2);
		barDbp.setValue(bpRecord.getDbp());

		// Either value being 0 shows the not-initialised panel; updateReportViews repeats the same
		// check later.
		if (bpRecord.getSbp() == 0 || bpRecord.getDbp() == 0) {
			findViewById(R.id.vw_bp_report_value_normal).setVisibility(View.GONE);
			findViewById(R.id.vw_bp_report_value_not_inited).setVisibility(View.VISIBLE);
			findViewById(R.id.vw_sms_buttons).setVisibility(View.GONE);
		} else {
			findViewById(R.id.vw_bp_report_value_normal).setVisibility(View.VISIBLE);
			findViewById(R.id.vw_bp_report_value_not_inited).setVisibility(View.GONE);
		}

		tipsPresenter = new TipSwitcher(this);
		tipsPresenter.setVisibleKeys("bp");

		// With age 0 the report is drawn here from local tips. Otherwise drawing waits for message
		// 61 or 351 from the queued request, and the tips progress stays visible until then.
		if (CheckDataHolder.getInstance().getAge() == 0) {
			HealthTipDatabase db = new HealthTipDatabase();
			tipsPresenter.setTips(db.queryTipsByItems(new String[] { "bp" }));
			db.close();

			updateReportViews();

			uiHandler.sendEmptyMessage(62);
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("items", "bp");
			taskManager.addPendingTask(new DataSyncTask2("queryHealthTips", params, uiHandler, 61));
			taskManager.checkNetwork(this, BPReportActivity.this, R.raw.net_conn_prompt_query);

			setTipsVisibility(View.VISIBLE);
		}
		stopMusic();
	}

	@Override
	protected final void removeRecord(Record bpRecord) {
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.bp_report;
	}

	@Override
	protected final void playReportAudio() {
	}

	@Override
	public final void onResult(int taskCode) {
		// Code 8 runs the next queued task on a new thread while loading shows; other codes just
		// hide loading.
		if (taskCode == 8) {
			showLoading();
			new Thread(taskManager.takeNextTask()).start();
		} else {
			showContent();
		}
	}

	@Override
	public final void runTask(Runnable task) {
		taskManager.runWhenNetworkReady(task);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 2 shows a general error prompt. Code 5 reports a successful delete with a retest
		// listener.
		if (msg.what == 2) {
			showContent();
			taskManager.showErrorPrompt(-1);
		} else if (msg.what == 5) {  //删除信息成功
			showContent();
			showMessageRes(R.string.msg_ecg_delete_success, 1, new RetestListener(BPReportActivity.this));
		} else if (msg.what == 61) {  //读建议信息返回
			Object result = DataSyncTask2.fromMessage(msg);
			if (result instanceof List<?>) {
				List<Map<String, Object>> tips = (List<Map<String, Object>>) result;
				tipsPresenter.parseTips(tips);
				setTipsVisibility(View.GONE);
				updateReportViews();
				uiHandler.sendEmptyMessage(62);
			} else {  //建议出错
				Message failMsg = uiHandler.obtainMessage(351);
				failMsg.getData().putString("url", "queryHealthTips");
				uiHandler.sendMessage(failMsg);
			}
			showContent();   //读建议信息反馈表示请求结束
		} else if (msg.what == 62) {
			tipsPresenter.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcher));
		} else if (msg.what == 351) {
			Bundle data = msg.getData();

			if (data.getString("url").indexOf("queryHealthTips") != -1) {
				HealthTipDatabase db = new HealthTipDatabase();
				tipsPresenter.setTips(db.queryTipsByItems(new String[] { "bp" }));
				db.close();
				setTipsVisibility(View.GONE);
				uiHandler.sendEmptyMessage(62);
			}
			showContent();
			updateReportViews();
		}

		return super.handleMessage(msg);
	}


	/**
	 * Refreshes remarks, panel visibility, bar values with labels, the clouds button colour and
	 * the audio queue, in that order.
	 */
	private void updateReportViews(){
		bpPresenter.showRemarks((LinearLayout) findViewById(R.id.vw_bp_remark), bpRecord);
		
		if (bpRecord.getSbp() == 0 || bpRecord.getDbp() == 0) {
			findViewById(R.id.vw_bp_report_value_normal).setVisibility(View.GONE);
			findViewById(R.id.vw_bp_report_value_not_inited).setVisibility(View.VISIBLE);
			findViewById(R.id.vw_sms_buttons).setVisibility(View.GONE);
		} else {
			findViewById(R.id.vw_bp_report_value_normal).setVisibility(View.VISIBLE);
			findViewById(R.id.vw_bp_report_value_not_inited).setVisibility(View.GONE);
		}

		BPRangeView barSbp = (BPRangeView) findViewById(R.id.vw_sbp_range);
		BPRangeView barDbp = (BPRangeView) findViewById(R.id.vw_dbp_range);
		
		barSbp.setValue(bpRecord.getSbp());
		barSbp.enableLabels();
		barDbp.setValue(bpRecord.getDbp());
		barDbp.enableLabels();

		// Level 1, or both values 0, keeps the normal button colour; any other case uses the error
		// colour.
		if (bpRecord.getLevel() == 1 || (bpRecord.getSbp() == 0 && bpRecord.getDbp() == 0)) {
			Button btn_TextCloudsReport = (Button) findViewById(R.id.btnBPCloudsReport);
			btn_TextCloudsReport.setTextColor(this.getResources().getColor(R.color.btn_clouds_report_text_normal));
		} else {
			Button btn_TextCloudsReport = (Button) findViewById(R.id.btnBPCloudsReport);
			btn_TextCloudsReport.setTextColor(this.getResources().getColor(R.color.btn_clouds_report_text_error));
		}
		
		// With both values present, each is spoken rounded (118.6 becomes "119") with its unit.
		// The verdict follows: level 0 plays bp_lvl_low, 1 the good result, 2 the good result plus
		// bp_on_the_height_side, and any other level bp_lvl_height.
		if (bpRecord.getSbp() != 0 && bpRecord.getDbp() != 0) {
			enqueueAudio("audios/sbp", R.raw.tick_01);
			announce("" + Math.round(bpRecord.getSbp()));
			queue("audios/bp_unit");
			queue("audios/dbp");
			announce("" + Math.round(bpRecord.getDbp()));
			queue("audios/bp_unit");

			queue("audios/bp_range_eva");

			if (bpRecord.getLevel() == 0) {
				queue("audios/bp_lvl_low");
			} else if (bpRecord.getLevel() == 1) {
				queue("audios/result_good");
			} else if (bpRecord.getLevel() == 2) {
				queue("audios/result_good");
				queue("audios/bp_on_the_height_side");
			} else {
				queue("audios/bp_lvl_height");
			}

			if (bpRecord.getLevel() != 1)
				queue("audios/clouds_report_btn");

		} else {

			// A missing value offers the init dialog and relabels the init button.
			showInitDialog();

			((IconButton) findViewById(R.id.btnBPInit)).setTextRes(R.string.menu_bp_init);
		}
	}

	private void showInitDialog() {

		// The bpInitFlag extra picks dialog page 2 with style 1; otherwise page 1 with style 3.
		boolean bpInitFlag = getIntent().getBooleanExtra("bpInitFlag", false);

		showMessage("file:///android_asset/" + (bpInitFlag ? "bp_init_dialog2" : "bp_init_dialog1") + ".htm", bpInitFlag ? 1 : 3,
				new StartWizardListener(BPReportActivity.this));

		// The please-init clip is queued only while generating; otherwise the skip is just logged.
		if (generating) {
			stopMusic();
			queue("audios/bp_please_init");
		} else {
			Log.i("AUDIO", "cancel audio:bp report");
		}
	}

	public void btnRetest_onClick(View clickedView) {
		// Clears the held BP record, then opens the trend screen with the true flag.
		CheckDataHolder.getInstance().getReport().setBpRecord(null);
		navigate(BPTrendActivity.class, new Bundle(), true);
	}

	public void btnDelete_onClick(View clickedView) {	
		// Deletion goes through a confirmation dialog handled by SaveRecordListener.
		showMessageRes(R.string.msg_delete_bp_confirm2, 3, new SaveRecordListener(this));
	}

	public void btnBPInit_onClick(View clickedView) {
		// A null record makes the button do nothing.
		Record record = CheckDataHolder.getInstance().getReport().getBpRecord();
		if (record != null) {
			// A positive getPtt() with a missing reading reopens the init dialog. Otherwise
			// re-initialising needs confirmation first.
			if (record.getPtt() > 0 && (record.getSbp()==0 || record.getDbp()==0))
				showInitDialog();
			else
				showMessageRes(R.string.msg_ask_reinit_bp, 3, new GoTrendListener(BPReportActivity.this));
		}
	}

	public void btnNoBPDataHelp_onClick(View clickedView) {
		showInitDialog();
	}

	@Override
	public void btnSportsPlan_onClick(View clickedView) {
		taskManager.addPendingTask(new SportsPlanLoader(this, 3, uiHandler));
		taskManager.checkNetwork(this, BPReportActivity.this, R.raw.net_conn_prompt_query);
	}

	public void btnSharedBySMS_onClick(View clickedView) {
		SimpleDateFormat sdf = new SimpleDateFormat(this.getResources().getString(R.string.report_list_date_long_format));
		String msg = getResources().getString(R.string.bp_report_sms_content).
				replace("${USER}", CheckDataHolder.getInstance().getReport().getUser().getNickName()).
				replace("${SBP}", "" + Math.round(bpRecord.getSbp())).
				replace("${DBP}", "" + Math.round(bpRecord.getDbp())).
				replace("${DATE}", sdf.format(bpRecord.getCheckDate())).
				replace("${HEART_RATE}", "" + Math.round(bpRecord.getHeartRate()));
		Bundle bundle = new Bundle();
		bundle.putString("content", msg);
		bundle.putString("user_name", "");
		navigate(SharedBySMSActivity.class, bundle, false, 1);
	}

	public void btnShowAllSymptom_onClick(View clickedView){
		navigate(CloudsReportBodyPartActivity.class, new Bundle(), false);
	}
	
	@Override
	public void btnBPCloudsReport_onClick(View clickedView){
		Bundle bundle = new Bundle();
		// Item code 64 marks the BP item for the symptom screen.
		bundle.putInt("items", 64);
		navigate(CloudsReportSymptomActivity.class, bundle, false);
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
		// The launching intent must carry extras; its correctType is copied into the return
		// bundle.
		savedInstanceState.putInt("correctType", getIntent().getExtras().getInt("correctType"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Resetting generating lets the init audio play again on the reopened screen.
		generating = true;
		//保存记录
		if (requestCode == 1 && resultCode == 1) {
			Bundle bundle = new Bundle();
			bundle.putInt("bpRecordSaveStatus", 1);
			navigate(this.getClass(), bundle, false);
		}
		//血压初始化
		if (requestCode == 2) {
			Record record = CheckDataHolder.getInstance().getReport().getBpRecord();
			Bundle bundle = new Bundle();
			bundle.putBoolean("bpInitFlag", getIntent().getBooleanExtra("bpInitFlag", false));
			bundle.putFloat("ptt", record.getPtt());
			bundle.putLong("record_id", record.getId());
			bundle.putInt("step1ResultCode", resultCode); //返回步骤一结果码
			navigate(BPTrendInitActivity.class, bundle, false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
