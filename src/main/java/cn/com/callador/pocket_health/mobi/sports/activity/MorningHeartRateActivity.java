/*
 * Collects three morning heart-rate readings, checks that they agree and saves their average. Each
 * measure button opens SportsHeartRateCheckActivity for a result and writes the returned rate into
 * the text view beside it. Loading and saving are both queued on a NetworkPrompt that calls
 * onResult with its answer. Outcomes arrive at handleMessage as message codes: 1 when the list is
 * loaded, 11 when a save succeeds, and 2 or 12 on failure.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.sports.service.BodyParamsSaveTask;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

public class MorningHeartRateActivity extends BaseActivity implements Handler.Callback, TaskCallback {
    /**
     * Created in setupViews and handed to the save task, so its reports reach handleMessage.
     */
    Handler handler;
    /**
     * Rows given to the list adapter when message 1 arrives.
     */
    List records;

    private NetworkPrompt requester;

    /**
     * Id of the text view that the next measured rate is written to; it is set when a measure
     * button is clicked.
     */
    private int pendingViewId;

    /**
     * The task is only queued here. It runs in onResult once the network prompt answers.
     */
    private void loadRecords() {
        requester.addPendingTask(new HeartRateLoadTask(this));
        requester.checkNetwork(this, this, R.raw.net_conn_prompt_query);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.sports_morning_heart_rate;
    }

    @Override
    protected final void fillReturnBundle(Bundle extras) {
    }

    @Override
    public final void onResult(int result) {
        // On code 8 the queued task is taken and run on a new thread; any other answer just
        // restores the content view.
        if (result == 8) {
            showLoading();
            new Thread(requester.takeNextTask()).start();
        } else {
            showContent();
        }
    }

    @Override
    public final void runTask(Runnable task) {
        requester.runWhenNetworkReady(task);
    }

    @Override
    protected final void setupViews() {
        handler = new Handler(this);
        requester = new NetworkPrompt();
        loadRecords();
    }

    @Override
    protected final void prepareExit() {
    }

    public void btnHeartRate_onClick(View v) {
        Intent intent = new Intent(this, SportsHeartRateCheckActivity.class);
        Bundle data = new Bundle();
        data.putBoolean("isForResult", true);
        intent.putExtras(data);
        startActivityForResult(intent, 1);

        // The target is the first child of the button's parent row, so each row's button fills its
        // own field.
        pendingViewId = ((LinearLayout) v.getParent()).getChildAt(0).getId();
    }

    public void btnSaveHeartrate_onClick(View v) {
        int[] heartRateIds = new int[]{R.id.txtHeartRate1, R.id.txtHeartRate2, R.id.txtHeartRate3};
        int[] heartRates = new int[heartRateIds.length];

        for (int i = 0; i < heartRateIds.length; ++i) {
            TextView heartRate1 = (TextView) findViewById(heartRateIds[i]);
            // An empty field stops the save, because all three measurements are required.
            if (heartRate1.getText() != null && heartRate1.getText().length() != 0) {
                heartRates[i] = Integer.parseInt(heartRate1.getText().toString());
            } else {
                ToastUtil.showToastRes(this, R.string.msg_you_must_test_heart_rate_3_times);
                return;
            }
        }

        // Every pair must lie within 3 beats, e.g. 72, 74 and 75 pass, since the widest gap is
        // exactly 3.
        if (Math.abs(heartRates[0] - heartRates[1]) > 3 || Math.abs(heartRates[0] - heartRates[2]) > 3 || Math.abs(heartRates[1] - heartRates[2]) > 3) {
            ToastUtil.showToastRes(this, R.string.msg_heart_rate_dif_more_than_3);
            return;
        }

        // The average uses truncating integer division: 72 + 74 + 75 = 221 gives 73.
        int heartRate = (heartRates[0] + heartRates[1] + heartRates[2]) / 3;
        UserSyncInfo info = new UserSyncInfo();
        info.setMorningHeartRate(heartRate);
        requester.addPendingTask(new BodyParamsSaveTask(this, info, handler));
        requester.checkNetwork(this, this, R.raw.net_conn_prompt_save);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(final Message msg) {

        if (msg.what == 1) {
            ListView list = (ListView) findViewById(R.id.lstHeartRate);
            HeartRateGridAdapter adapter = new HeartRateGridAdapter(this, this, records, new String[]{"heartrate", "checkDate", "index"}, new int[]{R.id.txtHeartRate, R.id.txtCheckDate, R.id.txtRowIndex});
            list.setAdapter(adapter);
            showContent();
        } else if (msg.what == 11) {
            showContent();
            // The list is reloaded after a save, so the new value shows up.
            loadRecords();
            showTip(getResources().getString(R.string.msg_morming_heart_rate_saved).replace("${VALUE}", "<big>" + msg.getData().getInt("heartRate") + "</big>"));
        } else if (msg.what == 2 || msg.what == 12) {
            ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
            showContent();
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == 1) {
            TextView txtHeartRate = (TextView) findViewById(pendingViewId);
            // Shows 0 if the result carries no heartRate extra.
            txtHeartRate.setText("" + data.getIntExtra("heartRate", 0));
        }
    }
}
