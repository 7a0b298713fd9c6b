/*
 * Base screen for adding or editing a user: it turns a UserInfo plus Intent flags and an optional
 * auth key into a "saveMobiUser" request, and can ask the server to send an SMS auth key. Requests
 * are queued on requestManager with handler as the reply target, and checkNetwork then decides
 * whether they run. handler and requestManager are not assigned here, so they must exist before
 * saveUser or btnSmsAuthKey_onClick is called. The old-password dialog relies on savedPassword and
 * editingUser already being set; on a match it saves locally and calls finishEdit, or sends the
 * user through saveUser again.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.activity.DynPasswordDialog;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.util.UserUtils;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.NotificationHelper;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UserEditBaseActivity extends BaseActivity implements
        Handler.Callback, TaskCallback {

    /**
     * Request queue: callers first add a DataSyncTask2 with addPendingTask, then call
     * checkNetwork, which prompts about the connection before the queued task runs.
     */
    protected NetworkPrompt requestManager;

    /**
     * Receives DataSyncTask2 replies; this class queues what-code 1 for saves and 3 for auth keys,
     * but handleMessage here only reacts to 3 and 4.
     */
    protected Handler handler;
    /**
     * Created by onCreateDialog for id 0x01; the dialog buttons close it through this field.
     */
    protected Dialog dialog;
    /**
     * Kept so btnDlgOK_onClick can find txtOldPassword inside the dialog's inflated layout.
     */
    protected View dialogView;

    /**
     * Set by saveUser just before the request is queued, and read back by btnDlgOK_onClick to save
     * the same user.
     */
    protected UserInfo editingUser = null;

    /**
     * Local database id that loadEditingUser passes to findUserById when the Intent is not for a
     * data user.
     */
    protected int recordId;
    /**
     * Stored password that btnDlgOK_onClick checks the typed old password against with
     * PasswordHasher.matches.
     */
    protected String savedPassword;

    /**
     * 加载预存的密码提示问题数据.
     * 
     * @return 密码提示问题数据.
     */
    final String[] getPwdQuestions() {
        // Walks the parser event by event and keeps the value attribute of each question start
        // tag; a parse error is logged and the questions read so far are still returned.
        List<String> list = new ArrayList<String>();
        XmlResourceParser xrp = getResources().getXml(R.xml.pwd_questions);
        try {
            while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlPullParser.START_TAG) {
                    if (xrp.getName().equals("question")) {
                        list.add(xrp.getAttributeValue(null, "value"));
                    }
                }
                xrp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            xrp.close();
        }
        // Gives an empty array when the resource holds no question tags.
        return list.toArray(new String[0]);
    }

    /**
     * 向服务器发送保存用户的数据同步请求.
     * 
     * @param userInfo
     *            用户信息数据.
     */
    protected final void saveUser(UserInfo userInfo) {
        if (userInfo.getOwnerUserId() == null
                || userInfo.getOwnerUserId().length() == 0) {
            // OwnerUserId为空时默认设为"0".
            userInfo.setOwnerUserId("0");
        }
        // Keys are the parameters of the saveMobiUser request; passwordRequired is always sent as
        // "0".
        Map<String, Object> proxyData = new HashMap<String, Object>();
        proxyData.put("localId", userInfo.getId());
        proxyData.put("remoteUserId", userInfo.getRemoteUserId());
        proxyData.put("loginName", userInfo.getLoginName());
        proxyData.put("ownerUserId", userInfo.getOwnerUserId());
        proxyData.put("nickName", userInfo.getNickName());
        proxyData.put("yearOfBirth", userInfo.getYearOfBirth());
        proxyData.put("sex", userInfo.getSex());
        proxyData.put("temperatureCorrect", userInfo.getTempCorrect());
        proxyData.put("password", userInfo.getLoginPassword());
        proxyData.put("passwordRequired", "0");
        proxyData.put("passwordQuestion", userInfo.getPasswordQuestion());
        proxyData.put("passwordAnswer",
                AsciiReverser.reverseAsciiChars(userInfo.getPasswordAnswer())); // 对密码提示问题答案进行可逆处理.
        // Both flags come from the launching Intent and default to false when absent.
        proxyData.put("dataUserType",
                getIntent().getBooleanExtra("dataUserType", false));
        proxyData.put("ownerUserType",
                getIntent().getBooleanExtra("ownerUserType", false));
        // registedDate is sent only when a date is set, converted to seconds by
        // DatabaseHelper.dateToSeconds.
        if (userInfo.getRegisteredDate() != null) {
            proxyData.put("registedDate",
                    DatabaseHelper.dateToSeconds(userInfo.getRegisteredDate()));
        }
        // authKey is sent only when the current layout has a txtAuthKey field.
        TextView txtAuthKey = (TextView) findViewById(R.id.txtAuthKey);
        if (txtAuthKey != null) {
            proxyData.put("authKey", txtAuthKey.getText().toString());
        }
        String isAuthKeySupport = getResources().getString(
                R.string.is_dyn_password_support);
        // When the resource flag is "1" the server is asked to check the key, and a new user (id
        // 0) with an empty key gets a toast and returns before editingUser is changed or anything
        // is queued.
        if ("1".equals(isAuthKeySupport)) {
            proxyData.put("authKeyCheck", "1");
            if (userInfo.getId() == 0
                    && txtAuthKey.getText().toString().length() == 0) {
                ToastUtil.showToastRes(UserEditBaseActivity.this,
                        R.string.msg_auth_key_input_error);
                return;
            }
        }

        editingUser = userInfo;
        setLoadingText(R.string.clouds_data_sync_saving);
        // checkNetwork gets this activity both as context and as TaskCallback, so the connection
        // answer is reported back through onResult and runTask.
        requestManager.addPendingTask(new DataSyncTask2("saveMobiUser",
                proxyData, handler, 1));
        requestManager.checkNetwork(this, this,
                R.raw.net_conn_prompt_user);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0x01 builds a dialog; any other id returns null.
        if (id == 0x01) {
            dialog = new Dialog(this, R.style.dialog);
            dialog.setTitle(R.string.title_dlg_password_modified);
            // The layout is inflated into a fresh LinearLayout so that this container can be kept
            // in dialogView and used as the content view.
            LinearLayout dlgView = new LinearLayout(this);
            getLayoutInflater().inflate(R.layout.dlg_input_old_password,
                    dlgView);
            dialogView = dlgView;
            dialog.setContentView(dlgView);
            showCentered(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * 修改用户密码对话框的取消事件处理函数.
     * 
     * @param dialogButton
     *            事件源.
     */
    public void btnDlgCancel_onClick(View dialogButton) {
        // Only closes the dialog; editingUser stays unsaved.
        dialog.dismiss();
    }

    /**
     * 修改用户密码对话框的确定事件处理函数.
     * 
     * @param dialogButton
     *            事件源.
     */
    public void btnDlgOK_onClick(View dialogButton) {
        // On a wrong old password the dialog stays open and nothing is saved.
        TextView txtOldPassword = (TextView) dialogView
                .findViewById(R.id.txtOldPassword);
        if (!PasswordHasher.matches(txtOldPassword.getText().toString(),
                savedPassword)) {
            ToastUtil.showToastRes(UserEditBaseActivity.this,
                    R.string.old_password_input_error);
            return;
        }

        dialog.dismiss();
        // When CheckDataHolder reports age 0, the user is written straight to the local database
        // and finishEdit runs before the helper is closed; otherwise the server save in saveUser
        // is used.
        if (CheckDataHolder.getInstance().getAge() == 0) {
            DatabaseHelper dbHelper = new DatabaseHelper(
                    UserEditBaseActivity.this);
            dbHelper.saveUserInfo(editingUser);
            finishEdit();
            dbHelper.close();
            return;
        }
        saveUser(editingUser);

    }

    /**
     * 弹出防密码找回问题下拉列表
     */
    public void btnSelectQuestion_onClick(View v) {
        // Builds a list of preset questions inside a dialog titled with btn_select_pwd_question;
        // the click listener handles the choice.
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
                R.layout.user_add_method_dialog, null);
        ListView lstPasswordQuestion = (ListView) view
                .findViewById(R.id.lstOperation);
        lstPasswordQuestion.setAdapter(new PasswordQuestionAdapter(
                UserEditBaseActivity.this));
        lstPasswordQuestion
                .setOnItemClickListener(new PasswordQuestionClickListener(
                        UserEditBaseActivity.this));
        createDialogFromRes(R.string.btn_select_pwd_question, view);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // What-code 3 carries the createRegistAuthKey reply; any reply not starting with
        // "success\n" goes to the error branch.
        if (msg.what == 3) {
            showContent();
            String result = (String) DataSyncTask2.fromMessage(msg);
            if (result.startsWith("success\n")) {
                // Drops the 8-character "success\n" prefix, so "success\nABC" yields "ABC"; if
                // nothing follows the prefix, no notification is shown.
                String content = result.substring(8);
                if (content.length() > 0) {
                    Intent styleIntent = new Intent(UserEditBaseActivity.this,
                            DynPasswordDialog.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("content", content);
                    styleIntent.putExtras(bundle);
                    NotificationHelper.showNotification(
                            UserEditBaseActivity.this,
                            getResources().getString(R.string.app_name),
                            content, styleIntent, R.id.txtLoginName);
                }
            } else {
                // Sends what-code 4 so the shared error branch below shows the auth-key error
                // toast.
                handler.sendEmptyMessage(4);
            }
        } else if (msg.what == 4) {
            showContent();
            ToastUtil.showToastRes(UserEditBaseActivity.this,
                    R.string.msg_auth_key_gen_error);
        }
        return false;
    }

    /**
     * 获取新注册的用户验证码.
     * 
     */
    public void btnSmsAuthKey_onClick(View v) {
        // The phone number is checked first for being empty and then with UserUtils.isValidPhone;
        // only a valid number is queued, with what-code 3.
        TextView txtLoginName = (TextView) findViewById(R.id.txtLoginName);
        String phoneNum = txtLoginName.getText().toString();
        if (phoneNum.length() == 0) {
            ToastUtil.showToastRes(this,
                    R.string.msg_please_input_your_phone_num);
        } else if (!UserUtils.isValidPhone(phoneNum, this)) {
            ToastUtil
                    .showToastRes(this, R.string.msg_phone_num_input_error);
        } else {
            Map<String, Object> proxyData = new HashMap<String, Object>();
            proxyData.put("phoneNum", phoneNum);
            requestManager.addPendingTask(new DataSyncTask2(
                    "createRegistAuthKey", proxyData, handler,
                    3));
            requestManager.checkNetwork(this, this,
                    R.raw.net_conn_prompt_query);
        }
    }

    /**
     * Called after a local save in btnDlgOK_onClick so the subclass can close or refresh its
     * screen.
     */
    protected abstract void finishEdit();

    /**
     * 加载被编辑中的用户信息.
     * 
     * @return 被编辑中的用户信息
     */
    protected final UserInfo loadEditingUser() {
        UserInfo editingUser = null;
        // A data user is built from Intent extras with id 1, user type 1 and remoteUserId
        // defaulting to 0; any other user is read from the database by recordId.
        if (getIntent().getBooleanExtra("dataUserType", false)) {
            editingUser = new UserInfo();
            editingUser.setId(1);
            editingUser.setLoginName(getIntent().getStringExtra("loginName"));
            editingUser.setRemoteUserId(getIntent().getLongExtra("remoteUserId", 0));
            editingUser.setPasswordQuestion(getIntent().getStringExtra(
                    "passwordQuestion"));
            editingUser.setPasswordAnswer(getIntent().getStringExtra(
                    "passwordAnswer"));
            editingUser.setLoginPassword(getIntent().getStringExtra("password"));
            editingUser.setUserType(1);
        } else {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            editingUser = dbHelper.findUserById(recordId);
            dbHelper.close();
        }
        return editingUser;
    }

}
