/*
 * Shows the astigmatism result for both eyes across two tabs, saves it, and loads eye-health tips.
 * setupViews reads the AstigmatismRecord from AstigmatismHolder and fills the texts, colors and
 * bars. For a user with a positive id it then saves the record to the local database, queues a
 * remote save, or both, depending on CheckDataHolder.getAge(). Tips come from the local
 * HealthTipDatabase or from a queued remote query, with replies arriving on handler as message
 * codes; NetworkPrompt holds the queued tasks that onResult starts. Tab switching and tip binding
 * both register a ReportLayoutListener for the visible page.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.astigmatism.session.AstigmatismHolder;
import cn.com.callador.pocket_health.mobi.astigmatism.model.AstigmatismRecord;
import cn.com.callador.pocket_health.mobi.astigmatism.widget.AstigmatismBar;
import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportDiseaseDetailActivity;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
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

public class AstigmatismReport extends BaseActivity implements android.os.Handler.Callback, TaskCallback
{
    /**
     * Index of the visible child in frame_check_report, set by tabPage_onClick. Like hasData, it
     * is package-visible.
     */
    int selectedTab;
    /**
     * True once tips are bound or already present, and recomputed on every tab switch.
     */
    boolean hasData;
    private TipSwitcher tipsHelper;
    /**
     * Queue of DataSyncTask2 jobs that are started from onResult after the network check.
     */
    private NetworkPrompt taskRunner;
    /**
     * Receives the task replies; the what-codes 61, 62 and 351 are handled in handleMessage.
     */
    protected Handler handler;

    @Override
    protected final int getLayoutId()
    {
        return R.layout.astigmatism_report;
    }

    @Override
    protected final void setupViews()
    {
        taskRunner = new NetworkPrompt();
        handler = new Handler(this);
        ((LinearLayout) findViewById(R.id.vw_main)).setPadding(0, 0, 0, 0);
        // This first tab selection runs before tipsHelper exists, so hasData is computed as false
        // at this point.
        tabPage_onClick(((LinearLayout) findViewById(R.id.tab_check_report)).getChildAt(0));
        AstigmatismRecord astigmatismRecord = AstigmatismHolder.getInstance().getResult();
        TextView leftTextView = (TextView) findViewById(R.id.txtAstigmatismReportLeftValue);
        TextView rightTextView = (TextView) findViewById(R.id.txtAstigmatismReportRightValue);
        String[] results = getResources().getStringArray(R.array.astigmatism_result);
        // getLeftEyeOk() and getRightEyeOk() index the result strings directly, so they must be
        // valid indexes into that array. A value of 1 is shown in the good color and anything else
        // in red.
        leftTextView.setText(results[astigmatismRecord.getLeftEyeOk()]);
        leftTextView.setTextColor(getResources().getColor(astigmatismRecord.getLeftEyeOk() == 1 ? R.color.good_color : R.color.red_color));
        rightTextView.setText(results[astigmatismRecord.getRightEyeOk()]);
        rightTextView.setTextColor(getResources().getColor(astigmatismRecord.getRightEyeOk() == 1 ? R.color.good_color : R.color.red_color));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AstigmatismBar leftBar = (AstigmatismBar) findViewById(R.id.objAstigmatismBarLeft);
        leftBar.setScale(metrics.density);
        leftBar.setValue(metrics.widthPixels);
        leftBar.loadBitmaps();
        // Each bar gets side 1 - ok: a passing eye (1) gives side 0, and a failing eye (0) gives
        // side 1.
        leftBar.setSide(1 - astigmatismRecord.getLeftEyeOk());
        AstigmatismBar rightBar = (AstigmatismBar) findViewById(R.id.objAstigmatismBarRight);
        rightBar.setScale(metrics.density);
        rightBar.setValue(metrics.widthPixels);
        rightBar.setSide(1 - astigmatismRecord.getRightEyeOk());
        rightBar.loadBitmaps();
        TextView leftRemark = (TextView) findViewById(R.id.txtAstigmatismLeftRemark);
        TextView rightRemark = (TextView) findViewById(R.id.txtAstigmatismRightRemark);
        if ((astigmatismRecord.getLeftEyeOk() == 1) && (astigmatismRecord.getRightEyeOk() == 1))
        {
            leftRemark.setText(R.string.astigmatism_result_good);
            rightRemark.setText(R.string.astigmatism_result_good);
        }
        else
            {
                String bad = getResources().getString(R.string.astigmatism_result_bad);
                String[] eyes = getResources().getStringArray(R.array.astigmatism_eyes_remark);
                // Reached only when at least one eye failed. Left passing with right failing picks
                // eyes[1], left failing with right passing picks eyes[0], and both failing picks
                // eyes[2]; the same text goes to both remarks.
                String templ = bad.replace(
                    "${EYES}",
                    (astigmatismRecord.getLeftEyeOk() == 1)
                            && (astigmatismRecord.getRightEyeOk() == 0) ? eyes[1] : ((astigmatismRecord.getLeftEyeOk() == 0) &&
                                    (astigmatismRecord.getRightEyeOk() == 1) ? eyes[0] : eyes[2]));
                leftRemark.setText(Html.fromHtml(templ));
                rightRemark.setText(Html.fromHtml(templ));
            }
            CheckDataHolder checkHolder = CheckDataHolder.getInstance();
            // Only users with a positive id are stored; an id of 0 or below skips both the local
            // save and the remote sync.
            int status = checkHolder.getReport().getUser().getId();
            if (status > 0)
            {
            astigmatismRecord.setUserId(status);
            astigmatismRecord.setTestDate(new Date());
            // healthLevel 0 means both eyes passed; 1 means at least one failed.
            astigmatismRecord.setHealthLevel((astigmatismRecord.getLeftEyeOk() == 1) && (astigmatismRecord.getRightEyeOk() == 1) ? 0 : 1);
            astigmatismRecord.setRemark("");
            // getAge() decides where the record goes: 0 saves locally only, 2 saves locally and
            // syncs, and any other nonzero value only syncs.
            if ((checkHolder.getAge() == 0) || (checkHolder.getAge() == 2))
            {
                DatabaseHelper dao = new DatabaseHelper(this);
                dao.saveAstigmatismRecord(astigmatismRecord);
                dao.close();
            }
            if (checkHolder.getAge() != 0)
            {
                Map<String, Object> params = new HashMap();
                params.put("localUserId", status);
                // The date is sent as seconds from DatabaseHelper.dateToSeconds, not as a Date
                // object.
                params.put("testDate", DatabaseHelper.dateToSeconds(astigmatismRecord.getTestDate()));
                params.put("leftEyeIsOk", astigmatismRecord.getLeftEyeOk());
                params.put("rightEyeIsOk", astigmatismRecord.getRightEyeOk());
                params.put("healthLevel", astigmatismRecord.getHealthLevel());
                params.put("remoteUserId", checkHolder.getReport().getUser().getRemoteUserId());
                params.put("remark", astigmatismRecord.getRemark());
                // The task is queued before checkNetwork, so it is already waiting when onResult
                // calls takeNextTask.
                taskRunner.addPendingTask(new DataSyncTask2("saveAstigmatismRecord", params, handler, 63));
                taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_save);
            }
        }
        Button leftBtn = (Button) findViewById(R.id.btnAstigmatismLeftCloudsReport);
        if (astigmatismRecord.getLeftEyeOk() == 0)
        {
            leftBtn.setTextColor(getResources().getColor(R.color.red_color));
        }
        Button rightBtn = (Button) findViewById(R.id.btnAstigmatismRightCloudsReport);
        if (astigmatismRecord.getRightEyeOk() == 0)
        {
            rightBtn.setTextColor(getResources().getColor(R.color.red_color));
        }
        tipsHelper = new TipSwitcher(this);
        tipsHelper.setVisibleKeys("eyes");
        // With getAge() 0, tips are read synchronously from the local database and message 62 is
        // posted to bind them. Any other value queues a remote queryHealthTips task that answers
        // with code 61, and the progress views stay visible until it arrives.
        if (CheckDataHolder.getInstance().getAge() == 0)
        {
            HealthTipDatabase dao = new HealthTipDatabase();
            tipsHelper.setTips(dao.queryTipsByItems(new String[]
            {
                "eyes"
            }));
            dao.close();
            // The bind is posted rather than done inline, so it runs on a later loop pass after
            // setupViews returns.
            handler.sendEmptyMessage(62);
        }
        else
            {
                Map<String, Object> params = new HashMap();
                params.put("items", "eyes");
                taskRunner.addPendingTask(new DataSyncTask2("queryHealthTips", params, handler, 61));
                taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
                findViewById(R.id.vw_prog_left_eye_tips).setVisibility(View.VISIBLE);
                findViewById(R.id.vw_prog_right_eye_tips).setVisibility(View.VISIBLE);
            }
    }

    private void setupLayoutListener()
    {
        // Attaches a listener to the selected page's view tree. It is called after every tab
        // switch and after tips are bound, so selectedTab must already be set.
        FrameLayout frame = (FrameLayout) findViewById(R.id.frame_check_report);
        frame.getChildAt(selectedTab).getViewTreeObserver().addOnGlobalLayoutListener(new ReportLayoutListener(this, frame));
    }

    @Override
    protected final void fillReturnBundle(Bundle savedInstanceState)
    {
    }

    @Override
    protected final void prepareExit()
    {
    }

    public void btnAstigmatismCloudsReport_onClick(View view)
    {
        Bundle params = new Bundle();
        params.putString("diseaseCode", "astigmatism");
        navigate(CloudsReportDiseaseDetailActivity.class, params, false);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Code 61 is the remote tips reply: a List is parsed and then bound through message 62,
        // and anything else is treated as a failure and re-posted as 351.
        if (msg.what == 61)
        {
            Object d = DataSyncTask2.fromMessage(msg);
            if (d instanceof List)
            {
                List tips = (List) d;
                tipsHelper.parseTips(tips);
                findViewById(R.id.vw_prog_left_eye_tips).setVisibility(View.GONE);
                findViewById(R.id.vw_prog_right_eye_tips).setVisibility(View.GONE);
                handler.sendEmptyMessage(62);
            }
            else
                {
                    handler.sendEmptyMessage(351);
                }
            }
            else if (msg.what == 351)
            {
            // On failure, a message whose "url" contains saveAstigmatismRecord hands the current
            // task to RemoteDataSyncService, and the toast appears only if that handoff is
            // refused. The 351 posted above carries no data, so url is null and the toast shows.
            Bundle data = msg.getData();
            String url = data.getString("url");
            int cntSynced = 1;
            if ((url != null) && (url.indexOf("saveAstigmatismRecord") != -1))
            {
                if (RemoteDataSyncService.submitTask(this, taskRunner.getCurrentTask()))
                {
                    cntSynced = 0;
                }
            }
            if (cntSynced != 0)
            {
                ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
            }
            findViewById(R.id.vw_prog_left_eye_tips).setVisibility(View.GONE);
            findViewById(R.id.vw_prog_right_eye_tips).setVisibility(View.GONE);
        }
        else if (msg.what == 62)
        {
            // Both switchers share one TipSwitcher, filled from either the local query or the
            // remote reply.
            tipsHelper.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherLeft));
            tipsHelper.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherRight));
            hasData = true;
            setupLayoutListener();
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    @Override
    public final void onResult(int status)
    {
        // Status 8 runs the next queued task on a new background thread; any other status hides
        // the tip progress views without running it.
        if (status == 8)
        {
            Thread t = new Thread(taskRunner.takeNextTask());
            t.start();
        }
        else
            {
                findViewById(R.id.vw_prog_left_eye_tips).setVisibility(View.GONE);
                findViewById(R.id.vw_prog_right_eye_tips).setVisibility(View.GONE);
            }
    }

    public void tabPage_onClick(View view)
    {
        LinearLayout tabs = (LinearLayout) findViewById(R.id.tab_check_report);
        FrameLayout frame = (FrameLayout) findViewById(R.id.frame_check_report);
        for (int i = 0; i < tabs.getChildCount(); i++)
        {
            LinearLayout page = (LinearLayout) tabs.getChildAt(i);
            TextView caption = (TextView) page.getChildAt(0);
            // The clicked tab is matched by hashCode. Tab 0 uses the left-edge drawables and every
            // later tab the right-edge ones, and only the matching frame page stays visible.
            if (tabs.getChildAt(i).hashCode() == view.hashCode())
            {
                frame.getChildAt(i).setVisibility(View.VISIBLE);
                selectedTab = i;
                if (i == 0)
                {
                    tabs.getChildAt(i).setBackgroundResource(R.drawable.tab_page_left_selected);
                }
                else
                    {
                        tabs.getChildAt(i).setBackgroundResource(R.drawable.tab_page_right_selected);
                    }
                    caption.setTextColor(Color.WHITE);
                }
                else
                    {
                    frame.getChildAt(i).setVisibility(View.GONE);
                    if (i == 0)
                {
                        tabs.getChildAt(i).setBackgroundResource(R.drawable.tab_page_left_normal);
                }
                else
                    {
                        tabs.getChildAt(i).setBackgroundResource(R.drawable.tab_page_right_normal);
                    }
                    caption.setTextColor(Color.BLACK);
                }
            }
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            for (int j = 0; j < tabs.getChildCount(); j++)
            {
                View child = tabs.getChildAt(j);
                // Each tab gets an even share of 80% of the screen width; for example, 1080 px
                // with 2 tabs gives 432 px each.
                child.getLayoutParams().width = (int) (dm.widthPixels * 0.8F / tabs.getChildCount());
            }
            // hasData is true only when tips have been loaded and the list is non-empty.
            hasData = (tipsHelper != null) && (tipsHelper.getTips() != null) && (tipsHelper.getTips().size() > 0);
            setupLayoutListener();
        }

        @Override
        public final void runTask(Runnable runnable)
        {
            taskRunner.runWhenNetworkReady(runnable);
        }

        public void btnShowAllSymptom_onClick(View view)
        {
            Bundle params = new Bundle();
            params.putInt("items", 8);
            navigate(CloudsReportSymptomActivity.class, params, false);
        }
    }
