/*
 * Picks the user for the sports guide, then loads that user's plan before opening
 * SportsGuideMainActivity. Choosing a target queues SelectUserPlanLoader behind a network check
 * instead of naming an activity. Action 8 runs the loader on a new thread. Message 11 then opens
 * the main screen with the message's data bundle, and message 12 shows a network error.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SportsGuideSelectUserActivity extends UserSelectActivity implements TaskCallback {

    protected NetworkPrompt netHelper;

    @Override
    protected final Class getTargetActivity() {
        netHelper = new NetworkPrompt();
        netHelper.addPendingTask(new SelectUserPlanLoader(this));
        netHelper.checkNetwork(this, this, R.raw.net_conn_prompt_query);

        return null;
    }

    @Override
    protected final void fillSelectArguments(Bundle b) {
    }

    @Override
    public final void onResult(int action) {
        if (action == 8) {
            showLoading();
            new Thread(netHelper.takeNextTask()).start();
        } else {
            showContent();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 11) {
            showContent();
            try {
                // A failed navigation is turned into message 12 so it ends with the same
                // network-error toast.
                navigate(SportsGuideMainActivity.class, msg.getData(), false);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(12);
            }
        } else if (msg.what == 12) {
            showContent();
            ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
        }
        // Every message is also passed on to the parent class, whether handled here or not.
        return super.handleMessage(msg);
    }

    @Override
    public final void runTask(Runnable action) {
        netHelper.runWhenNetworkReady(action);
    }

    @Override
    protected final String getTipText() {
        return getResources().getString(R.string.tip_sports_guide_select_user);
    }

    @Override
    protected final boolean supportsAnonymous() {
        return false;
    }

    @Override
    protected final boolean isAnonymousOnly() {
        return false;
    }

    @Override
    protected final String getTitleText() {
        return "";
    }

}
