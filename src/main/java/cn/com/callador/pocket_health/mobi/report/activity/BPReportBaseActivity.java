/*
 * Abstract base for blood pressure report screens that holds the shared handler and NetworkPrompt
 * loader and runs queued tasks once the network prompt is answered.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.os.Handler;
import android.os.Handler.Callback;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

public abstract class BPReportBaseActivity extends BaseActivity implements Callback,TaskCallback{
	protected abstract String formatLabel(String label);
	protected abstract void setRecords(List records);
	protected abstract String formatValue(String value);
	protected abstract void onDataReady();
	protected abstract int getReportType();
	protected Handler handler;
    protected NetworkPrompt dataLoader;
	
    @Override
    public void onResult(int what) {
        // Code 8 means go ahead: the next queued task runs on a new thread behind the loading
        // view. Any other code cancels, restoring the content view and showing a cancel toast.
        if (what == 8) {
        	showLoading();
            new Thread(dataLoader.takeNextTask()).start();
        } else {
        	showContent();
            ToastUtil.showToastRes(this,R.string.net_conn_prompt_cancel);
        }
    }

    @Override
    public final void runTask(Runnable run) {
        // Tasks passed here wait until the loader reports the network is ready.
        dataLoader.runWhenNetworkReady(run);
    }
	
}
