/*
 * Serves as the base for the quick palm-check and calibration screens. It creates the handler,
 * helper and range config, then the subclass step views, and queues an audio prompt. It validates
 * typed systolic and diastolic values before passing them to showPressure.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.system.activity.AudioActivity;
import cn.com.callador.pocket_health.mobi.util.InputValidator;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 快速掌诊和快速校准的通用
 */
public abstract class BPFastInitBaseActivity extends AudioActivity implements Handler.Callback, TaskCallback {

    protected Handler handler;

    protected abstract void setupStepViews();

    protected abstract void showPressure(float systolic, float diastolic);

    protected BpRangeConfig initController;

    @Override
    protected final void fillReturnBundle(Bundle savedInstanceState) {
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.bp_init_step2_mode1;
    }

    /**
     * 初始化UI
     */
    @Override
    protected final void setupViews() {

        // The handler dispatches to this activity's handleMessage on the creating thread.
        this.handler = new Handler(this);
        this.mathUtils = new NetworkPrompt();
        this.stopMusic();

        // controller
        this.initController = new BpRangeConfig(this);

        // step views
        setupStepViews();
        this.queue("audios/bp_init_step1");
    }

    public void btnOK_onClick(View v) {
        TextView sysTxt = (TextView) findViewById(R.id.txtSbp);
        TextView diaTxt = (TextView) findViewById(R.id.txtDbp);

        // Systolic is checked first, so at most one toast appears; the allowed range is 80 to 200.
        if (!InputValidator.isNumberInRange(sysTxt.getText().toString(), 80F, 200F)) {
            ToastUtil.showToastRes(this, R.string.please_input_sbp);
            return;
        }

        // The diastolic range is 50 to 120.
        if (!InputValidator.isNumberInRange(diaTxt.getText().toString(), 50F, 120F)) {
            ToastUtil.showToastRes(this, R.string.please_input_dbp);
            return;
        }
        // The tag is set only after both values pass.
        sysTxt.setTag("BEGIN_INIT");

        showPressure(Float.parseFloat(sysTxt.getText().toString()),
                Float.parseFloat(diaTxt.getText().toString()));
    }

    @Override
    protected final void onResume() {
        // Music stops before the superclass resumes.
        stopMusic();
        super.onResume();
    }

    protected NetworkPrompt mathUtils;

}
