/*
 * Runs the step that sets up the blood pressure trend baseline. It optionally shows a five-page
 * GIF help wizard whose start buttons follow the step-one audio, then shows the number input.
 * showPressure either hands the entered SBP/DBP straight back to the caller or starts a save. The
 * save goes through a cache broadcast, or straight to message 3 when cloud sync is turned off, and
 * message 3 queues SaveRecordTask behind mathUtils' network check. Messages 3 and 4 only act while
 * the systolic view carries the BEGIN_INIT tag, and cancelInit clears that tag. The help-hiding
 * choice is stored as a HelpConf keyed by this class and the local user.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.HelpLoader;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.UUID;

public class BPTrendInitActivity extends BPFastInitBaseActivity
{
	/**
	 * Record id, pulse transit time and pressures are copied in showPressure, then passed to
	 * SaveRecordTask in message 3.
	 */
	private long recordId;
    private float ptt;
    float sbp;
    float dbp;
    /**
     * A fresh random id for each save, sent with the DATA_SYNC_SUBMIT broadcast.
     */
    String syncUuid;
    /**
     * True while the step-one audio plays; onAudioStart and onAudioEnd keep it in step.
     */
    boolean audioPlaying;

    // 通知数据同步服务提交本次血压记录
    static void submitDataSync(BPTrendInitActivity activity)
    {
        Intent intent = new Intent(activity.getPackageName() + ".DATA_SYNC_SUBMIT");
        intent.putExtra("uuid", activity.syncUuid);
        intent.putExtra("filter", "method=saveBPRecord");
        activity.sendBroadcast(intent);
    }

    // 放弃保存：去掉“保存中”提示，清除开始标记，留在输入界面
    void cancelInit()
    {
        showContent();
        this.findViewById(R.id.txtSbp).setTag(null);
    }

    /**
     * The main frame's first child is the help wizard and its second is the number input; this
     * hides the wizard and stops any help audio before prompting.
     */
    private void showNumberInput()
	{
		FrameLayout mainFrame = (FrameLayout)this.findViewById(R.id.vw_bp_init_main_frame);
		mainFrame.getChildAt(0).setVisibility(View.GONE);
		mainFrame.getChildAt(1).setVisibility(View.VISIBLE);
		this.stopMusic();
		this.queue("audios/bp_init_input_num");
	}

    @Override
    protected final void showPressure(float sbp, float dbp)
    {
        float tonePtt = this.getIntent().getFloatExtra("ptt", -1f);
        // No ptt extra means the caller only wants the numbers back: they are returned with result
        // code 1 and nothing is saved.
        if (tonePtt == -1f)
        {
            Intent intent = new Intent();
            intent.putExtra("sbp", sbp);
            intent.putExtra("dbp", dbp);
            this.setResult(1, intent);
            this.finish();
        }
        else
        {
            this.setLoadingText(R.string.msg_saving_bp);
            this.showLoading();
            this.sbp = sbp;
            this.dbp = dbp;
            this.ptt = this.getIntent().getFloatExtra("ptt", 0f);
            this.recordId = this.getIntent().getLongExtra("record_id", 0);
            
            syncUuid = UUID.randomUUID().toString();
            String datasync = this.getResources().getString(R.string.clouds_data_support);
            // A resource value of "0" turns cloud sync off, so the save goes straight to message
            // 3. Otherwise a DoCache broadcast is sent, and setupStepViews registers SyncReceiver
            // for its CacheResp reply.
            if (datasync.equals("0"))
            {
                handler.sendEmptyMessage(3);
            }
            else
            {
                Intent intent2 = new Intent(this.getPackageName() + ".DoCache");
                this.sendBroadcast(intent2);
            }
        }
    }
    
    @Override
    public final void onResult(int state)
    {
        // State 8 from the network check runs the next queued task on a background thread.
        if (state == 8)
        {
            showLoading();//显示正在加载的提示
            new Thread(mathUtils.takeNextTask()).start();
        }
        else
        {
            showContent();
        }
    }
    
    @Override
    public final void runTask(Runnable task)
    {
        mathUtils.runWhenNetworkReady(task);
    }
    
    @Override
    protected final void onAudioStart(String text)
    {
        // On the last wizard page the start button is swapped for the next button while the
        // step-one audio plays, and swapped back in onAudioEnd.
        if (text.startsWith("audios/bp_init_step1"))
        {
            audioPlaying = true;
            ScrollLayout scrollLayout = (ScrollLayout) this.findViewById(R.id.vw_scroll_pages);
            if (scrollLayout.getCurrentPage() == scrollLayout.getChildCount() - 1)
            {
                Button btnNext = (Button) this.findViewById(R.id.btnStartBpInit2);
                Button btnStart = (Button) this.findViewById(R.id.btnStartBpInit3);
                btnNext.setVisibility(View.VISIBLE);
                btnStart.setVisibility(View.GONE);
            }   
        }
    }

    @Override
    protected final void onAudioEnd(String text)
    {
        if (text.startsWith("audios/bp_init_step1"))
        {
            audioPlaying = false;
            ScrollLayout scrollLayout = (ScrollLayout) this.findViewById(R.id.vw_scroll_pages);
            if (scrollLayout.getCurrentPage() == scrollLayout.getChildCount() - 1)
            {
                Button btnNext = (Button) this.findViewById(R.id.btnStartBpInit2);
                Button btnStart = (Button) this.findViewById(R.id.btnStartBpInit3);
                btnNext.setVisibility(View.GONE);
                btnStart.setVisibility(View.VISIBLE);
            }
        }
    }

    public void btnStartInit_onClick(View source)
	{
		ScrollLayout scrollLayout = (ScrollLayout)this.findViewById(R.id.vw_scroll_pages);
		// Before the last page the button moves forward one page. On the last page it saves the
		// hide-help choice if ticked and opens the number input.
		if (scrollLayout.getCurrentPage() < scrollLayout.getChildCount() - 1)
		{
			scrollLayout.scrollToPage(scrollLayout.getCurrentPage() + 1);
		}
		else
		{
			CheckBox chkHideCheckHelp = (CheckBox)this.findViewById(R.id.chkHideCheckHelp);
			if (chkHideCheckHelp.isChecked())
			{
				// The hide-help flag reuses HelpConf: className holds this class name, userId the
				// local user id, and hideHelp 1 means hide. setupStepViews reads it back with the
				// same keys.
				HelpConf info = new HelpConf();
				info.setClassName(this.getClass().getName());
				info.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
				info.setHideHelp(1);
				DatabaseHelper dbHelper = new DatabaseHelper(this);
				dbHelper.saveHelpConf(info);
		        dbHelper.close();
			}

			showNumberInput();
		}
	}
	
    @Override
    protected final void setupStepViews()
    {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        HelpConf helpConf = dbHelper.loadHelpConf(this.getClass().getName(), CheckDataHolder.getInstance().getReport().getUser().getId());
        dbHelper.close();
        // Result code 11 from the step-one wizard, or a stored hide-help flag of 1, skips the help
        // pages.
        if (this.getIntent().getIntExtra("step1ResultCode", 0) == 11)
        {
            this.showNumberInput();
        }
        else if (helpConf != null && helpConf.getHideHelp() == 1)
        {
            this.showNumberInput();
        }
        else
        {
            FrameLayout mainFrame = (FrameLayout)this.findViewById(R.id.vw_bp_init_main_frame);
            mainFrame.getChildAt(0).setVisibility(View.VISIBLE);
            mainFrame.getChildAt(1).setVisibility(View.GONE);
            
            String[] pages = new String[] { "bp_init_step1.gif", "bp_init_step2.gif",
                    "bp_init_step3.gif", "bp_init_step4.gif", "bp_init_step5.gif" };
            ProgDottedBarView vwDottedBar = (ProgDottedBarView)findViewById(R.id.vwDottedBar);
            vwDottedBar.setCount(pages.length);
            
            ScrollLayout scrollLayout = (ScrollLayout)findViewById(R.id.vw_scroll_pages);
            new HelpLoader().loadPages(this, scrollLayout, pages);
            scrollLayout.setPageListener(new WizardProgressListener(this));
            
            // Invoked once by hand so the progress bar and audio are set for the first page before
            // any scrolling.
            scrollLayout.getPageListener().onProgressChanged(0);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(this.getPackageName() + ".DATA_SYNC_SUBMIT_RESP");
        intentFilter.addAction(this.getPackageName() + ".CacheResp");
        // Registered in every branch, so the sync and cache replies arrive whether or not the
        // wizard was shown.
        this.registerReceiver(new SyncReceiver(this), intentFilter);
    }

    @Override
    public boolean handleMessage(Message msg)
	{
	    // 1 means the record was saved. The activity sets result 1 and shows a success message
	    // whose button is handled by BackButtonListener.
	    if (msg.what == 1)
	    {
	        showContent();
            this.setResult(1);
            this.showMessageRes(R.string.bp_trent_init_success, 1,
                    new BackButtonListener(this));
	        
	    }
	    else if (msg.what == 2)
	    {
	        showContent();
	        mathUtils.showErrorPrompt(R.string.bp_trent_init_error);
	    }
	    else if (msg.what == 3)
	    {
	        TextView txtSbp = (TextView) this.findViewById(R.id.txtSbp);
	        // The BEGIN_INIT tag marks a save still wanted; after cancelInit clears it, a late
	        // message 3 does nothing.
	        if ("BEGIN_INIT".equals(txtSbp.getTag()))
	        {
    	        mathUtils.addPendingTask(new SaveRecordTask(this, this.sbp, this.dbp, this.ptt, this.recordId));
                mathUtils.checkNetwork(this, this, R.raw.net_conn_prompt_save);
	        }
	    }
	    else if (msg.what == 4)
	    {
	        TextView txtSbp = (TextView) this.findViewById(R.id.txtSbp);
	        // Shown again only while the save is still wanted, with InitStepListener handling the
	        // reply.
	        if ("BEGIN_INIT".equals(txtSbp.getTag()))
	        {
    	        //再次提示
    	        this.showMessageRes(R.string.bp_trent_init_error, 3,
                        new InitStepListener(this));
	        }
	    }
		return false;
	}
}
