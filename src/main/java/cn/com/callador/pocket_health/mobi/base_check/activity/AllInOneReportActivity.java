package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.bp.activity.BPInitWizardStep1Activity;
import cn.com.callador.pocket_health.mobi.bp.activity.BPTrendInitActivity;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.model.UpdateInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 一体机报告界面
 * 
 */
public class AllInOneReportActivity extends BaseCheckReport {

    private LinearLayout dialogView;

    /**
     * Saves only when "hide" is ticked. The setting is keyed by this class name and the current
     * user id, and fileSize 1 is the hide flag that showInitDialog reads.
     */
    private void saveHideHelpPreference() {
        if (((CheckBox) dialogView.findViewById(R.id.chkHideCheckHelp))
                .isChecked()) {
            UpdateInfo config = new UpdateInfo();
            config.setUrl(getClass().getName());
            config.setValidNum(CheckDataHolder.getInstance().getReport()
                    .getUser().getId());
            config.setFileSize(1);
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            dbHelper.saveHelpConf(config);
            dbHelper.close();
        }
    }

    @Override
    protected final void showInitDialog() {
        super.showInitDialog();
        Record report = CheckDataHolder.getInstance().getReport()
                .getExtras();
        // The init dialog appears only when weight and height are both zero and the BMI field is
        // positive. That BMI value is the one passed on as "ptt".
        if (report != null && report.getWeight() == 0.0F &&
                report.getHeight() == 0.0F &&
                report.getBmi() > 0.0F) {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            UpdateInfo config = dbHelper.loadHelpConf(
                    getClass().getName(),
                    CheckDataHolder.getInstance().getReport().getUser()
                            .getId());
            dbHelper.close();
            // fileSize 1 means this user chose earlier to hide the dialog.
            if (config.getFileSize() != 1) {
                dialogView = (LinearLayout) getLayoutInflater()
                        .inflate(R.layout.bp_trend_ask_init_dialog, null);
                WebView webView = (WebView) dialogView.findViewById(R.id.web1);
                // 加载需要显示的网页
                webView.loadUrl("file:///android_asset/bp_init_dialog1.htm");
                // 设置背景颜色 透明
                webView.setBackgroundColor(0);
                createDialogFromRes(R.string.tip_dialog_title, dialogView);
                // Audio is stopped in btnDlgOK_onClick before leaving for the wizard.
                playAudio("audios/bp_please_init");
            }
        }
    }

    public void btnDlgCancel_onClick(View v) {
        saveHideHelpPreference();
        dialog.dismiss();
    }

    /**
     * The preference is saved and audio stopped before the wizard starts. Request code 2 routes
     * its result to onActivityResult.
     */
    public void btnDlgOK_onClick(View v) {
        saveHideHelpPreference();
        stopAudio();
        boolean bpInitFlag = getIntent().getBooleanExtra("bpInitFlag", false);
        // This button exists only on the dialog, which is built only when the extras record is
        // non-null.
        Record report = CheckDataHolder.getInstance().getReport()
                .getExtras();
        Bundle data = new Bundle();
        data.putBoolean("bpInitFlag", bpInitFlag);
        data.putFloat("ptt", report.getBmi());
        data.putLong("record_id", report.getRecordId());
        startActivityWithExtras(BPInitWizardStep1Activity.class, data, 2);
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 closes any open dialog. Result code 1 then reopens this screen with the same
        // extras.
        if (requestCode == 1) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (resultCode == 1) {
                startActivityWithExtras(getClass(), getIntent().getExtras(),
                        true);
            }
        }
        // Whatever step 1 returned, the flow moves on to the trend init screen. The step-1 result
        // code is passed along as step1ResultCode.
        if (requestCode == 2) {
            Record report = CheckDataHolder.getInstance().getReport()
                    .getExtras();
            Bundle extras = new Bundle();
            boolean bpInitFlag = getIntent().getBooleanExtra("bpInitFlag",
                    false);
            extras.putBoolean("bpInitFlag", bpInitFlag);
            extras.putFloat("ptt", report.getBmi());
            extras.putLong("record_id", report.getRecordId());
            extras.putInt("step1ResultCode", resultCode);

            startActivityWithExtras(BPTrendInitActivity.class, extras, false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
