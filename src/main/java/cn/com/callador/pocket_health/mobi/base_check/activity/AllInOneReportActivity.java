/*
 * Report screen for an all-in-one check, reading the current record from the CheckDataHolder
 * singleton. When the blood-pressure record has zero systolic and diastolic values but a positive
 * ptt, setupViews shows a dialog unless this user chose earlier to hide it. OK on that dialog
 * starts the BP init wizard with request code 2. onActivityResult then forwards the wizard's
 * result code to BPTrendInitActivity. Request code 1 instead dismisses any open dialog, and
 * reopens this screen when the result code is 1.
 */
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
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 一体机报告界面
 * 
 */
public class AllInOneReportActivity extends BaseCheckReport {

    /**
     * Inflated only when setupViews shows the dialog; both dialog button handlers read its
     * checkbox, so they assume the dialog was built.
     */
    private LinearLayout dialogView;

    /**
     * Saves only when "hide" is ticked. The setting is keyed by this class name and the current
     * user id, and hideHelp 1 is the hide flag that setupViews reads.
     */
    private void saveHideHelpPreference() {
        if (((CheckBox) dialogView.findViewById(R.id.chkHideCheckHelp))
                .isChecked()) {
            HelpConf config = new HelpConf();
            config.setClassName(getClass().getName());
            config.setUserId(CheckDataHolder.getInstance().getReport()
                    .getUser().getId());
            config.setHideHelp(1);
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            dbHelper.saveHelpConf(config);
            dbHelper.close();
        }
    }

    @Override
    protected final void setupViews() {
        // The base report views are built first; the dialog is then laid over them.
        super.setupViews();
        Record report = CheckDataHolder.getInstance().getReport()
                .getBpRecord();
        // Only a record with zero sbp and dbp and a positive ptt asks for init. For example, sbp
        // 0, dbp 0, ptt 0.3 shows the dialog, while sbp 120 never does.
        if (report != null && report.getSbp() == 0.0F &&
                report.getDbp() == 0.0F &&
                report.getPtt() > 0.0F) {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            HelpConf config = dbHelper.loadHelpConf(
                    getClass().getName(),
                    CheckDataHolder.getInstance().getReport().getUser()
                            .getId());
            // The helper is closed before the view work below, since the loaded config is all that
            // is needed.
            dbHelper.close();
            // hideHelp 1 means this user chose earlier to hide the dialog.
            if (config.getHideHelp() != 1) {
                dialogView = (LinearLayout) getLayoutInflater()
                        .inflate(R.layout.bp_trend_ask_init_dialog, null);
                WebView webView = (WebView) dialogView.findViewById(R.id.web1);
                // 加载需要显示的网页
                webView.loadUrl("file:///android_asset/bp_init_dialog1.htm");
                // 设置背景颜色 透明
                webView.setBackgroundColor(0);
                createDialogFromRes(R.string.tip_dialog_title, dialogView);
                // The spoken prompt is queued at the same time the dialog is created.
                queue("audios/bp_please_init");
            }
        }
    }

    public void btnDlgCancel_onClick(View v) {
        // The hide choice is saved on both buttons, so ticking the box takes effect whichever
        // button is pressed.
        saveHideHelpPreference();
        currentDialog.dismiss();
    }

    public void btnDlgOK_onClick(View v) {
        saveHideHelpPreference();
        // Stops the queued prompt before leaving for the wizard.
        stopMusic();
        // The incoming bpInitFlag is passed through unchanged and defaults to false when absent.
        boolean bpInitFlag = getIntent().getBooleanExtra("bpInitFlag", false);
        Record report = CheckDataHolder.getInstance().getReport()
                .getBpRecord();
        Bundle data = new Bundle();
        data.putBoolean("bpInitFlag", bpInitFlag);
        data.putFloat("ptt", report.getPtt());
        data.putLong("record_id", report.getId());
        // Request code 2 ties the wizard's result to the second branch of onActivityResult.
        navigate(BPInitWizardStep1Activity.class, data, 2);
        currentDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1, any open dialog is closed. Result code 1 then restarts this same
        // screen with its original extras, so setupViews runs again.
        if (requestCode == 1) {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            if (resultCode == 1) {
                navigate(getClass(), getIntent().getExtras(),
                        true);
            }
        }
        // Request code 2 is the return from the wizard step. The wizard's resultCode travels on as
        // step1ResultCode, together with the same flag, ptt and record id that were sent to it.
        if (requestCode == 2) {
            Record report = CheckDataHolder.getInstance().getReport()
                    .getBpRecord();
            Bundle extras = new Bundle();
            boolean bpInitFlag = getIntent().getBooleanExtra("bpInitFlag",
                    false);
            extras.putBoolean("bpInitFlag", bpInitFlag);
            extras.putFloat("ptt", report.getPtt());
            extras.putLong("record_id", report.getId());
            extras.putInt("step1ResultCode", resultCode);

            navigate(BPTrendInitActivity.class, extras, false);
        }

        // Runs for every request code, after the branches above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
