/*
 * Walks a user through password recovery in three steps on one screen: enter the login name,
 * answer the stored question, then set a new password. Step 1 queues "queryUserPwdQuestion"
 * (what-code 30); its reply fills in the question, shows step 2 and stores the decoded answer in
 * passwordAnswer. Step 2 compares the typed answer with that stored value on the device and shows
 * step 3 on a match. Step 3 checks the new password, hashes it and queues "modifyUserPassword"
 * (what-code 31) for loginName. Each request is queued on requestManager and runs once the network
 * prompt reports code 8.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.DesCipher;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回登录密码流程总控类
 */
public class UserFindPwdActivity extends BaseActivity implements Handler.Callback, TaskCallback {

    /**
     * Set when step 1 is submitted and reused by the reset request, so a later change to the text
     * field does not change which account is reset.
     */
    private String loginName; // 登录名
    /**
     * Stays null until a what-code 30 reply arrives with both a question and an answer.
     */
    private String passwordAnswer; // 密码答案
    private Handler handler;

    private NetworkPrompt requestManager;

    @Override
    protected final int getLayoutId() {
        return R.layout.user_find_pwd;
    }

    @Override
    protected final void prepareExit() {
    }

    @Override
    protected final void fillReturnBundle(Bundle state) {
    }

    @Override
    public final void onResult(int code) {
        // Code 8 takes the next queued task and runs it on a new thread; any other code is treated
        // as a cancel, which restores the content view and shows a toast.
        if (code == 8) {
            new Thread(requestManager.takeNextTask()).start();
        } else {
            showContent();
            ToastUtil.showToastRes(UserFindPwdActivity.this, R.string.net_conn_prompt_cancel);
        }
    }

    @Override
    public final void runTask(Runnable task) {
        requestManager.runWhenNetworkReady(task);
    }

    @Override
    protected final void setupViews() {
        // Moves focus to a hidden view so that no input field holds focus when the screen opens.
        this.findViewById(R.id.vw_hide_focus).requestFocus();
        // Created here, before any request can be queued, because every DataSyncTask2 reports back
        // through it.
        handler = new Handler(this);
        requestManager = new NetworkPrompt();
        TextView txtLoginName = (TextView) findViewById(R.id.txtLoginName);
        // Fills in the login name when the launching Intent carries one.
        if (getIntent().getExtras().getString("loginName") != null) {
            txtLoginName.setText(getIntent().getExtras().getString("loginName"));
        }
    }

    /**
     * 提交登录名事件响应程序.
     * 
     * @param button
     *            事件响应控件.
     */
    public void btnSubmitLoginName_onClick(View button) {
        TextView txtLoginName = (TextView) findViewById(R.id.txtLoginName);
        if (txtLoginName.getText().toString().trim().length() == 0) {
            ToastUtil.showToastRes(this, R.string.msg_user_login_name_required);
        } else {
            loginName = txtLoginName.getText().toString().trim();
            Map<String, Object> proxyData = new HashMap<String, Object>();
            proxyData.put("loginName", loginName);
            // userType defaults to 6 when the Intent does not supply it.
            proxyData.put("userType", getIntent().getIntExtra("userType", 6));
            // Hides steps 2 and 3 so that results from an earlier query disappear while the new
            // one runs.
            findViewById(R.id.vw_find_pwd_step2).setVisibility(View.GONE);
            findViewById(R.id.vw_find_pwd_step3).setVisibility(View.GONE);
            showLoading();
            requestManager.addPendingTask(new DataSyncTask2("queryUserPwdQuestion", proxyData,
                    handler, 30));
            requestManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
        }
    }

    /**
     * 提交密码答案事件响应程序.
     * 
     * @param button
     *            事件响应控件.
     */
    public void btnSubmitAnswer_onClick(View button) {
        TextView txtPasswordAnswer = (TextView) findViewById(R.id.txtPasswordAnswer);
        if (txtPasswordAnswer.getText().toString().trim().length() == 0) {
            ToastUtil.showToastRes(this, R.string.msg_user_pwd_answer_required);
        } else {
            // Compares the trimmed input with the answer decoded from the server; a match shows
            // step 3 while step 2 stays visible.
            if (passwordAnswer.equals(txtPasswordAnswer.getText().toString().trim())) {
                findViewById(R.id.vw_find_pwd_step3).setVisibility(View.VISIBLE);
            } else {
                ToastUtil.showToastRes(this, R.string.msg_pwd_answer_error);
            }
        }
    }

    /**
     * 重置密码事件响应函数.
     * 
     * @param button
     *            事件响应控件.
     */
    public void btnResetPwd_onClick(View button) {
        // The new password is trimmed, but the confirmation field is compared exactly as typed.
        String password = ((TextView) findViewById(R.id.txtPassword)).getText().toString().trim();
        if (password.length() == 0) {
            ToastUtil.showToastRes(this, R.string.msg_user_password_required);
        } else {
            TextView txtPassword2 = (TextView) findViewById(R.id.txtPassword2);
            if (txtPassword2.getText().toString().equals(password)) {
                // Each character must lie between space (32) and 127 inclusive; for example a tab
                // (9) or "é" (233) stops the reset with a toast.
                for (int i = 0; password != null && i < password.length(); i++) {
                    char c = password.charAt(i);
                    if (c < ' ' || c > 127) {
                        ToastUtil.showToastRes(UserFindPwdActivity.this,
                                R.string.msg_user_password_char_err);
                        return;
                    }
                }
                showLoading();
                Map<String, Object> proxyData = new HashMap<String, Object>();
                proxyData.put("loginName", loginName);
                // The password is hashed with PasswordHasher and then passed through AsciiReverser
                // before it is sent.
                proxyData.put("password", AsciiReverser.reverseAsciiChars(PasswordHasher
                        .hash(password)));
                requestManager.addPendingTask(new DataSyncTask2("modifyUserPassword", proxyData,
                        handler, 31));
                requestManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
            } else {
                ToastUtil.showToastRes(this, R.string.msg_user_password_valid_error);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A what-code 30 reply must be a Map; anything else is treated as a network error and step
        // 2 is hidden again.
        if (msg.what == 30) {
            showContent();
            Object result = DataSyncTask2.fromMessage(msg);
            if (result instanceof Map<?, ?>) {
                TextView txtLoginName = (TextView) findViewById(R.id.txtLoginName);
                TextView txtPasswordQuestion = (TextView) findViewById(R.id.txtPasswordQuestion);
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) result;
                // The returned loginName must equal the current trimmed field text; otherwise the
                // account counts as not found.
                if (!txtLoginName.getText().toString().trim().equals(map.get("loginName"))) {
                    ToastUtil.showToastRes(this, R.string.msg_find_pwd_login_name_not_found);
                } else {
                    Object pwdQuestion = map.get("passwordQuestion");
                    // Both the question and the answer must be non-blank before step 2 is shown.
                    if (pwdQuestion == null || pwdQuestion.toString().trim().length() == 0
                            || (map.get("passwordAnswer") == null)
                            || map.get("passwordAnswer").toString().trim().length() == 0) {
                        ToastUtil.showToastRes(this, R.string.msg_find_pwd_ques_not_set);
                    } else {
                        txtPasswordQuestion.setText(pwdQuestion.toString());
                        findViewById(R.id.vw_find_pwd_step2).setVisibility(View.VISIBLE);
                        // The stored answer is decoded with DesCipher.decryptHex; if that throws,
                        // the raw value is used as the answer.
                        try {
                            passwordAnswer = DesCipher.decryptHex(map.get("passwordAnswer")
                                    .toString());
                        } catch (Exception e) {
                            passwordAnswer = map.get("passwordAnswer").toString();
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
                findViewById(R.id.vw_find_pwd_step2).setVisibility(View.GONE);
            }
        } else if (msg.what == 31) {
            Object result = DataSyncTask2.fromMessage(msg);
            showContent();
            // Only the exact string "success" counts as a successful reset; any other result shows
            // the network error toast.
            if ("success".equals(result)) {
                showMessageRes(R.string.msg_user_pwd_reset_success,
                        1,
                        new FindPwdResultCallback(UserFindPwdActivity.this));
            } else {
                ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
            }
        } else if (msg.what == 351) {
            showContent();
            ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
        }
        // Returns false in every branch, so the Handler's own handleMessage still runs after this
        // callback.
        return false;
    }

}
