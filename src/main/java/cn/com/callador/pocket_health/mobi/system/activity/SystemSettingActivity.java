/*
 * Shows and saves the app's system settings. setupViews reads the shared HealthRecord from
 * CheckDataHolder into checkboxes. btnOK_onClick writes them back, stores them through
 * DatabaseHelper, and returns to MainActivity. Other buttons open backup, restore, blood-pressure
 * user selection, and owner-login screens. NetworkPrompt queues network jobs: runTask hands work
 * to it, and onResult runs the next queued job on a new thread. handleMessage finishes owner
 * deletion on message 350 and reports a network error on message 351.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.model.HealthRecord;
import cn.com.callador.pocket_health.mobi.user.activity.OwnerUserActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.OptionDialog;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

/**
 * 系统设置
 */
public class SystemSettingActivity extends BaseActivity implements Handler.Callback, TaskCallback {
    /**
     * Created in setupViews with this activity as its callback, so messages are handled by
     * handleMessage.
     */
    Handler handler;

    @Override
    protected final int getLayoutId() {
        return R.layout.system_setting;
    }

    /**
     * Holds jobs until the network prompt is answered; onResult pulls the next one from it.
     */
    NetworkPrompt backgroundTask;

    @Override
    public final void onResult(int code) {
        // Result 8 runs the next queued job on a new thread and shows the loading view. Any other
        // result cancels, restores the content view, and shows a toast.
        if (code == 8) {
            showLoading();
            Thread task = new Thread(backgroundTask.takeNextTask());
            task.start();
        } else {
            showContent();
            ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
        }
    }

    @Override
    protected final void fillReturnBundle(Bundle savedState) {
    }

    @Override
    public final void runTask(Runnable job) {
        backgroundTask.runWhenNetworkReady(job);
    }

    /**
     * Opened in setupViews, reused by btnOK_onClick, and closed in onDestroy.
     */
    private DatabaseHelper dbHelper = null;

    @Override
    protected final void setupViews() {

        backgroundTask = new NetworkPrompt();
        handler = new Handler(this);

        HealthRecord values = CheckDataHolder.getInstance().getSettings();
        dbHelper = new DatabaseHelper(this);
        CheckBox chk = (CheckBox) findViewById(R.id.chkShowCheckHelp);
        int code = values.getShowCheckHelp();
        // Each plain setting is stored as 1 for on and any other value for off.
        chk.setChecked(code == 1 ? true : false);
        chk = (CheckBox) findViewById(R.id.chkPlayHelpAudio);
        code = values.getPlayHelpAudio();
        chk.setChecked(code == 1 ? true : false);
        chk = (CheckBox) findViewById(R.id.chkLockDevice);
        code = values.getLockDevice();
        chk.setChecked(code == 1 ? true : false);
        chk = (CheckBox) findViewById(R.id.chkRemeberUserSelection);
        code = values.getRememberUserSelection();
        chk.setChecked(code == 1 ? true : false);
        chk = (CheckBox) findViewById(R.id.chkShowNetConnPrompt);
        code = values.getNetConnectionPrompt();
        // A stored 0 is treated as 10 (binary 1010), which has bit 2 set, so the checkbox starts
        // ticked.
        if (code == 0) {
            code = 10;
        }
        if ((code & 2) == 2) {
            chk.setChecked(true);
        } else {
            chk.setChecked(false);
        }
        // The network-prompt checkbox is only made visible when the holder reports a non-zero age.
        if (CheckDataHolder.getInstance().getAge() != 0) {
            chk.setVisibility(View.VISIBLE);
        }
        chk = (CheckBox) findViewById(R.id.chkPlaySportsSound);
        chk.setChecked(values.getPlaySportsSound() == 1);
        chk = (CheckBox) findViewById(R.id.chkReceiveMsg);
        chk.setChecked(values.getReceiveOnlineMessage() == 1);

        // With a non-zero age the backup panel is hidden, and owner-login reset is offered only if
        // the owner_login resource is "1".
        if (CheckDataHolder.getInstance().getAge() != 0) {
            findViewById(R.id.vw_data_backup_panel).setVisibility(View.GONE);
            if ("1".equals(getResources().getString(R.string.owner_login))) {
                findViewById(R.id.vw_reset_owner_login).setVisibility(View.VISIBLE);
            }
        }

        // chk still refers to chkReceiveMsg here, so that checkbox is hidden when online messages
        // are unsupported.
        if (!"1".equals(getResources().getString(R.string.online_message_support))) {
            chk.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void prepareExit() {
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Copies every checkbox back into the shared HealthRecord, saves it, then replaces this screen
     * with MainActivity.
     */
    public void btnOK_onClick(View sender) {
        HealthRecord values = CheckDataHolder.getInstance().getSettings();
        CheckBox chk = (CheckBox) findViewById(R.id.chkShowCheckHelp);
        values.setShowCheckHelp(chk.isChecked() ? 1 : 0);
        chk = (CheckBox) findViewById(R.id.chkPlayHelpAudio);
        values.setPlayHelpAudio(chk.isChecked() ? 1 : 0);
        chk = (CheckBox) findViewById(R.id.chkLockDevice);
        values.setLockDevice(chk.isChecked() ? 1 : 0);
        chk = (CheckBox) findViewById(R.id.chkRemeberUserSelection);
        values.setRememberUserSelection(chk.isChecked() ? 1 : 0);
        chk = (CheckBox) findViewById(R.id.chkReceiveMsg);
        values.setReceiveOnlineMessage(chk.isChecked() ? 1 : 0);

        chk = (CheckBox) findViewById(R.id.chkShowNetConnPrompt);
        // 3 (binary 0011) sets bit 2 and 12 (binary 1100) clears it, matching the (code & 2) test
        // in setupViews.
        if (chk.isChecked()) {
            values.setNetConnectionPrompt(3);
        } else {
            values.setNetConnectionPrompt(12);
        }
        // NetworkPrompt reloads its preferences right after the new prompt value is set on the
        // shared record.
        NetworkPrompt.loadPreferences();

        chk = (CheckBox) findViewById(R.id.chkLockDevice);
        // Turning device lock off also clears the stored Bluetooth address.
        if (!chk.isChecked()) {
            values.setBtAddress("");
        }
        chk = (CheckBox) findViewById(R.id.chkPlaySportsSound);
        values.setPlaySportsSound(chk.isChecked() ? 1 : 0);
        dbHelper.saveAppConf(values);
        ToastUtil.showToastRes(this, R.string.msg_system_setting_success);
        Intent it = new Intent(this, MainActivity.class);
        startActivity(it);
        this.finish();
    }

    public void btnDataBackup_onClick(View sender) {
        final Bundle v = new Bundle();
        this.navigate(DataBackupActivity.class, v);
    }

    public void btnDataRestore_onClick(View sender) {
        final Bundle v = new Bundle();
        this.navigate(DataRestoreStep1Activity.class, v);
    }

    public void btnBpSetting_onClick(View sender) {
        final DatabaseHelper data = new DatabaseHelper(this);
        // Lists users of types 1 and 3 and builds parallel arrays: display labels and their ids as
        // strings.
        final List<UserInfo> users = data.listUsers(new int[] { 1, 3 });
        final String options[] = new String[users.size()];
        final String value[] = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            // check existed "XXXX(YYYYYYY)" name, then hide "(YYYYYYY)"
            options[i] = users.get(i).getNickName()
                    + (users.get(i).getLoginName().equals(users.get(i).getNickName()) ? "" : "("
                            + (users.get(i).getLoginName()) + ")");
            value[i] = users.get(i).getId() + "";
        }

        // The database is closed before the dialog opens, since only the copied arrays are needed.
        data.close();
        OptionDialog dlg = new BpUserDialog(this, this, options, value);
        dlg.setTitle(R.string.bp_sys_setting_select_user);
        this.showDialog2(dlg);
    }

    /**
     * Opens owner-user editing for the guest user's id, with request code 1.
     */
    public void btnEditOwnerLogin_onClick(View sender) {
        Intent intent = new Intent(this, OwnerUserActivity.class);
        final Bundle v = new Bundle();
        v.putBoolean("isForResult", true);
        v.putBoolean("ownerUserType", true);
        v.putInt("userId", CheckDataHolder.getInstance().getGuestUser().getId());
        intent.putExtras(v);
        this.startActivityForResult(intent, 1);
    }

    public void btnDeleteOwnerLogin_onClick(View sender) {
        // The ${PHONE_NUM} placeholder is filled with the guest user's login name.
        // DeleteOwnerCallback handles the confirmation.
        this.showMessage(getResources().getString(R.string.delete_owner_user_alert).replace(
                "${PHONE_NUM}",
                CheckDataHolder.getInstance().getGuestUser().getLoginName()), 12, new DeleteOwnerCallback(this));

    }

    public void btnResetOwnerLogin_onClick(View sender) {
        final Bundle v = new Bundle();
        v.putBoolean("resetOwnerLogin", true);
        // Restarts from SplashActivity with the resetOwnerLogin flag set.
        this.navigate(SplashActivity.class, v);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 350 deletes all data for the guest user, then shows a notice handled by
        // OwnerDeletedCallback.
        if (msg.what == 350) {
            DatabaseHelper db = new DatabaseHelper(this);
            db.deleteUserData(CheckDataHolder.getInstance().getGuestUser().getId());
            db.close();
            this.showMessageRes(R.string.msg_owner_user_deleted, 1, new OwnerDeletedCallback(this));
        } else if (msg.what == 351) {
            showContent();
            ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
        }
        // Returning false lets the Handler also run its own handleMessage for each message.
        return false;
    }
}
