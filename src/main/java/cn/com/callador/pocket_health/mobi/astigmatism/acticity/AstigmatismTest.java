/*
 * Runs one eye's pass of the astigmatism test on a two-page ViewFlipper driven only by yes/no
 * buttons. The astigmatism_step extra selects the pass. Step 1 creates a fresh AstigmatismRecord
 * in AstigmatismHolder and, after the second page, stores leftEyeOk and continues to
 * AstigmatismTestStep3. Any other step stores rightEyeOk into that same record and opens
 * AstigmatismReport.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.callador.pocket_health.mobi.astigmatism.session.AstigmatismHolder;
import cn.com.callador.pocket_health.mobi.astigmatism.model.AstigmatismRecord;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.FlipperGestureListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class AstigmatismTest extends BaseActivity {

    private ViewFlipper viewFlipper;

    private FlipperGestureListener flipperHelper;

    @Override
    protected final int getLayoutId() {
        return R.layout.astigmatism_test_step2_4;
    }

    private AstigmatismRecord astigmatismResult;

    private int astigmatismStep;

    private boolean answerYes;

    @Override
    protected final void setupViews() {
        // Reset for each screen: one "no" on either page sets this to false and it stays false, so
        // the eye passes only if both answers are yes.
        answerYes = true;
        Bundle params = getIntent().getExtras();
        // getInt returns 0 when the key is absent. That takes the second-pass branches, which
        // expect a record already in AstigmatismHolder.
        astigmatismStep = params.getInt("astigmatism_step");
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        flipperHelper = new FlipperGestureListener(viewFlipper);
        // With touch disabled, pages change only through btnYesNo_onClick, which keeps the
        // progress bar and the answers in step.
        flipperHelper.disableTouch();
        if (astigmatismStep == 1) {
            astigmatismResult = new AstigmatismRecord();
            AstigmatismHolder.getInstance().setResult(astigmatismResult);
        }
        updateProgress(1);
        ScrollView mainView = (ScrollView) findViewById(R.id.vw_main_scroll_view);
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(
                new TestLayoutListener(this, mainView));
        TextView txtHelpSubTitle2 = (TextView) findViewById(R.id.txtHelpTitle2);
        if (astigmatismStep == 1) {
            txtHelpSubTitle2.setText(R.string.astigmatism_help_sub_title2);
        } else {
            txtHelpSubTitle2.setText(R.string.astigmatism_help_sub_title3);
        }
    }

    private void updateProgress(int page) {
        View bg = findViewById(R.id.vw_pb_bg);
        View bar = findViewById(R.id.vw_pb_value);
        TextView remark = (TextView) findViewById(R.id.txtStepRemark);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The bar track is the screen width minus 100 dp, with a 100 px floor; for example, 1080
        // px at density 3 gives 780 px.
        int deedWidth = (int) (dm.widthPixels - 100 * dm.density);
        if (deedWidth <= 0)
            deedWidth = 100;
        ViewGroup.LayoutParams bgParams = bg
                .getLayoutParams();
        bgParams.width = deedWidth;
        // The fill covers (page + offset) sixths of the track, with offset 1 for step 1 and 4
        // otherwise, so the four pages show 2/6, 3/6, 5/6 and 6/6. For example, step 1 page 1 on a
        // 780 px track gives 260 px.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                (int) (deedWidth * (page + (astigmatismStep == 1 ? 1 : 4)) / 6f),
                bar.getLayoutParams().height);
        bar.setLayoutParams(barParams);
        remark.setText(Html
                .fromHtml(getResources().getString(R.string.lbl_testing_progress)
                        + "<big>" + (page + (astigmatismStep == 1 ? 1 : 4))
                        + "/6" + "</big>"));
    }

    @Override
    public void btnBack_onClick(View view) {
        showCancelDialog();
    }

    public void btnYesNo_onClick(View view) {
        Button btn = (Button) view;
        // The answer is recognized by comparing the button's label with the "no" string, so the
        // label must match that resource exactly.
        if (btn.getText().toString()
                .equals(getResources().getString(R.string.btn_astigmatism_answer_no))) {
            answerYes = false;
        }
        if (flipperHelper.getCurrentIndex() == 1) {
            Bundle params = new Bundle();
            if (astigmatismStep == 1) {
                AstigmatismHolder.getInstance().getResult()
                        .setLeftEyeOk(answerYes ? 1 : 0);
                // The extra passed to AstigmatismTestStep3 becomes 2.
                astigmatismStep++;
                params.putInt("astigmatism_step", astigmatismStep);
                navigate(AstigmatismTestStep3.class, params, true);
            } else {
                AstigmatismHolder.getInstance().getResult()
                        .setRightEyeOk(answerYes ? 1 : 0);
                // params is empty here; the report reads its result from AstigmatismHolder
                // instead.
                navigate(AstigmatismReport.class, params, true);
            }
        } else {
            // After the first page is answered, move to the second page and advance the bar by one
            // sixth.
            flipperHelper.showNext();
            updateProgress(2);
        }
    }

    private void showCancelDialog() {
        showMessageRes(R.string.msg_cancel_testing,
                3, new TestHomeListener(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the same cancel dialog as the on-screen back button, without
        // calling the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void fillReturnBundle(Bundle savedInstanceState) {
    }

    @Override
    protected final void prepareExit() {
    }

}
