/*
 * Base class for the check report screens: it loads health tips, builds the report tabs and starts
 * sports-plan requests. When the stored age is 0, tips come from the local database. Otherwise a
 * tip query is queued on taskManager, and onResult starts it on a new thread once checkNetwork
 * reports state 8. Each result comes back through mHandler to handleMessage, where message 62
 * binds the text switchers, fills tabEnabled and calls setupTabs. Neither mHandler nor taskManager
 * is assigned here, so both must be set before loadCheckResults or any button handler runs.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextSwitcher;

import cn.com.callador.pocket_health.mobi.base_check.report.ReportHelper;
import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanLoader;
import cn.com.callador.pocket_health.mobi.system.activity.AudioActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检测结果显示的基类
 * <p/>
 * 1、加载健康建议，显示当前健康状态
 * <p/>
 * <br/>
 * 2、初始化TAB按钮，响应对应事件
 * <p/>
 * <br/>
 * 3、运动处方的加载与在线咨询
 */
@SuppressWarnings("unchecked")
public abstract class CheckReportActivity
        extends AudioActivity
        implements Handler.Callback, TaskCallback {
    /**
     * TAB按钮页
     */
    protected CommonTabPage tabPage;

    /**
     * 健康建议的展示
     */
    protected TipSwitcher checkResultView;

    /**
     * TAB 的启用状态集合
     */
    @SuppressWarnings("unchecked")
    protected Map tabEnabled = new HashMap();

    /**
     * 网络任务的管理对象
     */
    protected NetworkPrompt taskManager;

    /**
     * Handler 负责处理 DataSyncTask的调用结果。
     */
    protected Handler mHandler;

    /**
     * 加载各检测条目的健康建议
     *
     * @param caption 显示的条目
     */
    protected final void loadCheckResults(String caption) {
        // A new TipSwitcher is made on each call, so tips from an earlier load are dropped;
        // caption limits which keys it shows.
        checkResultView = new TipSwitcher(this);
        checkResultView.setVisibleKeys(caption);

        // 不需要连接网络
        if (CheckDataHolder.getInstance().getAge() == 0) {
            HealthTipDatabase db = new HealthTipDatabase();
            // The five item keys are the same ones the network request sends as a comma-separated
            // string, so both paths load the same set of tips.
            List query = db.queryTipsByItems(new String[]{"oxygen", "heartRate", "temperature", "bp", "ecg"});
            checkResultView.setTips(query);
            db.close();

            // Posting 62 directly means the local path ends with the same binding and tab setup
            // that a network reply reaches through message 61.
            mHandler.sendEmptyMessage(62);
            return;
        }

        Map params = new HashMap();
        params.put("items", "oxygen,heartRate,temperature,bp,ecg");
        // The reply reaches mHandler with what 61, which handleMessage parses into
        // checkResultView.
        DataSyncTask2 task =
                new DataSyncTask2("queryHealthTips", params, mHandler, 61);
        // The task is queued first; checkNetwork answers through onResult, which takes it
        // back off the queue.
        taskManager.addPendingTask(task);
        taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);

        // 显示进度条
        setProgressVisibility(View.VISIBLE);
    }

    @Override
    public final void onResult(int state) {
        // Only state 8 takes the next queued task and runs it; any other state just hides the
        // progress bars.
        if (state == 8) {
            Runnable task = taskManager.takeNextTask();
            if (task instanceof DataSyncTask2) {
                DataSyncTask2 dataSyncTask = (DataSyncTask2) task;
                // Only the check-rule query shows the "generating report" loading screen; tip and
                // sports-plan tasks start without it.
                if (dataSyncTask.getMethod().equals("queryCheckRulesAndResults")) {
                    // 提示正在生成报告
                    setLoadingText(R.string.tip_generating_report);
                    showLoading();
                }
            }

            // The task runs off the UI thread, and its results come back as handler messages.
            Thread thread = new Thread(task);
            thread.start();
        } else {
            setProgressVisibility(View.GONE);
        }
    }

    @Override
    public final void runTask(Runnable task) {
        taskManager.runWhenNetworkReady(task);
    }

    protected final void setProgressVisibility(int type) {
        // An id missing from the current layout gives null and is skipped, so a subclass layout
        // may hold any subset of these progress views.
        int[] progArray = {R.id.vw_prog_body_temp_tips, R.id.vw_prog_heart_rate_tips,
                R.id.vw_prog_oxygen_tips, R.id.vw_prog_summary_tips};
        for (int i = 0; i < progArray.length; i++) {
            View view = findViewById(progArray[i]);
            if (view != null) {
                view.setVisibility(type);
            }
        }
    }

    @Override
    protected final void onAudioStart(String page) {
    }

    @Override
    protected final void onAudioEnd(String page) {
    }

    protected abstract String[] getTabTitles();

    /**
     * 设置TAB页面
     */
    protected final void setupTabs() {
        tabPage = (CommonTabPage) findViewById(R.id.vw_tab_page);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_check_report);
        // Tabs are built only once; a later call, for example after a second message 62, only
        // re-attaches the layout observer.
        if (tabPage.getChildCount() == 0) {
            String[] tabTitles = getTabTitles();
            float[] weights = new float[tabTitles.length];

            // Inside a horizontal scroller each tab gets a fixed 0.24 weight, so extra tabs
            // scroll; otherwise 0.96 is split evenly, e.g. five tabs get 0.192 each.
            if (tabPage.getParent() instanceof HorizontalScrollView) {
                for (int i = 0; i < weights.length; i++) {
                    weights[i] = 0.24f;
                }

                View arrowLeft = findViewById(R.id.img_arrow_left);
                View arrowRight = findViewById(R.id.img_arrow_right);
                // The arrows are shown only when the layout has a left arrow.
                if (arrowLeft != null) {
                    arrowLeft.setVisibility(View.VISIBLE);
                    arrowRight.setVisibility(View.VISIBLE);
                }
            } else {
                for (int i = 0; i < weights.length; i++) {
                    weights[i] = 0.96f / weights.length;
                }
            }

            tabPage.setTabs(tabTitles, weights, frameLayout);
            for (int i = 0; i < tabPage.getChildCount(); i++) {
                // Each child is tagged with the title at the same index, so the tab page must not
                // have more children than there are titles.
                tabPage.getChildAt(i).setTag(tabTitles[i]);
            }

            tabPage.setListener(new ReportAudioListener(this));
        }

        observeSelectedTab();
    }

    /**
     * 监听当前 TAB 内容的布局变化
     */
    final void observeSelectedTab() {
        if (tabPage != null) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_check_report);
            // The selected tab index is used as a child index of the frame, so the frame's
            // children must be in tab order.
            int index = tabPage.getSelectedIndex();
            frameLayout.getChildAt(index).getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ReportLayoutListener(this, frameLayout));
        }
    }


    //---------以下方法负责处理 DataSyncTask 的调用结果，包括 健康建议和运动处方的处理 -------------//

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 61) {      // 加载健康建议
            // A List is taken as the tip array; any other result is re-posted as message 351 with
            // url "queryHealthTips", which ends in the network-error toast.
            Object obj = DataSyncTask2.fromMessage(msg);
            if (obj instanceof List) {
                List jsonArray = (List) obj;
                checkResultView.parseTips(jsonArray);
                setProgressVisibility(View.GONE);

                mHandler.sendEmptyMessage(62);
            } else {
                Message reply = mHandler.obtainMessage(351);
                reply.getData().putString("url", "queryHealthTips");
                mHandler.sendMessage(reply);
            }
        } else if (msg.what == 351) {  // 网络请求异常

            // The toast is the default. A failed saveHealthData call is handed to
            // RemoteDataSyncService, and the toast is skipped only if submitTask returns true. A
            // failed check-rule query shows its own prompt instead.
            boolean networkError = true;
            Bundle bundle = msg.getData();
            String url = bundle.getString("url");
            if (url != null && url.indexOf("saveHealthData") != -1) {
                if (RemoteDataSyncService.submitTask(this, taskManager.getCurrentTask()))
                    networkError = false;
            } else if (url != null && url.indexOf("queryCheckRulesAndResults") != -1) {
                // 生成报告失败
                taskManager.showErrorPrompt(R.string.tip_generating_report_error);
                networkError = false;
            }

            // 提示网络错误
            if (networkError) {
                ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
            }
        } else if (msg.what == 62) {  // 加载完成

            // 1. 绑定健康建议的显示控件
            checkResultView.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherSummary));
            checkResultView.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherOxygen));
            checkResultView.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherHeartrate));
            checkResultView.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherTemperature));
            checkResultView.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherBP));
            checkResultView.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherECG));

            // 2. 设置 TAB 的 enable 状态
            tabEnabled.put(0, false);
            tabEnabled.put(1, true);
            tabEnabled.put(2, true);
            tabEnabled.put(3, true);
            tabEnabled.put(4, true);
            tabEnabled.put(5, true);

            // 3. 设置 TAB
            setupTabs();
        } else if (msg.what == 101
                || msg.what == 102
                || msg.what == 105
                || msg.what == 110
                ) {        // 加载运动处方

            // showContent clears the loading screen that onResult may have shown before
            // SportsPlanLoader handles the message.
            showContent();
            SportsPlanLoader.handleMessage(msg, this, mHandler);
        } else if (msg.what == 103
                || msg.what == 112
                ) {        // 加载运动处方异常

            showContent();
            ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    //--------------- 以下代码负责运动处方的加载和在线咨询 --------------//

    public void btnSportsPlanBP_onClick(View button) {
        // The loader is queued and started the same way as the tip query, through checkNetwork and
        // then onResult.
        SportsPlanLoader loader = new SportsPlanLoader(this, 3, mHandler);
        taskManager.addPendingTask(loader);
        taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
    }

    public void btnSportsPlanHR_onClick(View button) {
        SportsPlanLoader loader = new SportsPlanLoader(this, 1, mHandler);
        taskManager.addPendingTask(loader);
        taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
    }

    public void btnOnlineInquiry_onClick(View button) {
        ShareUtils shareUtils = new ShareUtils();
        // The report text built by ReportHelper is passed to the static share call.
        ShareUtils.share(this, ReportHelper.buildReportText(this), null);
    }

    @Override
    protected final void prepareExit() {
        // The report's clips stop before the parent releases its resources.
        stopMusic();
        super.prepareExit();
    }
}
