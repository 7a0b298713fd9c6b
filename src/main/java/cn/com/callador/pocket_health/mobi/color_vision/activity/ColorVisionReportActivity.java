/*
 * Shows the outcome of a color vision test, stores it and shows eye health tips. setupViews reads
 * the "result" extra, where empty means normal, and fills the verdict texts and bar. Depending on
 * CheckDataHolder's getAge(), it saves a ColorVisionRecord locally, queues a remote save, or both.
 * It then loads tips from the local tip database or through a queued remote query. Background
 * tasks report back through messageHandler, and handleMessage turns their message codes into tip
 * updates, error toasts and a one-shot layout adjustment done by ReportLayoutListener.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportDiseaseDetailActivity;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
import cn.com.callador.pocket_health.mobi.color_vision.model.ColorVisionRecord;
import cn.com.callador.pocket_health.mobi.color_vision.widget.ColorVisionBar;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity: ColorVisionReportActivity
 * 
 */
public class ColorVisionReportActivity extends BaseActivity implements Handler.Callback, TaskCallback {
    
    /**
     * Holds the queued network tasks. checkNetwork is given this activity as its TaskCallback, so
     * onResult and runTask are called back from it.
     */
    private NetworkPrompt requestManager;
    
    private TipSwitcher healthTipsView;
    
    /**
     * Package-visible flag that ReportLayoutListener reads and clears. It is set true when tips
     * are bound, so the listener adjusts the layout once per binding.
     */
    boolean layoutReady;
    
    protected Handler messageHandler;
    
    @Override
    protected final int getLayoutId() {
        return R.layout.color_vision_report;
    }
    
    @Override
    public final void onResult(int status) {
        // Status 8 starts the next queued task on its own thread. Any other status only hides the
        // tips progress view.
        if (status == 8) {
            new Thread(requestManager.takeNextTask()).start();
        } else {
            View view = findViewById(R.id.vw_prog_eyes_tips);
            view.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected final void fillReturnBundle(Bundle savedInstanceState) {
        // Nothing to do
    }
    
    @Override
    public final void runTask(Runnable task) {
        requestManager.runWhenNetworkReady(task);
    }
    
    @Override
    protected final void setupViews() {
        requestManager = new NetworkPrompt();
        
        messageHandler = new Handler(this);
        
        TextView txtValue = (TextView) findViewById(R.id.txtColorVisionValue);
        TextView txtRemark = (TextView) findViewById(R.id.txtColorVisionRemark);
        // A missing or empty result means no defective answer was chosen. Otherwise it holds the
        // non-normal remarks joined by the test screen, and that text is put into the remark in
        // place of ${RESULTS}.
        String results = super.getIntent().getExtras().getString("result");
        String[] values = getResources().getStringArray(R.array.color_vision_result);
        if (results == null || results.length() == 0) {
            txtValue.setText(values[0]);
            txtValue.setTextColor(getResources().getColor(R.color.good_color));
            txtRemark.setText(getResources().getString(R.string.color_vission_good));
            
        } else {
            txtValue.setText(values[1]);
            txtValue.setTextColor(getResources().getColor(R.color.red_color));
            txtRemark.setText(getResources().getString(R.string.color_vission_bad).replace("${RESULTS}", results));
        }
        
        DisplayMetrics dm = new DisplayMetrics();
        super.getWindowManager().getDefaultDisplay().getMetrics(dm);
        ColorVisionBar colorVisionBar = (ColorVisionBar)findViewById(R.id.objColorVisionBar);
        colorVisionBar.loadMarkers();
        // Mode 0 for a normal result and 1 when any defect was recorded, matching the text chosen
        // above.
        colorVisionBar.setMode((results == null || results.length() == 0)? 0: 1);
        
        int state = CheckDataHolder.getInstance().getReport().getUser().getId();
        // Only user ids above 0 get a record; 0 or a negative id skips both the local and the
        // remote save.
        if (state > 0) {
            // 保存记录
            ColorVisionRecord record = new ColorVisionRecord();
            record.setUserId(state);
            record.setTestDate(new Date());
            // Result and health level both become 1 when results is non-empty and 0 otherwise. The
            // remark is never null: it is empty when results is null.
            record.setResult((results != null && results.length() != 0)? 1: 0);
            record.setHealthLevel(record.getResult() == 0? 0: 1);
            record.setRemark((results != null)? results: "");
            // With getAge() at 0 the record is only saved locally. At 2 it is saved locally and
            // uploaded. Any other non-zero value only uploads.
            if (CheckDataHolder.getInstance().getAge() == 0 || CheckDataHolder.getInstance().getAge() == 2) {
                DatabaseHelper helper = new DatabaseHelper(this);
                helper.saveColorVisionRecord(record);
                helper.close();
            }
            
            // 更新到线上
            if (CheckDataHolder.getInstance().getAge() != 0) {
                Map<String, Object> pos = new HashMap<String, Object>();
                pos.put("localUserId", state);
                // The test date is sent as seconds through DatabaseHelper.dateToSeconds. testId
                // comes from the extra that the test screen put in the bundle.
                pos.put("testDate", DatabaseHelper.dateToSeconds(record.getTestDate()));
                pos.put("result", Integer.valueOf(record.getResult()));
                pos.put("healthLevel", record.getHealthLevel());
                pos.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
                pos.put("testId", super.getIntent().getExtras().getInt("testId"));
                pos.put("remark", record.getRemark());
                requestManager.addPendingTask(new DataSyncTask2("saveColorVisionRecord", pos, messageHandler, 0x3f));
                requestManager.checkNetwork(this, this, R.raw.net_conn_prompt_save);
            }
        } // end of if
        
        Button btnColorVisionCloudsReport = (Button) findViewById(R.id.btnColorVisionCloudsReport);
        if (results != null && results.length() > 0) {
            // 默认变成红色
            btnColorVisionCloudsReport.setTextColor(getResources().getColor(R.color.red_color));
        }
        // Tips
        healthTipsView = new TipSwitcher(this);
        healthTipsView.setVisibleKeys("eyes");
        // With getAge() at 0, tips come straight from the local database, so 0x3e is posted at
        // once. Otherwise a remote query is queued with reply code 0x3d, and the spinner stays
        // visible until handleMessage hides it.
        if (CheckDataHolder.getInstance().getAge() == 0) {
            HealthTipDatabase db = new HealthTipDatabase();
            List<Map<String, String>> tips = db.queryTipsByItems(new String[] { "eyes"});
            healthTipsView.setTips(tips);
            db.close();
            messageHandler.sendEmptyMessage(0x3e);
        } else {
            Map<String, Object> pos = new HashMap<String, Object>();
            pos.put("items", "eyes");
            requestManager.addPendingTask(new DataSyncTask2("queryHealthTips", pos, messageHandler, 0x3d));
            requestManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
            View viewQueryingTips = findViewById(R.id.vw_prog_eyes_tips);
            viewQueryingTips.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Opens the disease detail for code "color_vision" with request code 1.
     */
    public void btnColorVisionCloudsReport_onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("diseaseCode", "color_vision");
        navigate(CloudsReportDiseaseDetailActivity.class, bundle, 1);
    }
    
    public void btnShowAllSymptom_onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("items", 8);
        navigate(CloudsReportSymptomActivity.class, bundle, 1);
    }
    
    @Override
    protected final void prepareExit() {
        // Nothing to do
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Reply to the remote tip query. A List counts as success; anything else is rerouted to
        // the 0x15f branch as an empty message.
        if (msg.what == 0x3d) {
            // Update tips
            Object result = DataSyncTask2.fromMessage(msg);
            if (result instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> tips = (List<Map<String, String>>) result;
                healthTipsView.parseTips(tips);
                View viewQueryingTips = findViewById(R.id.vw_prog_eyes_tips);
                viewQueryingTips.setVisibility(View.GONE);
                messageHandler.sendEmptyMessage(0x3e);
            } else {
                messageHandler.sendEmptyMessage(0x15f);
            }
        } else if (msg.what == 0x15f) {
            Bundle data = msg.getData();
            String url = data.getString("url");
            boolean task2Completed = true;
            // an empty message carries no url
            if (url != null && url.indexOf("saveColorVisionRecord") != -1 && RemoteDataSyncService.submitTask(this, requestManager.getCurrentTask())) {
                task2Completed = false;
            }
            
            if (task2Completed) {
                ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
            }
            // Hidden in this branch whether or not a toast was shown.
            View viewQueryingTips = findViewById(R.id.vw_prog_eyes_tips);
            viewQueryingTips.setVisibility(View.GONE);
        } else if (msg.what == 0x3e) {
            // Runs once tips are available from either source. layoutReady is set before the
            // listener is added, so the listener's first global layout pass resizes the tip area
            // once.
            healthTipsView.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcher));
            layoutReady = true;
            ScrollView svMain = (ScrollView) findViewById(R.id.vw_main_scroll_view);
            svMain.getViewTreeObserver().addOnGlobalLayoutListener(new ReportLayoutListener(this, svMain));
        }
        // Returning false lets the Handler go on to its own handleMessage as well.
        return false;
    }
    
}
