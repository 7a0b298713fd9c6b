/*
 * Base for pages that play help audio clips. Clips are not played here: enqueueAudio and the
 * toggle broadcast queue, pause, resume and stop intents named after the package. A
 * MusicStateReceiver, registered on the first enqueue, listens for begin, finished and pause
 * broadcasts. Whether a clip plays depends on the stored help-audio setting, a per-page run flag
 * kept in SharedPreferences and a default string resource, and subclasses learn the outcome
 * through onAudioStart and onAudioEnd. prepareExit marks the page destroyed and unregisters both
 * receivers.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.sports.plan.NumberAnnouncer;
import cn.com.callador.pocket_health.mobi.system.service.AudioDownloadService;
import cn.com.callador.pocket_health.mobi.util.HelpAudioUtils;
import cn.com.callador.pocket_health.mobi.util.NotificationHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class AudioActivity extends BaseActivity
{
    private MusicStateReceiver musicReceiver;

    public boolean destroyed;

    LinearLayout progressLayout;

    /**
     * -1 until readRunFlag loads it; after that, 0 on this page class's first ever run and 1 on
     * later runs.
     */
    protected int runFlag;

    /**
     * Clip last sent for playback; it is re-announced through onAudioStart when audio is switched
     * back on.
     */
    protected String currentFileName;

    AudioDownloadReceiver downloadReceiver;

    /** 1 while a help clip plays, 0 after it finished or paused. */
    public int audioState;

    /** Cleared by help pages that have no audio; the audio switch is then not shown. */
    protected boolean audioEnabled = true;

    /**
     * Shows the download progress dialog and starts downloading the help audio package.
     */
    static void downloadAudioPackage(AudioActivity activity)
    {
        // Any open dialog is closed first; the progress dialog then becomes currentDialog and
        // cannot be cancelled.
        if (activity.currentDialog != null && activity.currentDialog.isShowing())
        {
            activity.currentDialog.dismiss();
        }
        activity.progressLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dlg_download_progress, null);
        activity.createDialogFromRes(R.string.msg_downloading, activity.progressLayout);
        activity.currentDialog.setCancelable(false);
        activity.downloadReceiver = new AudioDownloadReceiver(activity, (byte) 0);
        IntentFilter filter = new IntentFilter();
        // Action names are the broadcastPrefix given to the service plus a dot-led suffix; for
        // example, the prefix ending in .audio. plus .DownloadAction gives .audio..DownloadAction.
        // The install action has no .audio part.
        filter.addAction(activity.getPackageName() + ".audio..NoSdcard");
        filter.addAction(activity.getPackageName() + ".audio..DownloadAction");
        filter.addAction(activity.getPackageName() + ".audio..DownloadFailed");
        filter.addAction(activity.getPackageName() + ".audio..DownloadSuccess");
        filter.addAction(activity.getPackageName() + ".AudioInstallSuccess");
        activity.registerReceiver(activity.downloadReceiver, filter);
        String progressText = activity.getResources().getString(R.string.msg_audio_downloading_progress)
                .replace("${PROGRESS}", "0");
        NotificationHelper.showNotification(activity, activity.getResources().getString(R.string.msg_downloading),
                progressText, new Intent(), 1);
        Intent intent = new Intent(activity, AudioDownloadService.class);
        Bundle bundle = new Bundle();
        bundle.putString("downloadUrl", HelpAudioUtils.getHelpAudioBaseUrl(activity));
        bundle.putString("broadcastPrefix", activity.getPackageName() + ".audio.");
        bundle.putString("downloadFileName", "help_audios");
        intent.putExtras(bundle);
        activity.startService(intent);
        // Sent once here so the receiver sees a first DownloadAction as soon as the service
        // starts.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".audio..DownloadAction"));
    }

    private void readRunFlag()
    {
        // Locked on this page so the read and the first-run write happen only once while runFlag
        // is -1.
        synchronized (this)
        {
            if (runFlag == -1)
            {
                SharedPreferences sp = getSharedPreferences("runFlag", 0);
                runFlag = sp.getInt("runFlag_" + this.getClass().getName(), 0);
                // On a first run, 1 is stored for later launches while this instance keeps 0, so
                // first-run defaults apply until the page is recreated.
                if (runFlag == 0)
                {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("runFlag_" + this.getClass().getName(), 1);
                    editor.commit();
                }
            }
        }
        
    }

    /**
     * addToQueue and queue both forward to enqueueAudio; queue passes resId 0, so nothing is
     * broadcast for it when audio is off.
     */
    protected final void addToQueue(String fileName, int resId) {
        enqueueAudio(fileName, resId);
    }

    /**
     * A help clip was queued and plays (or is about to).
     */
    protected abstract void onAudioStart(String fileName);

    protected final void enqueueAudio(String fileName, int resId) {
        if (destroyed)
        {
            return;
        }

        // The receiver is registered when the first clip is queued and kept until prepareExit.
        // readRunFlag here loads the flag when a clip is queued during super.onCreate, before
        // onCreate's own call.
        if (musicReceiver == null)
        {
            readRunFlag();
            IntentFilter filter = new IntentFilter();
            filter.addAction(getPackageName() + ".MusicBegin");
            filter.addAction(getPackageName() + ".MusicFinished");
            filter.addAction(getPackageName() + ".MusicPause");
            musicReceiver = new MusicStateReceiver(this, (byte) 0);
            registerReceiver(musicReceiver, filter);
        }
        // Audio counts as off when the setting is 0 and this is not a first run with default "1";
        // for example, a first run with default "1" and setting 0 still plays. When audio is off,
        // only a positive resId is queued, and onAudioEnd fires at once.
        if (CheckDataHolder.getInstance().getSettings().getPlayHelpAudio() == 0 && (runFlag == 1 || (runFlag == 0 && this.getResources().getString(R.string.play_help_audio_default).equals("0")))) {
            if (resId > 0) {
                Intent intent = new Intent(this.getPackageName() + ".AddMusicQueue");
                intent.putExtra("resId",resId);
                sendBroadcast(intent);
            }
            onAudioEnd(fileName);
        }
        else {
            // groupId also carries the file name; currentFileName is recorded after onAudioStart.
            Intent intent = new Intent(this.getPackageName() + ".AddMusicQueue");
            intent.putExtra("fileName", fileName);
            intent.putExtra("groupId",fileName);
            sendBroadcast(intent);
            onAudioStart(fileName);
            currentFileName = fileName;
        }
    }

    /**
     * The clip is over: finished, paused, or skipped at once because help audio is off.
     */
    protected abstract void onAudioEnd(String fileName);

    public void btnAudioSetting_onClick(View view) {
        // Toggling is allowed when the default is not "0", audio is already on, or the audio
        // package is ready; otherwise the user is asked to download it.
        boolean canToggle = !getResources().getString(R.string.play_help_audio_default).equals("0") || (CheckDataHolder.getInstance().getSettings().getPlayHelpAudio() != 0 || HelpAudioUtils.isHelpAudioReady(this));

        if (canToggle) {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            // 1 minus the value swaps 0 and 1, so the setting is expected to hold only those; the
            // new value is saved at once.
            CheckDataHolder.getInstance().getSettings().setPlayHelpAudio(1 - CheckDataHolder.getInstance().getSettings().getPlayHelpAudio());
            dbHelper.saveAppConf(CheckDataHolder.getInstance().getSettings());
            dbHelper.close();
            updateAudioButton();
            if (CheckDataHolder.getInstance().getSettings().getPlayHelpAudio() == 0)
            {
                sendBroadcast(new Intent(this.getPackageName() + ".PauseMusic"));
            }
            else
            {
                if (this.currentFileName != null) {
                    onAudioStart(this.currentFileName);
                }
                sendBroadcast((new Intent(this.getPackageName() + ".ResumeMusic")));
            }
        }
        else {
            this.showMessageRes(R.string.msg_down_audio_package, 3, new DownloadPromptListener(this));
        }
    }

    private void updateAudioButton() {
        if (CheckDataHolder.getInstance().getSettings() == null) {
            return;
        }
        // Same condition onCreate uses to add the audio_play layout; without it, the button lookup
        // would find no view.
        if (audioEnabled && (runFlag == 1 || (this.getResources().getString(R.string.play_help_audio_default).equals("0")))) {
            ImageButton audioBtn = (ImageButton)this.findViewById(R.id.btnAudioSetting);
            if (CheckDataHolder.getInstance().getSettings().getPlayHelpAudio() == 0) {
                audioBtn.setImageResource(R.drawable.audio_off);
            }
            else {
                audioBtn.setImageResource(R.drawable.audio_on);
            }
        }
    }
    
    public final void queue(String fileName) {
        enqueueAudio(fileName, 0);
    }

    public final void announce(String text) {
        // Speaks when the setting is 1, or on a first run whose default is "1".
        if (CheckDataHolder.getInstance().getSettings().getPlayHelpAudio() == 1 || (runFlag == 0 && "1".equals(getResources().getString(R.string.play_help_audio_default))))
        {
            NumberAnnouncer.announceNumber(this, text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which runs setupViews and may queue clips. This lets
        // readRunFlag see -1 and load the flag, and keeps enqueueAudio from being blocked by
        // destroyed.
        runFlag = -1;
        destroyed = false;
        super.onCreate(savedInstanceState);
        readRunFlag();
        if (audioEnabled && (runFlag == 1 || getResources().getString(R.string.play_help_audio_default).equals("0")))
        {
            LayoutInflater inflater = this.getLayoutInflater();
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.audio_play, null);
            // The audio switch is added to a title view that exists only after super.onCreate has
            // set the base layout.
            LinearLayout audioTitle = (LinearLayout)findViewById(R.id.vw_paged_title_text);
            audioTitle.addView(layout);
            updateAudioButton();
        }
    }

    @Override
    protected void prepareExit() {
        destroyed = true;

        // unregisterReceiver throws for a receiver that is not registered, so failures are only
        // logged; the receiver fields are not cleared.
        try
        {
            if (musicReceiver != null)
            {
                unregisterReceiver(musicReceiver);
            }

            if (downloadReceiver != null)
            {
                unregisterReceiver(downloadReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void stopMusic() {
        sendBroadcast(new Intent(getPackageName() + ".StopMusic"));
    }
}
