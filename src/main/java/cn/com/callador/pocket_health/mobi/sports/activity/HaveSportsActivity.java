/*
 * Runs one exercise session on screen, from picking its layout to saving the finished record.
 * setupViews checks the session data, decodes the chosen exercise from the "sports" extra, and
 * picks one of three layouts: step counting for a "walk" or "run" note, timed walk/run segments
 * for a SportsItem, or "other". It then registers for step broadcasts and queues a loading task.
 * Timer ticks, step events and task results reach handleMessage as message codes. These codes
 * drive the step stats, the time and calorie goals, the oxygen guide's warm-up, heart-rate-check
 * and exercise stages, and today's plan progress. Stopping or suspending closes the current
 * ProgressRecord and queues a save, and code 11 then shows the result dialog and uploads the
 * record.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.base_check.protocol.UserDataSync;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.sports.plan.NumberAnnouncer;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanHelper;
import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionTiming;
import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.service.PedometerService;
import cn.com.callador.pocket_health.mobi.sports.widget.OxygenSportsBar;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi.util.ServiceStarter;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HaveSportsActivity extends SportsGuideActivity {
    /**
     * Goals for the time and calorie modes. Only read here: targetMinutes also caps how many
     * 10-minute blocks the oxygen guide runs before it stops.
     */
    int targetCalories;
    int targetMinutes;
    /**
     * Steps in the current record. It is reset by newSportsRecord, stored into the record on stop,
     * and shown by updateStats.
     */
    int stepCount = 0;
    /**
     * Running totals from records already closed in this activity. newSportsRecord adds the
     * current counters to them, so today's progress keeps counting across several start/stop
     * cycles.
     */
    float prevCalories = 0;
    float prevSeconds = 0;
    float prevMixedSeconds = 0;
    int oxygenStage;
    /**
     * Elapsed seconds of the segmented walk/run timer, written by message 8 and used for plan type
     * 3 progress.
     */
    private float mixedSeconds = 0;
    /**
     * Oxygen-mode time since warm-up ended, written only in the even-stage branch of message 5.
     */
    private float elapsedSeconds = 0;
    /**
     * Calories of the current record. updateStats adds to it for each step, while message 6
     * overwrites it from the timer's total time.
     */
    private float calories = 0;
    private String currentSegmentMode;
    /**
     * Index of the last announced walk/run segment. It counts cycles without wrapping, so each
     * repeat of the segment list is announced again. It is reset to -1 on start.
     */
    private int lastSegmentIndex;
    /**
     * Time of the previous updateStats call in milliseconds. Zero means there is no previous call,
     * so no stride rate can be worked out yet.
     */
    private long lastStatsTime;
    /**
     * When oxygen exercise began after warm-up, or 0 while still warming up. Oxygen time is only
     * saved when it is above 0.
     */
    private long startTime;
    /**
     * Cached height/weight of the user, loaded once from the database on first need. It falls back
     * to a 70 kg profile when none is stored.
     */
    private UserSyncInfo userProfile;
    ProgressRecord sportsRecord;
    SportsSummary sportsItem;
    SportsTimerThread sportsTimer;
    View sportsLayout;
    /**
     * Set at the end of initSportsMode. Until then the start handler returns at once, so the
     * session cannot begin before its data is set up.
     */
    private boolean isReady;

    @Override
    protected final int getLayoutId() {
        return R.layout.sports_guide_sports;
    }

    @Override
    protected final void fillReturnBundle(Bundle savedInstanceState) {
    }

    @Override
    protected final void setupViews() {
        // Without a sports data path, a report and its user, nothing below could run, so the
        // screen closes before any view is touched.
        if (DatabaseFileLoader.getSportsPath() == null || CheckDataHolder.getInstance().getReport() == null || CheckDataHolder.getInstance().getReport().getUser() == null) {
            finish();
            return;
        }
        try {
            // The "sports" extra is a serialized SportsSummary or SportsItem. Any failure leaves sportsItem
            // null, and the activity finishes below.
            this.sportsItem = (SportsSummary) DataSyncTask2.deserialize(getIntent().getExtras().getByteArray("sports"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.sportsItem == null) {
            finish();
            return;
        }
        initHelpers();

        ((TextView) findViewById(R.id.txtSportsPanelTitle)).setText(this.sportsItem.getName());
        // Runs after the title is set on the line above, because setModeRemark appends to the text
        // already there.
        setModeRemark(getIntent().getStringExtra("sportsModeRemark"));

        sportsHelper = new SportsPlanHelper(this);
        initGuideViews();

        // The note decides the layout. A null note is treated as empty and so falls through to the
        // SportsItem or "other" branch.
        String type = sportsItem == null ? null : sportsItem.getNote();
        if (type == null) type = "";
        if (type.equalsIgnoreCase("walk") || type.equalsIgnoreCase("run")) {
            sportsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.sports_type_pedometer, null);
            // The tag keeps the note as given, for example "Run". Later checks compare the tag
            // only with "other" and "walk_and_run", so either case means a step-counting layout.
            sportsLayout.setTag(type);
        } else if (sportsItem instanceof SportsItem) {
            sportsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.sports_type_mixed, null);
            SportsItem i = (SportsItem) sportsItem;
            TextView txtSportsRemark = (TextView) sportsLayout.findViewById(R.id.txtMixedSportsRemark);

            String sportsMode = getIntent().getStringExtra("sportsMode");
            // A minute count is passed to the plan text only in the oxygen and time modes. Every
            // other mode passes -1.
            int sportsMinutes = -1;
            if ("oxygen".equals(sportsMode) || "time".equals(sportsMode)) {
                sportsMinutes = getIntent().getIntExtra("sportsMinutes", -1);
            }
            txtSportsRemark.setText(Html.fromHtml(sportsHelper.buildPlanText((SportsItem) i, -1, sportsMinutes)));
            sportsLayout.setTag("walk_and_run");
        } else {
            sportsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.sports_type_other, null);
            sportsLayout.setTag("other");
        }

        ((LinearLayout) findViewById(R.id.vw_sports_view)).addView(sportsLayout);

        // The action is prefixed with the package name, so only this app's step broadcasts match.
        // The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(this.getPackageName() + ".StepDetected");

        stepReceiver = new StepDetectedReceiver(this);
        registerReceiver(stepReceiver, filter);

        // The task is queued before checkNetwork, which decides how it runs. Its result comes back
        // as message 9, which calls initSportsMode.
        taskRunner.addPendingTask(new LoadPlanDataTask(this));
        taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);

        // The screen stays on and the volume keys control the music stream for the whole session,
        // since audio prompts are played while exercising.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    @Override
    public void btnBack_onClick(View view) {
        Button button = (Button) findViewById(R.id.btnStepStopTimmer);
        // A visible stop button means a session is running, so leaving the screen first asks for
        // confirmation.
        if (button.getVisibility() == View.VISIBLE) {
            showMessageRes(R.string.msg_have_sports_back_confirm, 3, new StopTimerCallback(this, button));
            return;
        }
        super.btnBack_onClick(view);
    }

    public void btnCancelSports_onClick(View view) {
        if (sportsTimer != null) {
            sportsTimer.setRunning(false);
        }
        // Passing null takes the full-stop path of btnStepStopTimmer_onClick rather than the
        // suspend path, so the record is saved with its result dialog.
        btnStepStopTimmer_onClick(null);
        view.setVisibility(View.GONE);
        findViewById(R.id.btnCheckHeartRate).setVisibility(View.GONE);

    }

    public void btnCheckHeartRate_onClick(View view) {
        // A negative start time makes the odd-stage branch of handleMessage skip its 180-second
        // and 15-second checks while the check screen is open. A cancelled check restores the
        // start time to now in onActivityResult.
        sportsTimer.setStartTime(Long.MIN_VALUE);

        // This check is repeated although playAudio checks the same setting, because it also gates
        // NumberAnnouncer, which does not check it.
        if (CheckDataHolder.getInstance().getSettings().getPlaySportsSound() == 1) {
            playAudio("audios/sports_audio_goal_hr");
            NumberAnnouncer.announceNumber(this, "" + heartRateRange.getLowRate());
            playAudio("audios/audio_to");
            NumberAnnouncer.announceNumber(this, "" + heartRateRange.getHighRate());
            playAudio("audios/hr_unit");
        }

        Intent intent = new Intent(this, SportsHeartRateCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isForResult", true);
        // A stored plan (id > 0) passes its type; without one, 2 is sent.
        bundle.putInt("sportsType", plan != null && plan.getId() > 0L ? plan.getPlanType() : 2);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    private void showPanel(int view) {
        // The given id's parent must be a LinearLayout, and the matching sibling must be one too.
        // Every other sibling is hidden, so only one panel of that group shows at a time.
        LinearLayout parLinear = ((LinearLayout) findViewById(view).getParent());
        for (int i = 0; i < parLinear.getChildCount(); i++) {
            if (parLinear.getChildAt(i).getId() == view) {
                LinearLayout childLinear = (LinearLayout) parLinear.getChildAt(i);
                childLinear.setVisibility(View.VISIBLE);
                // A panel whose last child is a Button has that button shown as well.
                if (childLinear.getChildAt(childLinear.getChildCount() - 1) instanceof Button) childLinear.getChildAt(childLinear.getChildCount() - 1).setVisibility(View.VISIBLE);
            } else {
                parLinear.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    void playAudio(String fileName) {
        // When the sound setting is anything but 1, no broadcast is sent at all. Otherwise the
        // file name goes out on a broadcast action prefixed with this package's name.
        if (CheckDataHolder.getInstance().getSettings().getPlaySportsSound() != 1) return;
        Intent intent = new Intent(getPackageName() + ".AddMusicQueue");
        intent.putExtra("fileName", fileName);
        sendBroadcast(intent);
    }

    @Override
    public void btnHome_onClick(View view) {
        Button button = (Button) findViewById(R.id.btnStepStopTimmer);
        if (button.getVisibility() == View.VISIBLE) {
            // 按下返回键
            button.setTag("returnToHome");
            btnBack_onClick(button);
            return;
        }
        super.btnHome_onClick(view);
    }

    private void updateStats(long ms) {

        TextView stepCountText = (TextView) sportsLayout.findViewById(R.id.txtStepCount);
        // Layouts without a step-count view get no stats at all, and lastStatsTime is then left as
        // it was.
        if (stepCountText == null) return;

        stepCountText.setText(Html.fromHtml("<big>" + stepCount + "</big>"));
        TextView stepDistance = (TextView) sportsLayout.findViewById(R.id.txtStepDistence);
        SessionTiming sp = null;
        // The walk step length (type 0) is used when the exercise or the current segment is
        // "walk". Anything else uses the run length (type 1).
        boolean isRun = "walk".equalsIgnoreCase(sportsItem.getNote()) || "walk".equals(currentSegmentMode);
        if (isRun) sp = (SessionTiming) recordsByType.get(Integer.valueOf(0));
        else sp = (SessionTiming) recordsByType.get(Integer.valueOf(1));
        if (sportsRecord != null) {
            // Each call adds one step length to the distance. For example, with a 0.6 m walk step,
            // 100 calls give 60.0, shown rounded to two decimals.
            sportsRecord.setDistance(sportsRecord.getDistance() + sp.getStepMeter());
            stepDistance.setText(Html.fromHtml("<big>" + ChartUtils.floatToString(Math.round(sportsRecord.getDistance() * 100) / 100.0f) + "</big>"));
        } else {
            stepDistance.setText("0");
        }

        TextView stepCalories = (TextView) sportsLayout.findViewById(R.id.txtStepCalories);
        // The first call, or one with a zero time, only shows 0 calories. It still records the
        // time below, so the next call can work out a stride rate.
        if (ms > 0 && lastStatsTime > 0) {
            // This assumes one step per call. For example, calls 500 ms apart give 60 / 0.5 = 120
            // per minute.
            float strideRate = 60f / ((ms - lastStatsTime) / 1000.0f);
            UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
            // The profile is read from the database only once per activity. Later calls reuse the
            // cached weight.
            if (userProfile == null) {
                DatabaseHelper db = new DatabaseHelper(this);
                userProfile = db.loadLatestUserHeightWeight(CheckDataHolder.getInstance().getReport().getUser().getId());
                db.close();
                if (userProfile == null) {
                    userProfile = new UserSyncInfo();
                    userProfile.setWeight(70.0F);
                }
            }
            float extraFactor = 1;

            float calories = 0;
            if (user.getSex() == 0) {
                // Worked example for sex 0: a rate of 120 at 70 kg over 500 ms gives 96 × 1 × (500
                // / 1 800 000) ≈ 0.0267. That scales to 96 per 30 minutes. The other branch uses
                // 75 and a base weight of 65 kg instead.
                calories = (strideRate / 120.0f * 96.0f) * (userProfile.getWeight() / 70.0f) * (((ms - lastStatsTime) / (1000.0f * 60 * 30)));
            } else {
                calories = (strideRate / 120.0f * 75.0f) * (userProfile.getWeight() / 65.0f) * (((ms - lastStatsTime) / (1000.0f * 60 * 30)));
            }
            // Running, by note or by current segment, multiplies the step's calories by 2.18.
            if ("run".equalsIgnoreCase(sportsItem.getNote()) || "run".equals(currentSegmentMode)) extraFactor = 2.18f;
            // The local calories holds only this step's share. The field on the left is the
            // running total of the record.
            this.calories += (calories * extraFactor);
            stepCalories.setText(Html.fromHtml("<big>" + ChartUtils.floatToString(Math.round(this.calories * 1000) / 1000.0f) + "</big>"));
        } else {
            stepCalories.setText(Html.fromHtml("<big>0</big>"));
        }
        // This must be stored even on the zero branch, because the next stride rate is measured
        // from it.
        lastStatsTime = ms;

        // Plan type 1 is left out here because its progress is driven by the oxygen ticks in
        // handleMessage.
        if (getIntent().getBooleanExtra("isForPlan", false)) {
            if (plan.getPlanType() != 1) this.updateTodayProgress();
        }
    }

    private void newSportsRecord() {
        // The counters of the closing record are added to the prev totals before being zeroed, so
        // updateTodayProgress keeps seeing the day's full amount.
        sportsRecord = new ProgressRecord();
        stepCount = 0;

        prevCalories = prevCalories + calories;
        calories = 0;

        prevSeconds = prevSeconds + elapsedSeconds;
        elapsedSeconds = 0;

        prevMixedSeconds = prevMixedSeconds + mixedSeconds;
        mixedSeconds = 0;

        sportsRecord.setUserId((long) CheckDataHolder.getInstance().getReport().getUser().getId());
        sportsRecord.setBeginTime(new Date());
        // Segmented walk/run items are stored with 1000 added to their id, so item 5 is saved as
        // 1005. Other exercises keep their own id.
        sportsRecord.setSportsId(sportsItem instanceof SportsItem ? sportsItem.getId() + 1000 : sportsItem.getId());

    }

    public void btnStepResumeTimmer_onClick(View view) {
        findViewById(R.id.btnStepSuspendTimmer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnStepResumeTimmer).setVisibility(View.GONE);
        // Each call (re)starts step counting through PedometerStart, except for "other" sports, which have no step
        // counting.
        if (!sportsLayout.getTag().equals("other")) {
            new Thread(new StartPedometerTask(this)).start();
        }
        // Only a timer that is still running is unpaused. A stopped timer is never restarted here.
        if (sportsTimer != null && sportsTimer.isRunning()) {
            sportsTimer.setPaused(false);
        }
        // Start paths call this with null, so the resume sound plays only for a real button press.
        if (view != null) {
            playAudio("audios/sports_audio_resume");
        }
    }

    public void btnStepStartTimmer_onClick(View view) {
        // Ignored until initSportsMode has run, because the record, pace settings and panels are
        // not ready before that.
        if (!isReady) return;
        if (!sportsLayout.getTag().equals("other")) {
            ServiceStarter.startServices(this, PedometerService.class);
        }
        if (sportsLayout.getTag().equals("walk_and_run")) {
            // -1 matches no segment, so the first updateMixedSports call announces segment 0.
            lastSegmentIndex = -1;
        }

        // Zero marks the oxygen guide as still in warm-up. The warm-up branch of message 5 sets
        // the real start time.
        startTime = 0;

        findViewById(R.id.btnStepStartTimmer).setVisibility(View.GONE);
        findViewById(R.id.btnStepStopTimmer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnStepSuspendTimmer).setVisibility(View.VISIBLE);
        findViewById(R.id.btnStepResumeTimmer).setVisibility(View.GONE);
        String sportsMode = getIntent().getStringExtra("sportsMode");
        // The mode extra selects which tick code the new timer uses: none for free, 3 for time, 4
        // for calorie, 5 for the oxygen guide. These are the codes handleMessage maps to
        // updateTimeProgress, updateCalorieProgress and the oxygen stages.
        if (sportsMode.equalsIgnoreCase("free")) {
            this.startFreeSports();
        } else if (sportsMode.equalsIgnoreCase("time")) {
            showPanel(R.id.vw_time_progress);
            // Any earlier timer is stopped before a new one is made, so two timers never tick into
            // the same handlers.
            if (this.sportsTimer != null) {
                this.sportsTimer.setRunning(false);
            }
            // The record is opened before the timer starts, so the first tick already has a record
            // and zeroed counters.
            this.newSportsRecord();
            playAudio("audios/sports_audio_begin");
            btnStepResumeTimmer_onClick(null);
            this.sportsTimer = new SportsTimerThread(this);
            this.sportsTimer.setRunning(true);
            this.sportsTimer.setTickMessage(3);
            this.sportsTimer.start();
        } else if (sportsMode.equalsIgnoreCase("calorie")) {
            showPanel(R.id.vw_calorie_progress);
            if (this.sportsTimer != null) {
                this.sportsTimer.setRunning(false);
            }
            this.newSportsRecord();
            playAudio("audios/sports_audio_begin");
            btnStepResumeTimmer_onClick(null);
            this.sportsTimer = new SportsTimerThread(this);
            this.sportsTimer.setRunning(true);
            this.sportsTimer.setTickMessage(4);
            this.sportsTimer.start();
        } else if (sportsMode.equalsIgnoreCase("oxygen") || sportsMode.equalsIgnoreCase("plan")) {
            // Plan type 3 is a segmented walk/run plan. Even in oxygen or plan mode, it runs as
            // free sports with its own timer instead of the oxygen guide.
            boolean isWalkOrRun = false;
            if (this.plan != null) {
                int plan = this.plan.getPlanType();
                if (plan == 3) {
                    isWalkOrRun = true;
                }

            }
            if (isWalkOrRun) {
                this.startFreeSports();
            } else {
                showPanel(R.id.vw_oxygen_sports_guide);
                if (this.sportsTimer != null) {
                    this.sportsTimer.setRunning(false);
                }
                // The heart-rate readings restart for each oxygen session, so the saved average
                // covers only this session.
                if (this.heartRateList != null) {
                    this.heartRateList.clear();
                }
                this.heartRateList = new ArrayList<Integer>();

                // Stage 0 is warm-up. The bar highlights it before the first tick arrives.
                this.oxygenStage = 0;
                OxygenSportsBar bsb = (OxygenSportsBar) this.findViewById(R.id.barOxygenSports);
                bsb.setSelectedIndex(this.oxygenStage);
                bsb.postInvalidate();
                this.newSportsRecord();

                btnStepResumeTimmer_onClick(null);
                this.sportsTimer = new SportsTimerThread(this);
                this.sportsTimer.setRunning(true);
                this.sportsTimer.setTickMessage(5);
                this.sportsTimer.start();
                playAudio("audios/sports_audio_warmup");

                TextView heartRateText = (TextView) findViewById(R.id.txtHeartRate);
                heartRateText.setText("--");
                heartRateText.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    private void startFreeSports() {
        btnStepResumeTimmer_onClick(null);
        playAudio("audios/sports_audio_begin");
        showPanel(R.id.vw_sports_free);
        newSportsRecord();
        // Pedometer-only free sports get no timer, since their stats are driven by step events.
        // Segmented, "other" and plan type 3 sessions need the timer's elapsed time, with tick
        // code -1.
        if (sportsLayout.getTag().equals("walk_and_run") || sportsLayout.getTag().equals("other") || (this.plan != null && this.plan.getPlanType() == 3)) {
            if (this.sportsTimer != null) {
                this.sportsTimer.setRunning(false);
            }
            this.sportsTimer = new SportsTimerThread(this);
            this.sportsTimer.setRunning(true);
            this.sportsTimer.setTickMessage(-1);
            this.sportsTimer.start();
        }
    }

    public void btnStepStopTimmer_onClick(View view) {
        // The pedometer stop is broadcast for both suspend and full stop.
        Intent intent = new Intent(getPackageName() + ".PedometerStop");
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        sendBroadcast(intent);

        // Only the suspend button takes this branch. Any other view, or null, is a full stop that
        // resets the buttons and stops the service.
        if (view != null && view.getId() == R.id.btnStepSuspendTimmer) {
            findViewById(R.id.btnStepSuspendTimmer).setVisibility(View.GONE);
            findViewById(R.id.btnStepResumeTimmer).setVisibility(View.VISIBLE);
            if (sportsTimer != null && sportsTimer.isRunning()) {
                sportsTimer.setPaused(true);
            }
            playAudio("audios/sports_audio_suspend");
        } else {
            if (sportsTimer != null && sportsTimer.isRunning()) {
                sportsTimer.setRunning(false);
            }

            ((View) findViewById(R.id.btnStepStartTimmer).getParent()).setVisibility(View.VISIBLE);
            if (sportsLayout.getTag().equals("walk_and_run")) {
                ((View) ((TextView) findViewById(R.id.txtMixedSportsTimmer)).getParent()).setVisibility(View.GONE);
            }
            findViewById(R.id.btnStepStartTimmer).setVisibility(View.VISIBLE);
            findViewById(R.id.btnStepStopTimmer).setVisibility(View.GONE);
            findViewById(R.id.btnStepSuspendTimmer).setVisibility(View.GONE);
            findViewById(R.id.btnStepResumeTimmer).setVisibility(View.GONE);

            this.stopService(new Intent(this, PedometerService.class));
            findViewById(R.id.btnStopWarmUp).setVisibility(View.GONE);
        }

        // The record gets only this record's steps and calories. The prev totals are kept apart
        // for today's progress.
        sportsRecord.setEndTime(new Date());
        sportsRecord.setStepCount(stepCount);
        sportsRecord.setCalories(calories);

        // The average uses integer division. For example, readings 72, 75 and 80 give 227 / 3 =
        // 75.
        if (heartRateList != null && heartRateList.size() > 0) {
            int avgRate = 0;
            for (Integer val : (List<Integer>) heartRateList) {
                avgRate += val;
            }
            avgRate = avgRate / heartRateList.size();
            sportsRecord.setHeartRate(avgRate);
        }

        String sportsMode = getIntent().getStringExtra("sportsMode");
        if (sportsMode.equals("oxygen") || sportsMode.equals("plan")) {
            // Oxygen time is saved only after warm-up has ended, counted in seconds from
            // startTime.
            if (startTime > 0) {
                sportsRecord.setOxygenSportsTime((new Date().getTime() - startTime) / 1000);

                findViewById(R.id.btnStopWarmUp).setVisibility(View.GONE);
                findViewById(R.id.btnCheckHeartRate).setVisibility(View.GONE);
            }
        }

        // A suspend also saves the current record, with the flag false, so no result dialog is
        // shown. A full stop passes true.
        taskRunner.addPendingTask(new SaveSportsRecordTask(this, view == null || view.getId() != R.id.btnStepSuspendTimmer));
        taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_save);

    }

    public void btnStopWarmUp_onClick(View view) {
        LinearLayout panel = (LinearLayout) getLayoutInflater().inflate(R.layout.sports_guide_dialog_stop_warmup, null);
        TextView heartRateRangeText = (TextView) panel.findViewById(R.id.txtHeartRateRange);
        // The range is shown as "low~high" followed by the heart-rate unit string.
        heartRateRangeText.setText(heartRateRange.getLowRate() + "~" + heartRateRange.getHighRate() + getResources().getString(R.string.heart_rate_chi_unit));
        Dialog dialog = this.createDialogFromRes(R.string.btn_stop_warm_up, panel);
        panel.findViewById(R.id.btnCancel).setOnClickListener(new DismissDialogListener(this, dialog));
        panel.findViewById(R.id.btnOK).setOnClickListener(new ConfirmResetListener(this, dialog));
        panel.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Cleanup stops the step receiver, the pedometer service and the timer, so nothing keeps
        // counting once the screen is gone.
        super.onDestroy();

        if (this.stepReceiver != null) {
            unregisterReceiver(this.stepReceiver);
        }

        this.stopService(new Intent(this, PedometerService.class));
        if (sportsTimer != null) {
            sportsTimer.setRunning(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) { // HeartRate CheckRequest Callback
            if (resultCode == 1) {
                // Only positive readings go into the average. A missing extra reads as 0 and is
                // not added.
                int heartRateVal = data.getIntExtra("heartRate", 0);
                if (heartRateVal > 0) heartRateList.add(heartRateVal);
                if (CheckDataHolder.getInstance().getSettings().getPlaySportsSound() == 1) {
                    playAudio("audios/audio_hr");
                    NumberAnnouncer.announceNumber(this, new Integer(heartRateVal).toString());
                    playAudio("audios/hr_unit");
                }

                TextView heartRate = (TextView) findViewById(R.id.txtHeartRate);
                String value = "<font color=\"#009000\">" + getResources().getString(R.string.msg_sports_heart_rate_good) + "</font>";
                int heartRateColor = getResources().getColor(R.color.good_color);
                // Below the low rate is flagged low, above the high rate is flagged high, and
                // anything between, ends included, counts as in range.
                if (heartRateVal < heartRateRange.getLowRate()) {
                    value = "<font color=\"#ff0000\">" + getResources().getString(R.string.msg_sports_heart_rate_low) + "</font>";
                    heartRateColor = getResources().getColor(R.color.level_1_color);
                    playAudio("audios/sports_audio_hr_too_low");
                } else if (heartRateVal > heartRateRange.getHighRate()) {
                    value = getResources().getString(R.string.msg_sports_heart_rate_high);
                    heartRateColor = getResources().getColor(R.color.red_color);
                    playAudio("audios/sports_audio_hr_too_high");
                } else {
                    playAudio("audios/sports_audio_hr_in_range");
                }

                // The templates may hold ${VALUE}, ${MIN} and ${MAX}, and each is filled with an
                // enlarged number.
                value = value.replace("${VALUE}", "<big>" + heartRateVal + "</big>").replace("${MIN}", "<big>" + heartRateRange.getLowRate() + "</big>")
                        .replace("${MAX}", "<big>" + heartRateRange.getHighRate() + "</big>");
                heartRate.setText("" + heartRateVal);
                heartRate.setTextColor(heartRateColor);
                showMessage(value, 1, new HeartRateCallback(this));
            } else {
                // A result code other than 1 restarts the stage clock from now. This undoes the
                // Long.MIN_VALUE set when the check began, so the stage's 180 seconds count again
                // from zero.
                sportsTimer.setStartTime(new Date().getTime());
            }
        } else if (requestCode == 2) {
            if (resultCode == 1) {
                // Request 2 is the warm-up check started by startWarmUpHeartRateCheck. Its reading
                // is shown but not added to the session average.
                int heartRateVal = data.getIntExtra("heartRate", 0);
                TextView heartRate = (TextView) findViewById(R.id.txtHeartRate);
                String value = "<font color=#009000>" + getResources().getString(R.string.msg_warmup_heart_rate_good) + "</font>";
                int heartRateColor = getResources().getColor(R.color.good_color);
                if (heartRateVal < heartRateRange.getLowRate()) {
                    value = "<font color=\"#ff0000\">" + getResources().getString(R.string.msg_warmup_heart_rate_low) + "</font>";
                    heartRateColor = getResources().getColor(R.color.level_1_color);
                } else if (heartRateVal > heartRateRange.getHighRate()) {
                    value = getResources().getString(R.string.msg_warmup_heart_rate_high);
                    heartRateColor = getResources().getColor(R.color.red_color);
                }

                value = value.replace("${VALUE}", "<big>" + heartRateVal + "</big>").replace("${MIN}", "<big>" + heartRateRange.getLowRate() + "</big>")
                        .replace("${MAX}", "<big>" + heartRateRange.getHighRate() + "</big>");
                // Only a reading at or above the low rate is shown on screen and hides the
                // stop-warm-up button.
                if (heartRateVal >= heartRateRange.getLowRate()) {
                    heartRate.setText("" + heartRateVal);
                    heartRate.setTextColor(heartRateColor);
                    findViewById(R.id.btnStopWarmUp).setVisibility(View.GONE);
                }
                showMessage(value, 1, new SportsTimeCallback(this, heartRateVal));
            } else {
                // The timer was paused when this check started. Here it is unpaused when the check
                // returns without result code 1.
                sportsTimer.setPaused(false);
            }

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message codes: 2 steps, 3 time, 4 calorie, 5 oxygen stages, 6 calories for "other", 7
        // segment display, 8 segment seconds, 9 initSportsMode, 11 record saved, 13 pedometer
        // setting saved, and 10/12/14 errors.
        if (msg.what == 2) {
            long ms = msg.getData().getLong("time");
            this.updateStats(ms);
        } else if (msg.what == 3) {
            this.updateTimeProgress();
        } else if (msg.what == 4) {
            this.updateCalorieProgress();
        } else if (msg.what == 5) {

            TextView timmerText = (TextView) findViewById(R.id.txtOxygenSportsTimmer);
            long mill = new Date().getTime();
            if (oxygenStage == 0) {
                // 热身
                View btnStopWarmUp = findViewById(R.id.btnStopWarmUp);
                btnStopWarmUp.setVisibility(View.VISIBLE);
                // Warm-up lasts 60 × 15 = 900 seconds from the timer's start time. For example,
                // 300 seconds in leaves 600 seconds to show.
                long remain = 60 * 15 - (mill - sportsTimer.getStartTime()) / 1000;
                if (remain > 0) {
                    String remainDisplay = getResources().getString(R.string.lbl_warm_up_remain) + DateTimeUtil.formatDuration(this, remain, true, false);
                    timmerText.setText(remainDisplay);
                } else {
                    // When warm-up ends, the oxygen time starts from now and stage 1 begins. Stage
                    // 1 is handled by the odd-stage code further down in the same tick.
                    btnStopWarmUp.setVisibility(View.GONE);
                    this.startTime = new Date().getTime();
                    enterOxygenStage(1);
                }
            }
            // While still in warm-up, the tick ends here.
            if (oxygenStage <= 0) {
                return false;
            }

            if (oxygenStage % 2 == 1) {
                // Odd stages are heart-rate-check phases. A start time at or below 0 means a check
                // screen is open, so the phase is held.
                if (sportsTimer.getStartTime() > 0) {
                    long startTimeMs = mill - sportsTimer.getStartTime();

                    long passedSeconds = startTimeMs / 1000;

                    // After 180 seconds the check phase moves on to the next even stage. That
                    // restarts the clock and closes any open alert.
                    if (passedSeconds >= 180) {
                        OxygenSportsBar bsb = (OxygenSportsBar) this.findViewById(R.id.barOxygenSports);
                        bsb.setSelectedIndex(++oxygenStage);
                        bsb.postInvalidate();
                        sportsTimer.setStartTime(new Date().getTime());
                        playAudio("audios/sports_audio_sports_10_min");
                        findViewById(R.id.btnCheckHeartRate).setVisibility(View.GONE);
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                            currentDialog = null;
                        }
                    } else {
                        // Between checks, a reminder is given at seconds 18, 33, 48 and so on,
                        // every 15 seconds from second 18.
                        if (passedSeconds > 14) {
                            if (passedSeconds % 15 == 3) {
                                playAudio("audios/sports_audio_hr_test");
                                showOxygenCheckAlert();
                            }
                        }
                    }
                }
            } else {
                // Even stages are 600-second exercise blocks, timed from the start time set when
                // the stage began.
                long passedSeconds = (mill - sportsTimer.getStartTime()) / 1000;
                long remain = 60 * 10 - passedSeconds;
                if (remain <= 0) {
                    int sportsMinutes = 0;
                    // Each odd stage below the current one counts as a finished 10-minute block.
                    // Stage 2 gives 10 minutes and stage 4 gives 20.
                    for (int i = 1; i < oxygenStage; i += 2) {
                        sportsMinutes += 10;
                    }
                    // With a 30-minute target, the session ends when stage 6 finishes. Until then,
                    // a new check stage follows.
                    if (sportsMinutes >= this.targetMinutes) {
                        timmerText.setText("");
                        findViewById(R.id.btnCheckHeartRate).setVisibility(View.GONE);

                        playAudio("audios/sports_audio_done");
                        btnStepStopTimmer_onClick(null);
                    } else {
                        enterOxygenStage(++oxygenStage);
                    }
                } else {
                    timmerText.setText(getResources().getString(R.string.lbl_oxygen_sports_remain) + DateTimeUtil.formatDuration(this, remain, true, false));
                }

                // Plan progress for plan types other than 2 is refreshed here using seconds since
                // warm-up ended, check phases included.
                if (getIntent().getBooleanExtra("isForPlan", false)) {
                    if (plan.getPlanType() != 2) {
                        if (startTime > 0) {
                            elapsedSeconds = (new Date().getTime() - startTime) / 1000;
                        }
                        updateTodayProgress();
                    }
                }
            }

        } else if (msg.what == 7) {
            updateMixedSports();
        } else if (msg.what == 6) {
            // Per-minute rate per unit of weight, from the item's rate, level and weight. For
            // example, rate 300, level 1 and weight 60 give 300 / 3600 ≈ 0.0833.
            float calorieRate = sportsItem.getRate() / (sportsItem.getLevel() * 60.0F * sportsItem.getWeight());
            long seconds = sportsTimer.getElapsedSeconds();
            TextView txtSportsTime = (TextView) findViewById(R.id.txtSportsTime);
            txtSportsTime.setText(DateTimeUtil.formatDuration(this, seconds, true, false));
            UserInfo userInfo = CheckDataHolder.getInstance().getReport().getUser();
            if (userProfile == null) {
                DatabaseHelper db = new DatabaseHelper(this);
                userProfile = db.loadLatestUserHeightWeight(userInfo.getId());
                db.close();
                if (userProfile == null) {
                    userProfile = new UserSyncInfo();
                    userProfile.setWeight(70.0F);
                }
            }

            // Worked from the total time rather than added per tick. For example, 600 seconds at
            // 0.0833 for a 70 kg user gives 10 × 0.0833 × 70 ≈ 58.3.
            calories = seconds / 60.0f * calorieRate * userProfile.getWeight();
            TextView txtSportsCalories = (TextView) sportsLayout.findViewById(R.id.txtSportsCalories);
            float displayCalories = Math.round(1000.0f * calories) / 1000.0f;
            txtSportsCalories.setText(Html.fromHtml("<big>" + ChartUtils.floatToString(displayCalories) + "</big>"));
            if (getIntent().getBooleanExtra("isForPlan", false)) {
                if (plan.getPlanType() == 2) {
                    this.updateTodayProgress();
                }
            }
        } else if (msg.what == 8) {
            // Seconds of the segmented session, counted by plan type 3 progress in
            // updateTodayProgress.
            mixedSeconds = sportsTimer.getElapsedSeconds();
            updateTodayProgress();
        } else if (msg.what == 9) {
            // This is the only place initSportsMode is called, and initSportsMode ends by starting
            // the session.
            this.showContent();
            this.initSportsMode();

        } else if (msg.what == 11) {
            this.showContent();
            boolean showRemark = msg.getData().getBoolean("showResultDialog");
            if (showRemark) {
                // The template is picked by plan: none gives the normal text, type 2 weight, type
                // 1 oxygen, and any other type the last one.
                String remark = plan == null ? getResources().getString(R.string.dlg_sports_result_normal) : (plan.getPlanType() == 2 ? getResources().getString(R.string.dlg_sports_result_weight)
                        : (plan.getPlanType() == 1 ? getResources().getString(R.string.dlg_sports_result_oxygen) : getResources().getString(R.string.dlg_sports_result_bp)));
                remark = remark.replace("${MINUTES}", DateTimeUtil.formatDuration(this, (sportsRecord.getEndTime().getTime() - sportsRecord.getBeginTime().getTime()) / 1000, false, true));
                remark = remark.replace("${CALORIE}", "<big>" + ChartUtils.floatToString(Math.round(sportsRecord.getCalories() * 100) / 100.0f) + "</big>");
                // Oxygen time is shown in whole minutes. For example, 754 seconds shows 12.
                remark = remark.replace("${OXYGEN_MINUTES}", "<big>" + ((int) (sportsRecord.getOxygenSportsTime() / 60)) + "</big>");
                // Weight is worked out as calories divided by 7.7. For example, 385 gives 50.0.
                remark = remark.replace("${WEIGHT}", "<big>" + ChartUtils.floatToString(Math.round((sportsRecord.getCalories() / 7.7f) * 100) / 100.0f) + "</big>");
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_today_percent);
                // The percentage is green at 95 or more and red below, taken from the today
                // progress bar's current value.
                remark = remark.replace("${PERCENT}", "<big><font color=\"" + (progressBar.getProgress() >= 95 ? "#00f900" : "#f90000") + "\">"
                        + ChartUtils.floatToString(Math.round(progressBar.getProgress() * 10) / 10.0f) + "%</font></big>");
                if ("other".equals(sportsLayout.getTag())) {
                    remark = remark.replace("${STEP_REMARK}", "");
                } else {
                    remark = remark.replace(
                            "${STEP_REMARK}",
                            getResources().getString(R.string.dlg_sports_result_step).replace("${STEP_COUNT}", "<big>" + sportsRecord.getStepCount() + "</big>")
                                    .replace("${METER}", "<big>" + ChartUtils.floatToString(Math.round(sportsRecord.getDistance() * 100) / 100.0f) + "</big>"));
                }
                showMessage(remark, 1, new BackKeyCallback(this));
                if (getIntent().getBooleanExtra("isForPlan", false)) {
                    if (CheckDataHolder.getInstance().getSettings().getPlaySportsSound() == 1) {
                        // The music queue is cleared before the goal result is announced, so the
                        // announcement is not queued behind earlier prompts.
                        sendBroadcast(new Intent(getPackageName() + ".MusicClearQueue"));
                        if (progressBar.getProgress() >= 100) playAudio("audios/sports_audio_today_goal_completed");
                        else {
                            playAudio("audios/sports_audio_goal_percent");
                            NumberAnnouncer.announceNumber(this, ChartUtils.floatToString(Math.round(progressBar.getProgress() * 10) / 10.0f));
                        }
                    }
                }
            }

            // The sync and upload run after every save result, whether or not the dialog was
            // shown. The upload runs on its own thread.
            UserDataSync.sync(this, CheckDataHolder.getInstance().getGuestUser());
            UserDataSync.sync(this, CheckDataHolder.getInstance().getReport().getUser());

            Map params = sportsService.getValues();
            String url = getResources().getString(R.string.ph_debug_url) + "/mobiDataSync.action?method=saveSportsRecord";
            UserDataSync.addServerIp(this, params);

            DataSyncTask mobidataSyncThread = new DataSyncTask(this, params, url);

            new Thread(mobidataSyncThread).start();

        } else if (msg.what == 13) {
            ToastUtil.showToastRes(HaveSportsActivity.this, R.string.msg_pedometer_setting_success);
            showContent();

        } else if (msg.what == 10 || msg.what == 12 || msg.what == 14) {
            showContent();
            // These codes hide the progress and show the default network error prompt.
            taskRunner.showErrorPrompt(-1);
        }
        return false;
    }

    private void updateTodayProgress() {
        // Outside plan sessions this does nothing. Plan type 2 counts calories against the daily
        // goal. Type 3 counts segment seconds, and any other type counts oxygen seconds, against
        // the day's minutes.
        if (getIntent().getBooleanExtra("isForPlan", false)) {
            float completePlan;
            float totalPlan;
            // 类型 2 按卡路里计算，其余按运动时长计算
            if (plan.getPlanType() == 2) {
                totalPlan = plan.getDailySportsCalories();
                completePlan = prevCalories + calories;
            } else if (plan.getPlanType() == 3) {
                totalPlan = this.todayRecord.getMinutes() * 60;
                completePlan = prevMixedSeconds + mixedSeconds;
            } else {
                totalPlan = this.todayRecord.getMinutes() * 60;
                completePlan = prevSeconds + elapsedSeconds;
            }

            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The bar width is the screen width minus 160 dp. On screens too narrow for that, 100
            // pixels are used instead.
            int w_screen = (int) (dm.widthPixels - 160 * dm.density);
            if (w_screen <= 0) w_screen = 100;

            ProgressBar progressView1 = (ProgressBar) findViewById(R.id.pb_today_percent);
            TextView txtTodayPercent = (TextView) findViewById(R.id.txtTodayPercent);
            TextView txtTodayGoal = (TextView) findViewById(R.id.txtTodayGoal);

            progressView1.setProgress(w_screen, completePlan, totalPlan);
            // A zero total is treated as 1 to avoid dividing by zero. For example, 900 of 1800
            // seconds gives 50.0.
            float percent = Math.round(100.0f * completePlan / (totalPlan == 0 ? 1 : totalPlan) * 100) / 100.0f;
            // The text is capped at 100%, while the bar above receives the raw amounts.
            if (percent > 100) percent = 100;
            if (plan.getPlanType() == 2) {
                txtTodayGoal.setText(ChartUtils.floatToString(Math.round(((float) totalPlan) * 100) / 100.0f) + this.getResources().getString(R.string.lbl_calories_unit) + "(" + sportsItem.getName() + ")");
                txtTodayPercent.setText(ChartUtils.floatToString(Math.round(percent * 10) / 10.0f) + "%(" + ChartUtils.floatToString(Math.round(completePlan * 100) / 100.0f)
                        + this.getResources().getString(R.string.lbl_calories_unit) + ")");
            } else {
                txtTodayGoal.setText(this.todayRecord.getMinutes() + this.getResources().getString(R.string.lbl_minutes) + "(" + sportsItem.getName() + ")");
                txtTodayPercent.setText(ChartUtils.floatToString(Math.round(percent * 10) / 10.0f) + "%(" + DateTimeUtil.formatDuration(this, (long) completePlan, false, false) + ")");
            }

        }
    }

    private void updateMixedSports() {
        // The segment time row becomes visible on the first segment tick. A full stop hides it
        // again.
        View predictView = (View) ((TextView) findViewById(R.id.txtMixedSportsTimmer)).getParent();
        predictView.setVisibility(View.VISIBLE);

        TextView txtSportsRemark = (TextView) sportsLayout.findViewById(R.id.txtMixedSportsRemark);
        TextView predictTime = (TextView) sportsLayout.findViewById(R.id.txtMixedSportsTimmer);
        SportsItem sportsItem = (SportsItem) this.sportsItem;
        // Both lists are comma-separated and read by the same index, so the sports list needs at
        // least as many entries as the minutes list. Minutes may be fractional, such as "1.5".
        String[] allMinutes = sportsItem.getMinutes().split(",");
        String[] allModes = sportsItem.getSports().split(",");
        int minutes = 0;
        // Segment ends are added up in seconds, cycling through the list, until one passes the
        // elapsed time. For example, with "5,2" at 800 seconds the ends are 300, 420, 720 and 840.
        // That gives i = 3 (entry 1) with 40 seconds left.
        for (int i = 0; ; i++) {
            minutes += Float.parseFloat(allMinutes[i % allMinutes.length]) * 60;
            if (minutes > sportsTimer.getElapsedSeconds()) {
                minutes -= sportsTimer.getElapsedSeconds();
                // A new segment updates the plan text, announces the mode and its minutes, and
                // records the index and mode. updateStats reads that mode for step length and run
                // calories.
                if (i != lastSegmentIndex) {
                    // 进入新的运动分段
                    String sportsMode = getIntent().getStringExtra("sportsMode");
                    int sportsMinutes = -1;
                    if ("oxygen".equals(sportsMode) || "time".equals(sportsMode)) {
                        sportsMinutes = getIntent().getIntExtra("sportsMinutes", -1);
                    }
                    txtSportsRemark.setText(Html.fromHtml(sportsHelper.buildPlanText((SportsItem) sportsItem, i % allMinutes.length, sportsMinutes)));
                    String audioFile = null;
                    if (allModes[i % allMinutes.length].equals("run")) {
                        audioFile = "sports_audio_run";
                    } else if (allModes[i % allMinutes.length].equals("walk")) {
                        audioFile = "sports_audio_walk";
                    }
                    playAudio("audios/" + audioFile);
                    if (CheckDataHolder.getInstance().getSettings().getPlaySportsSound() == 1) {
                        NumberAnnouncer.announceNumber(this, allMinutes[i % allMinutes.length]);
                        playAudio("audios/audio_minutes");
                    }

                    lastSegmentIndex = i;
                    currentSegmentMode = allModes[i % allMinutes.length];
                }

                SportsSummary item = sportsHelper.findSportByName(this.currentSegmentMode);
                // This shows the current segment's exercise name and its remaining seconds.
                predictTime.setText(item.getName() + " " + DateTimeUtil.formatDuration(this, minutes, false, false));
                break;
            }
        }
    }

    private void updateTimeProgress() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int w_screen = (int) (dm.widthPixels - 120 * dm.density);
        if (w_screen <= 0) w_screen = 100;
        // Without a timer, progress counts as 0.
        long progress = sportsTimer == null ? 0 : sportsTimer.getElapsedSeconds();

        // Reaching the goal caps progress at the target, ends the session and plays the done
        // sound, all on this same tick.
        if (progress >= this.targetMinutes * 60) {
            progress = this.targetMinutes * 60;
            sportsTimer.setRunning(false);
            playAudio("audios/sports_audio_done");
            btnStepStopTimmer_onClick(null);
        }

        ProgressBar pb = (ProgressBar) this.findViewById(R.id.vw_time_progress_prog);
        pb.setProgress(w_screen, progress, this.targetMinutes * 60);

        // Rounded to one decimal. For example, 450 seconds of a 30-minute goal gives 25.0%.
        float percent = Math.round(100.0f * progress / (this.targetMinutes * 60) * 10) / 10.0f;
        TextView txtRemark = (TextView) this.findViewById(R.id.txtTimeProgRemark);
        String msg = this.getResources().getString(R.string.msg_time_prog_remark);
        msg = msg.replace("${MINUTES}", DateTimeUtil.formatDuration(this, progress, false, false));
        msg = msg.replace("${PERCENT}", percent + "%");
        txtRemark.setText(msg);
    }

    private void updateCalorieProgress() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int w_screen = (int) (dm.widthPixels - 120 * dm.density);
        if (w_screen <= 0) w_screen = 100;
        // In calorie mode the progress comes from the step-based calorie total in updateStats.
        float progress = calories;

        // Reaching the calorie goal stops the timer and runs a full stop, which saves the record.
        if (progress >= this.targetCalories) {
            sportsTimer.setRunning(false);
            btnStepStopTimmer_onClick(null);
            playAudio("audios/sports_audio_done");
        }

        ProgressBar pb = (ProgressBar) this.findViewById(R.id.vw_calorie_progress_prog);
        pb.setProgress(w_screen, progress, this.targetCalories);

        // The percentage is capped at 100, because steps can push calories past the goal before
        // this check runs.
        float percent = Math.round(100.0f * progress / this.targetCalories * 10) / 10.0f;
        if (percent > 100) {
            percent = 100;
        }
        TextView txtRemark = (TextView) this.findViewById(R.id.txtCalorieProgRemark);
        String msg = this.getResources().getString(R.string.msg_calorie_prog_remark);
        msg = msg.replace("${CALORIE}", ChartUtils.floatToString(Math.round(progress * 1000) / 1000.0f));
        msg = msg.replace("${PERCENT}", percent + "%");
        txtRemark.setText(msg);

    }

    private void initSportsMode() {
        String sportsMode = getIntent().getStringExtra("sportsMode");
        // A timer object exists from here on even before the start handler replaces it, so
        // progress methods called below have one to read.
        sportsTimer = new SportsTimerThread(this);
        boolean isWalkOrRun = false;
        if (sportsMode.equalsIgnoreCase("free")) {
            showPanel(R.id.vw_sports_free);
            // In free mode the container holding the free panel is hidden until the session
            // starts.
            View t = (View) findViewById(R.id.vw_sports_free).getParent();
            t.setVisibility(View.GONE);
        } else if (sportsMode.equalsIgnoreCase("time")) {
            showPanel(R.id.vw_time_progress);
            TextView txtDuration = (TextView) findViewById(R.id.txtTimeGoal);
            // If the extra is missing, 40 is shown for both the minute goal and the calorie goal.
            txtDuration.setText("" + getIntent().getIntExtra("sportsMinutes", 40));
            this.updateTimeProgress();
        } else if (sportsMode.equalsIgnoreCase("calorie")) {
            showPanel(R.id.vw_calorie_progress);
            TextView txtCalorie = (TextView) findViewById(R.id.txtCalorieGoal);
            txtCalorie.setText("" + getIntent().getIntExtra("sportsCalorie", 40));
            this.updateCalorieProgress();
        } else if (sportsMode.equalsIgnoreCase("oxygen")) {
        } else if (sportsMode.equalsIgnoreCase("plan")) {
        }

        if (getIntent().getBooleanExtra("isForPlan", false)) {
            findViewById(R.id.vw_today_task_progress).setVisibility(View.VISIBLE);
            updateTodayProgress();
        }

        // Any mode other than oxygen or plan, and any plan type 3, skips the oxygen guide panel.
        if (sportsMode.equalsIgnoreCase("oxygen") || sportsMode.equalsIgnoreCase("plan")) {
        } else {
            isWalkOrRun = true;
        }
        // The oxygen bar is sized from targetMinutes, and its intensity is set only for a stored
        // plan.
        if (plan != null && plan.getPlanType() == 3) isWalkOrRun = true;
        if (!isWalkOrRun) {
            showPanel(R.id.vw_oxygen_sports_guide);
            OxygenSportsBar bsb = (OxygenSportsBar) this.findViewById(R.id.barOxygenSports);
            bsb.setTotalMinutes(this.targetMinutes);
            bsb.setSelectedIndex(0);
            if (plan != null && plan.getId() > 0) {
                bsb.setIntensity(plan.getPlanType());
            }
            bsb.postInvalidate();
        }
        // Step-based exercises show the pedometer settings. The updateStats call here also sets
        // lastStatsTime, so the first step after start gets a stride rate.
        if ("walk".equalsIgnoreCase(sportsItem.getNote()) || "run".equalsIgnoreCase(sportsItem.getNote()) || sportsItem instanceof SportsItem) {
            findViewById(R.id.vw_pedometer_setting).setVisibility(View.VISIBLE);
            updateStats(new Date().getTime());
        }

        // From here the start handler works, and it is called at once, so the session starts as
        // soon as its data is in place.
        isReady = true;
        ImageButton btnAudioSetting = (ImageButton) this.findViewById(R.id.btnAudioSetting);
        if (btnAudioSetting != null) {
            btnAudioSetting.setVisibility(View.GONE);
        }

        this.btnStepStartTimmer_onClick(null);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 3 is Android's home key code. All other keys go to the normal handling.
        if (keyCode != 3) {
            return super.onKeyDown(keyCode, event);
        }
        Button button = (Button) findViewById(R.id.btnStepStopTimmer);
        // With no step counting or no running session, home goes straight to the launcher. A
        // running session asks first. The key is consumed either way.
        if ("other".equals(sportsLayout.getTag()) || button.getVisibility() == View.GONE) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
            return true;
        }
        if (button.getVisibility() == View.VISIBLE) {
            showMessageRes(R.string.sports_home_key_clicked, 12, new ReturnToDesktopCallback(this));
            // 消费掉
        }
        return true;
    }

    public void btnPedometerSetting_onClick(View view) {
        boolean isRun = "walk".equals(sportsItem.getNote());
        LinearLayout table = (LinearLayout) getLayoutInflater().inflate(R.layout.sports_guide_pedometer_setting, null);
        TextView txtStepDistance1 = (TextView) table.findViewById(R.id.txtStepDistence1);
        TextView txtStepDistance2 = (TextView) table.findViewById(R.id.txtStepDistence2);
        // The step lengths for walk (0) and run (1) are shown rounded to two decimals, for example
        // 0.6 and 0.8.
        txtStepDistance1.setText("" + (Math.round(((SessionTiming) recordsByType.get(Integer.valueOf(0))).getStepMeter() * 100) / 100.0f));
        txtStepDistance2.setText("" + (Math.round(((SessionTiming) recordsByType.get(Integer.valueOf(1))).getStepMeter() * 100) / 100.0f));
        Dialog dialog = this.createDialogFromRes(R.string.lbl_sports_setting, table);
        table.findViewById(R.id.btnOK).setOnClickListener(new StepDistanceConfirmListener(this, table, dialog));
        table.findViewById(R.id.btnCancel).setOnClickListener(new CancelDialogListener(this, dialog));

    }

    @Override
    public void onAttachedToWindow() {
        // A keyguard window type is set, where the platform allows it, so that home key presses
        // reach onKeyDown.
        try {
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        super.onAttachedToWindow();
    }

    /**
     * Walk and run step settings keyed by step type 0 and 1, filled by loadPaceSettings and read
     * by updateStats and the settings dialog.
     */
    Map<Integer, SessionTiming> recordsByType;
    private StepDetectedReceiver stepReceiver;
    /**
     * Heart readings from the oxygen checks, averaged into the record on stop.
     */
    private List heartRateList;
    /**
     * Low and high heart rates used for the warnings, the alerts and the warm-up dialog.
     */
    HeartRateRange heartRateRange;

    private SportsPlanHelper sportsHelper;

    // 读取步行(0)与跑步(1)的步长设置，缺省分别为 0.6 与 0.8
    static void loadPaceSettings(HaveSportsActivity activity, DatabaseHelper db) {
        SessionTiming walkPace;
        SessionTiming runPace;
        long userId;
        // An age of 0 reads the settings from the local database by local user id. Otherwise they
        // are queried through sportsService with the remote user id.
        if (CheckDataHolder.getInstance().getAge() == 0) {
            userId = CheckDataHolder.getInstance().getReport().getUser().getId();
            walkPace = db.loadPedometerSetting(userId, 0);
            runPace = db.loadPedometerSetting(userId, 1);
        } else {
            userId = CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId();
            walkPace = activity.sportsService.queryPedometerSetting(userId, 0);
            runPace = activity.sportsService.queryPedometerSetting(userId, 1);
        }
        if (walkPace == null) {
            walkPace = new SessionTiming();
            walkPace.setUserId(userId);
            walkPace.setStepType(0);
            walkPace.setStepMeter(0.6F);
        }
        if (runPace == null) {
            runPace = new SessionTiming();
            runPace.setUserId(userId);
            runPace.setStepType(1);
            runPace.setStepMeter(0.8F);
        }
        // The map is replaced on each load, with each entry keyed by its own step type.
        activity.recordsByType = new HashMap<>();
        activity.recordsByType.put(walkPace.getStepType(), walkPace);
        activity.recordsByType.put(runPace.getStepType(), runPace);
    }

    /** 标题后附上运动方式的说明 */
    private void setModeRemark(String remark) {
        // An empty or missing remark leaves the title unchanged. Otherwise "(remark)" is appended,
        // so "Jog" becomes "Jog(slow)".
        if (remark == null || remark.length() == 0) return;
        TextView title = (TextView) findViewById(R.id.txtSportsPanelTitle);
        title.setText(title.getText() + "(" + remark + ")");
    }

    /** 今日进度与计步设置在模式确定后才显示 */
    private void initGuideViews() {
        findViewById(R.id.vw_today_task_progress).setVisibility(View.GONE);
        findViewById(R.id.vw_pedometer_setting).setVisibility(View.GONE);
    }

    /** 不结束运动：取消键已关上确认框（CustomDialogActivity），计时照常进行，没有别的要恢复 */
    static void dismissStopDialog() {
    }

    static void showToast(HaveSportsActivity activity, int resId) {
        ToastUtil.showToastRes(activity, resId);
    }

    static void startWarmUpHeartRateCheck(HaveSportsActivity activity) {
        // The timer is paused while the check screen is open. onActivityResult for request code 2
        // unpauses it when the check comes back without result code 1.
        activity.sportsTimer.setPaused(true);
        Intent intent = new Intent(activity, SportsHeartRateCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isForResult", true);
        // A stored plan (id > 0) passes its type. Without one, 2 is sent, as for the exercise-time
        // check.
        bundle.putInt("sportsType", activity.plan != null && activity.plan.getId() > 0L ? activity.plan.getPlanType() : 2);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 2);
    }

    private void enterOxygenStage(int type) {
        // This is only called with odd stages (1, or one past an even stage), so each call begins
        // a check phase with a fresh clock.
        this.oxygenStage = type;
        sportsTimer.setStartTime(new Date().getTime());
        OxygenSportsBar bsb = (OxygenSportsBar) this.findViewById(R.id.barOxygenSports);
        bsb.setSelectedIndex(this.oxygenStage);
        bsb.postInvalidate();

        TextView timmerText = (TextView) findViewById(R.id.txtOxygenSportsTimmer);
        timmerText.setText(this.getResources().getString(R.string.lbl_oxygen_test_tip));

        findViewById(R.id.btnCheckHeartRate).setVisibility(View.VISIBLE);

        playAudio("audios/sports_audio_hr_test");
        // The check prompt plays and the alert opens at once when the phase begins, before the
        // 15-second reminders start.
        showOxygenCheckAlert();
    }

    private void showOxygenCheckAlert() {
        // Any dialog already open is closed first, so repeated alerts never stack.
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
            this.currentDialog = null;
        }

        String value = this.getResources().getString(R.string.lbl_sports_oxygen_check_alert);
        value = value.replace("${MIN}", "<big>" + heartRateRange.getLowRate() + "</big>");
        value = value.replace("${MAX}", "<big>" + heartRateRange.getHighRate() + "</big>");
        this.showMessage(value, 1, new SportsTickCallback(this));
    }
}
