/*
 * Shows a list of system and device information and runs app and device firmware update checks on
 * top of the check-monitor base. onInit wires the list adapter and click listener, loads stored
 * device info and starts a search when the packet channel is already running. onDataReceived keeps
 * the latest CheckSummary, refreshes the adapter when its mode or high count changes, and stores
 * device info once. checkForUpdate needs that summary. Both update requests run on other threads
 * that are given this.handler, and handleMessage turns message codes into prompts until
 * prepareExit sets finished.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.pm.PackageManager;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.com.callador.pocket_health.mobi.base_check.activity.CheckMonitorActivity;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.system.model.DeviceInfo;
import cn.com.callador.pocket_health.mobi.system.service.ApkDownloadService;
import cn.com.callador.pocket_health.mobi.system.service.UpdateInfo;
import cn.com.callador.pocket_health.mobi.system.service.UpdateChecker;
import cn.com.callador.pocket_health.mobi.system.service.VersionCheckThread;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AboutSystemActivity extends CheckMonitorActivity 
{	
	// last received summary item
    private CheckSummary lastItem;
    // whether the activity is over
    boolean finished = false;
    // the list of system information
    ListView infoList;
    /**
     * High count of the last summary pushed to the adapter, compared in onDataReceived to detect a
     * new one.
     */
    private int lastSequence;
    /**
     * Mode chosen for the last summary pushed to the adapter; 0 lets the next summary's low count
     * be taken as the mode directly.
     */
    private int lastMode;
    /**
     * currentMode and previousMode hold the two most recent low counts, shifted for every summary
     * with a positive abnormal count.
     */
    private int currentMode;
    private int previousMode;
    boolean loading;
    /**
     * 硬件信息
     */
    private DeviceInfo deviceInfo;

    public AboutSystemActivity()
    {
    	// Starting at -1 makes the first summary differ from lastSequence, so it reaches the
    	// adapter unless its high count is also -1.
    	this.lastSequence = -1;
    }
    
    @Override
    protected final void onHeartRateRules(List items)
    {
    }

    @Override
    protected final int getBtFlags()
    {
        return 4;
    }

    @Override
    protected final void prepareExit()
    {
        // Set before super.prepareExit so handleMessage ignores any message that arrives while or
        // after the page closes.
        this.finished = true;
        super.prepareExit();
    }

    @Override
    protected final void onInit()
    {
    	this.infoList = (ListView) findViewById(R.id.lstSystemInfo);
    	SystemInfoAdapter adapter = new SystemInfoAdapter(this);
        this.infoList.setAdapter(adapter);
        AboutSystemItemClickListener l = new AboutSystemItemClickListener(this);
        this.infoList.setOnItemClickListener(l);
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        // A null result here makes onDataReceived build device info from the first qualifying
        // summary and save it.
        this.deviceInfo = dbHelper.loadHeartBeatInfo();
        dbHelper.close();
        // refresh when the channel is already connected
        if (this.packetChannel != null && this.packetChannel.getRunning())
        {
        	this.startSearch();
        }
    }

    @Override
    protected final int getChartViewId()
    {
        return 0;
    }

    @Override
    protected final CheckStatus getCheckStatus()
    {
    	return null;
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.about_system;
    }

    @Override
    protected final void onWaveStart()
    {
        this.loading = true;
        // Flips loading and asks the adapter to redraw so the list can reflect it; onWaveStop does
        // the reverse.
        BaseAdapter adapter = (BaseAdapter) this.infoList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final void onWaveStop()
    {
        this.loading = false;
        BaseAdapter adapter = (BaseAdapter) this.infoList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final void onConnected()
    {
        // do nothing
    }

    @Override
    protected final void onSocketError()
    {
        // do nothing
    }

    @Override
    protected final String getHelpText()
    {
        return this.getResources().getString(R.string.msg_bt_about_system_help_tip);
    }

    @Override
    protected final void onDataReceived(List values)
    {
        for(Object item : values){
        	// Every item must be a CheckSummary or the cast throws; items with no abnormal count
        	// are skipped and leave all tracking fields unchanged.
        	CheckSummary summary = (CheckSummary) item;
        	if (summary.getAbnormalCount() > 0)
    		{
    			int mode;
    			// Mode is the low count when lastMode is 0, or when the low count matches the two
    			// previous ones; otherwise it is 0. Example: lastMode 0 and low 3 give mode 3. A
    			// next low 5, with currentMode 3 and previousMode 0, gives mode 0, so the list
    			// updates and lastMode drops to 0. A further low 5 then gives mode 5.
    			if (lastMode == 0)
    			{
    				mode = summary.getLowCount();
    			}
    			else if (currentMode == previousMode && currentMode == summary.getLowCount())
    			{
    				mode = summary.getLowCount();
    			}
    			else
    			{
    				mode = 0;
    			}
    			
    	        // The adapter is touched only when the mode or high count changed, so repeated
    	        // identical summaries cause no redraw.
    	        if (this.lastMode != mode || this.lastSequence != summary.getHighCount())
    	        {
    	            // A null adapter is replaced by a fresh one holding this summary.
    	            if (this.infoList.getAdapter() != null)
    	            {
    	                // update the items
    	                SystemInfoAdapter adapter = (SystemInfoAdapter) this.infoList.getAdapter();
    	                adapter.setSummary(summary);
    	                adapter.notifyDataSetChanged();
    	            }
    	            else
    	            {
    	                // create the adapter
    	                SystemInfoAdapter adapter = new SystemInfoAdapter(this);
    	                adapter.setSummary(summary);
    	                this.infoList.setAdapter(adapter);
    	            }

    	            // update the last sequence
    	            this.lastSequence = summary.getHighCount();
    	            this.lastMode = mode;
    	        }
    	        
    	        // Shifted even when nothing was redrawn, so the mode rule always compares the new
    	        // low count with the two before it.
    	        this.previousMode = this.currentMode;
    	        this.currentMode = summary.getLowCount();

    	        // checkForUpdate reads its abnormal and unknown counts.
    	        this.lastItem = summary;

    	        // Built only when nothing was loaded in onInit: hardwareSoftVersion comes from the
    	        // unknown count and hardwareVersion from the abnormal count, and the result is
    	        // saved once.
    	        if (this.deviceInfo == null)
    	        {
    	        	this.deviceInfo = new DeviceInfo();
    	            this.deviceInfo.setHardwareSoftVersion(summary.getUnknownCount());
    	            this.deviceInfo.setHardwareVersion(summary.getAbnormalCount());
    	            // update the device information
    	            DatabaseHelper dbHelper = new DatabaseHelper(this);
    	            dbHelper.saveDeviceInfo(this.deviceInfo);
    	            dbHelper.close();
    	        }
    		}
        }
    }

    @Override
    protected final void onParserReady(CheckResultInfo data)
    {
        // no result for device information
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Shadows the field; it stays false, and super is skipped, once the page is closing.
        boolean finished = false;
        if (!this.finished)
        {
            // result of the application version check
            if (msg.what == 50)
            {
                this.showContent();
                // Stays 0 if the package lookup fails, so any offered version code above 0 counts
                // as newer.
                int versionCode = 0;
                try
                {
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                UpdateInfo versionInfo = ApkDownloadService.parseUpdateInfo(msg);
                // An equal or higher local code means no update. Otherwise the name and remark
                // fill the template, and a confirm dialog with ApkUpdateConfirmListener is shown.
                if (versionCode >= versionInfo.getVersionCode())
                {
                    this.showTipRes(R.string.msg_is_newest_version);
                }
                else
                {
                    String text = getResources().getString(R.string.msg_new_version_found)
                            .replace("${VERSION_NAME}", versionInfo.getVersionName())
                            .replace("${VERSION_REMARK}", versionInfo.getVersionRemark());
                    this.showMessage(text, 12, new ApkUpdateConfirmListener(this, versionInfo));
                }
            }
            // the update is not available
            else if (msg.what == 51)
            {
            	this.showContent();
            	ToastUtil.showToastRes(this, R.string.msg_update_not_available);
            }
            // a new OTA version was found
            else if (msg.what == 31)
            {
                this.showContent();
                String template = getResources().getString(R.string.msg_ota_new_version_found);
                int version = msg.getData().getInt("version");
                String remark = msg.getData().getString("remark");
                String url = getResources().getString(R.string.spo2_btn_ota_url) + "/"
                        + msg.getData().getString("url") + "?" + Math.random();
                int fileSize = msg.getData().getInt("file_size");
                int validNum = msg.getData().getInt("valid_num");
                String password = msg.getData().getString("password");
                // version is taken as a day count; for example, 2 gives 172800 seconds. The
                // resulting date, formatted yyyyMMdd, is shown in place of a version name.
                Date date = DatabaseHelper.secondsToDate((long) (version * 24 * 60 * 60));
                this.showMessage(template.replace("${VERSION_NAME}", new SimpleDateFormat("yyyyMMdd").format(date))
                        .replace("${VERSION_REMARK}", remark), 12,
                        new OtaUpdateConfirmListener(this, url, fileSize, validNum, password));
            }
            else if (msg.what == 32 || msg.what == 33)
            {
                this.showContent();
                ToastUtil.showToastRes(this, R.string.msg_ota_no_update);
            }
            else if (msg.what == 992)
            {
                this.showMessageRes(R.string.msg_ota_mode_found, 1, new OtaModeConfirmListener(this));
            }
            else if (msg.what == 993)
            {
                // Acts only on a response longer than four bytes whose first three bytes match,
                // running the follow-up on the UI thread; any other response is ignored.
                byte[] response = msg.getData().getByteArray("response");
                // the device answered "OK"
                if (response.length > 4 && response[0] == 79 && response[1] == 75 && response[2] == 16)
                {
                    runOnUiThread(new OtaReadyRunnable(this));
                }
            }
            // Every code, whether handled above or not, is passed on to the base handler.
            finished = super.handleMessage(msg);
        }
        return finished;
    }

    /**
     * 检测更新
     */
    public final void checkForUpdate()
    {
        // Both counts given to VersionCheckThread come from the last summary, so no check runs
        // before one has arrived.
        if (this.lastItem == null)
        {
        	ToastUtil.showToastRes(this, R.string.msg_ota_not_init);
        }
        else
        {
            this.setLoadingText(R.string.msg_about_system_waiting);
            this.showLoading();
            // The check runs on its own thread with this.handler. The loading view stays up until
            // handleMessage calls showContent, which it does for every result code except 992 and
            // 993.
            VersionCheckThread upgradeCheck = new VersionCheckThread(
                    this,
                    this.lastItem.getAbnormalCount(),
                    this.lastItem.getUnknownCount(),
                    this.handler);
            upgradeCheck.start();
        }
    }
    
    /**
     * Unlike checkForUpdate, needs no summary; UpdateChecker runs on a new thread with
     * this.handler, and the loading view stays shown until a result code reaches handleMessage.
     */
    public final void requestOtaUpdate(){
    	this.setLoadingText(R.string.msg_about_system_waiting);
        this.showLoading();
        UpdateChecker checker = new UpdateChecker(this, this.handler);
        Thread thread = new Thread(checker);
        thread.start();
    }
}
