/*
 * Help screen shown before an update, gating the start on an optional password. If the password
 * extra is null or empty, btnBeginCheck_onClick launches OTAEnterActivity for result at once.
 * Otherwise it shows dialog 1, whose OK button checks the typed text with PasswordHasher before
 * launching. The binUrl, fileSize and validNum extras are forwarded unchanged, and a RESULT_OK for
 * request 1 shows a message handled by RebootListener.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * OTA帮助，在开始OTA前密码校验
 * intent extra 包含以下key值：password OTA密码，binUrl 下载bin文件的url，fileSize 下载文件大小，validNum
 */
public class OTAHelpActivity extends BaseHelpActivity
{
    /**
     * Inflated in onCreateDialog and read by btnDlgOK_onClick; it is null between a begin click
     * with a password and the dialog's creation.
     */
    private View passwordDialogView;

    @Override
    protected final int[] getTitles()
    {
        return new int[] {
                R.string.tip_ota_help
        };
    }

    @Override
    protected final String[] getAudioFiles()
    {
        return null;
    }

    @Override
    protected final void onHelpReady()
    {
        IconButton btn = (IconButton)this.findViewById(R.id.btnHelpBegin);
        btn.setTextRes(R.string.btn_ota_begin);
    }

    @Override
    protected final String[] getPageLayouts() {
        return new String[]{
                ""
        };
    }

    @Override
    protected final Class getNextActivityClass()
    {
        return OTAActivity.class;
    }

    @Override
    protected final Bundle getNextActivityExtras()
    {
        // Missing int extras read as 0, and getExtras must be non-null.
        String binUrl = this.getIntent().getExtras().getString("binUrl");
        int fileSize = this.getIntent().getExtras().getInt("fileSize");
        int validNum = this.getIntent().getExtras().getInt("validNum");
        Bundle b = new Bundle();
        b.putString("binUrl", binUrl);
        b.putInt("fileSize", fileSize);
        b.putInt("validNum", validNum);
        return b;
    }

    @Override
    protected final boolean isCheckHelpHidden()
    {
        return true;
    }

    @Override
    protected final boolean isSelectUserTip()
    {
        return false;
    }

    private void launchOtaEnter()
    {
        Intent intent = new Intent(this, OTAEnterActivity.class);
        Bundle b = this.getNextActivityExtras();
        // isForResult is added on top of the forwarded extras, and request code 1 is matched in
        // onActivityResult.
        b.putBoolean("isForResult", true);
        intent.putExtras(b);
        startActivityForResult(intent, 1);
    }

    @Override
    public void btnBeginCheck_onClick(View view)
    {
        String password = this.getIntent().getExtras().getString("password");
        if(password == null || password.length() == 0)
        {
            // 直接跳转
            launchOtaEnter();
            return;
        }
        try
        {
            // Discarding the cached dialog makes showDialog call onCreateDialog again, which
            // inflates a fresh view with no earlier typed text; any exception here is ignored.
            this.removeDialog(1);
        }
        catch(Exception ex)
        {
        }
        this.passwordDialogView = null;
        this.showDialog(1);
    }

    public void btnDlgCancel_onClick(View view)
    {
        this.dismissDialog(1);
    }

    public void btnDlgOK_onClick(View view)
    {
        String expectPassword = this.getIntent().getExtras().getString("password");
        // Reads from the view of the current dialog instance.
        String password = ((TextView)this.passwordDialogView.findViewById(R.id.txtOTAPassword)).getText().toString();
        if(password == null || password.length() == 0)
        {
            ToastUtil.showToastRes(this, R.string.msg_please_input_ota_pwd);
            return;
        }
        // A wrong or empty entry keeps the dialog open and shows a toast.
        if(!PasswordHasher.matches(password, expectPassword))
        {
            ToastUtil.showToastRes(this, R.string.msg_ota_pwd_input_error);
            return;
        }
        this.dismissDialog(1);
        this.launchOtaEnter();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        if(id == 1)
        {
            dialog = new Dialog(this, R.style.dialog);
            dialog.setTitle(R.string.tip_dialog_title);
            this.passwordDialogView = (LinearLayout)this.getLayoutInflater().inflate(R.layout.dlg_input_ota_password, null);
            dialog.setContentView(this.passwordDialogView);
            this.showCentered(dialog);
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 1 shows the reopen-device message; RESULT_CANCELED from
        // OTAEnterActivity does nothing here.
        if(resultCode == RESULT_OK && requestCode == 1)
        {
            this.showMessageRes(R.string.tip_ota_send_cmd_ok_reopen_device, 1, new RebootListener(this));
        }
    }
}
