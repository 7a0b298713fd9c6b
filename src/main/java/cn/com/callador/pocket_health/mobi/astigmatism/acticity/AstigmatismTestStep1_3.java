/*
 * Shows the help screen before an astigmatism test step. The "astigmatism_step" intent extra
 * decides which eye button is visible, which help page loads and how full the progress bar is.
 * Subclasses only supply the help subtitle through getHelpSubTitle. The begin button passes the
 * same step on to AstigmatismTest. The back key asks for confirmation, and StepHomeListener calls
 * back into this activity when the user confirms.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class AstigmatismTestStep1_3 extends BaseActivity {
  private int step;

  @Override
  protected final int getLayoutId() {
    return R.layout.astigmatism_test_step1_3;
  }

  @Override
  protected final void setupViews() {
    ((TextView) findViewById(R.id.txtHelpTitle2)).setText(getHelpSubTitle());

    // The intent must carry extras, or getExtras returns null and this throws. A missing key reads
    // as 0, which takes the right-eye path like any step other than 1.
    step = getIntent().getExtras().getInt("astigmatism_step");

    if (step == 1) {
      findViewById(R.id.btnTestLeftEye).setVisibility(View.VISIBLE);
      findViewById(R.id.btnTestRightEye).setVisibility(View.GONE);
    } else {
      findViewById(R.id.btnTestLeftEye).setVisibility(View.GONE);
      findViewById(R.id.btnTestRightEye).setVisibility(View.VISIBLE);
    }

    WebView ast = (WebView) findViewById(R.id.web_view_help1);
    // Step 1 loads astigmatism_help2.htm, and every other step loads astigmatism_help3.htm.
    ast.loadUrl("file:///android_asset/astigmatism_help"
      + (step == 1 ? "2" : "3") + ".htm");
    ast.setBackgroundColor(0);

    View vw_pbBG = findViewById(R.id.vw_pb_bg);
    View vw_pbValue = findViewById(R.id.vw_pb_value);
    TextView txtStepRemark = (TextView) findViewById(R.id.txtStepRemark);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // This is the screen width minus 100 dp. For example, 720 px at density 2 gives 520 px, and a
    // result of zero or less falls back to 100 px.
    int availableW = (int) (metrics.widthPixels - 100 * metrics.density);
    if (availableW <= 0) {
      availableW = 100;
    }

    vw_pbBG.getLayoutParams().width = availableW;

    if (step == 1) {
      // The filled width is 520 / 6 = 86 px for step 1, while the other branch gives 520 * 4 / 6 =
      // 346 px.
      vw_pbValue.getLayoutParams().width = (int) (availableW * 1.0F / 6.0F);
      txtStepRemark.setText(Html.fromHtml(getResources().getString(
        R.string.lbl_testing_progress)
        + "<big>1/6</big>"));
    } else {
      vw_pbValue.getLayoutParams().width = (int) (availableW * 4.0F / 6.0F);
      txtStepRemark.setText(Html.fromHtml(getResources().getString(
        R.string.lbl_testing_progress)
        + "<big>4/6</big>"));
    }
  }

  @Override
  protected final void fillReturnBundle(Bundle savedState) {

  }

  @Override
  protected final void prepareExit() {

  }

  // 开始测试按钮单击事件
  public void btnBeginCheck_onClick(View view) {

    Bundle extras = new Bundle();
    extras.putInt("astigmatism_step", step);

    navigate(AstigmatismTest.class, extras, true);
  }

  // 获得帮助中副标题的资源ID
  protected abstract int getHelpSubTitle();

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      showMessageRes(R.string.msg_cancel_testing, 3, new StepHomeListener(this));

      // Returning false without calling super keeps the default back handling from running, so
      // leaving is up to the dialog.
      return false;
    }

    return super.onKeyDown(keyCode, event);
  }
}
