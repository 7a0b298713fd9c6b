/*
 * Lets the user enter height and weight, computes a BMI with NativeFilter, plots it on a four-band
 * bar and shows a verdict and a weight range. setupViews configures the bar and the handler, then
 * queues a BMITestDataLoader on a NetworkPrompt before the network check; runTask and onResult
 * drive that queue. The buttons switch a FrameLayout between its input and result panes, and the
 * plan button returns height and weight to the caller.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.metric.jni.NativeFilter;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonBarView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * BMI测试Activity
 */
public class BMITestActivity extends BaseActivity implements
		Handler.Callback, TaskCallback {

	/**
	 * Bar chart configured once in setupViews; btnCalculate_onClick only sets its value and
	 * redraws it.
	 */
	private CommonBarView resultBar;
	/**
	 * Built in setupViews with this activity as callback, so its messages arrive in handleMessage
	 * on the thread that ran setupViews.
	 */
	Handler handler;

	/**
	 * Task queue shared by setupViews, runTask and onResult; it is null until setupViews runs.
	 */
	private NetworkPrompt requester;
	/**
	 * Read only by handleMessage; while it is null, a success message shows the content without
	 * touching the input fields.
	 */
	UserSyncInfo userInfo;

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_bmi_test;
	}

	/**
	 * Action 8 shows the loading view and starts the next queued task on a new thread; any other
	 * action ends loading by showing the content.
	 */
	@Override
	public final void onResult(int action) {
		// 状态为8时立即启动下一个任务
		if (action == 8) {
			showLoading();
			new Thread(requester.takeNextTask()).start();
			return;
		}

		showContent();
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}

	@Override
	protected final void setupViews() {
		// 设置测试结果显示柱状图
		resultBar = (CommonBarView) this.findViewById(R.id.barBMIResult);
		resultBar.loadMarkers();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		String[] desc = this.getResources().getStringArray(
				R.array.bmi_result_labels);
		// Five boundaries make four bands, 0–18.5, 18.5–24, 24–27 and 27–100, one per label and
		// color; the inner three match the first thresholds in btnCalculate_onClick, and each band
		// gets an equal 0.225 share of the bar.
		float[] levels = new float[] { 0, 18.5F, 24F, 27F, 100 };
		float[] lengths = new float[] { 0.225f, 0.225f, 0.225f, 0.225f };
		int[] colors = new int[] {
				this.getResources().getColor(R.color.level_1_color),
				this.getResources().getColor(R.color.good_color),
				this.getResources().getColor(R.color.level_1_color),
				this.getResources().getColor(R.color.red_color) };

		resultBar.setData(desc, levels, lengths, colors);
		resultBar.setShowValue(true);

		handler = new Handler(this);

		// 添加查询任务
		this.requester = new NetworkPrompt();
		this.requester.addPendingTask(new BMITestDataLoader(this));

		// 打开网络连接提示窗口
		this.requester.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	@Override
	protected final void prepareExit() {
		return;
	}

	public void btnCalculate_onClick(View v) {
		TextView userHeightText = (TextView) this
				.findViewById(R.id.txtUserHeight);
		TextView userWeightText = (TextView) this
				.findViewById(R.id.txtUserWeight);

		// Empty fields get their own messages; text that fails to parse and out-of-range values
		// both land in the catch and share one message.
		if (userHeightText.getText().toString().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_bmi_height_input_error);
			return;
		}
		if (userWeightText.getText().toString().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_bmi_weight_input_error);
			return;
		}
		float userHeight, userWeight;
		try {
			userHeight = Float.parseFloat(userHeightText.getText().toString());
			userWeight = Float.parseFloat(userWeightText.getText().toString());

			// Both bounds are exclusive: a height of 300 or a weight of 0 is rejected, while 299.9
			// and 0.1 pass.
			if (userHeight <= 0 || userHeight >= 300) {
				throw new Exception("Height error");
			}
			if (userWeight <= 0 || userWeight >= 200) {
				throw new Exception("Weight error");
			}
		} catch (Exception e) {
			ToastUtil.showToastRes(this,
					R.string.msg_bmi_height_weight_range_error);
			return;
		}

		// 调用身体质量系数计算
		NativeFilter filter = new NativeFilter();

		float result = filter.b(userHeight,
				userWeight);

		resultBar.setValue(result);

		final InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus returns null when no view has focus; the catch lets the result display
		// go on in that case.
		try {
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		} // 隐藏键盘时，处理异常情况。

		// Child 0 is the input pane and child 1 the result pane; btnRetest_onClick swaps them
		// back.
		FrameLayout vf = (FrameLayout) findViewById(R.id.vw_bmi_test_frame);
		vf.getChildAt(0).setVisibility(View.GONE);
		vf.getChildAt(1).setVisibility(View.VISIBLE);

		findViewById(R.id.vw_bmi_test_bottom).setVisibility(View.VISIBLE);

		// The BMI text is rounded to a whole number while the bar and verdict use the exact value,
		// so 23.6 shows as 24 yet counts as normal.
		resultBar.postInvalidate();

		((TextView) findViewById(R.id.txtBMIValue)).setText(ChartUtils
				.floatToString((float) Math.round(result)));

		// 计算正常体重范围
		TextView txtWeightRange = (TextView) findViewById(R.id.txtWeightRange);
		// The report user's sex feeds filter.c; selector 0 gives the lower bound shown and 1 the
		// upper, each cast to int and so truncated toward zero, e.g. 56.8 becomes 56.
		UserInfo userInfo = CheckDataHolder.getInstance().getReport().getUser();
		int minWeight;
		int maxWeight;

		minWeight = (int) filter.c(
				userHeight, userInfo.getSex(), 0);

		maxWeight = (int) filter.c(
				userHeight, userInfo.getSex(), 1);
		txtWeightRange.setText(minWeight + "~" + maxWeight
				+ getResources().getString(R.string.lbl_user_weight_unit));

		// 判断显示及提示信息
		TextView output = (TextView) findViewById(R.id.txtBMIResult);
		boolean showTips = false;
		findViewById(R.id.btnNewSportsPlan);
		// Thresholds run 18.5, 24, 27, 30 and 35; for example 25.3 falls in the third branch, and
		// every branch from there on sets showTips.
		if (result < 18.5) {
			output.setText(R.string.bmi_report_weight_small); // 偏瘦
		} else if (result < 24) {
			output.setText(R.string.bmi_report_weight_normal); // 标准
		} else if (result < 27) {
			output.setText(R.string.bmi_report_weight_large); // 偏胖
			showTips = true;
		} else if (result < 30) {
			output.setText(R.string.bmi_report_weight_fat_1); // 肥胖
			showTips = true;
		} else if (result < 35) {
			output.setText(R.string.bmi_report_weight_fat_2); // 肥胖
			showTips = true;
		} else {
			output.setText(R.string.bmi_report_weight_fat_3); // 肥胖
			showTips = true;
		}
		

		if (showTips) {
			showTipRes(R.string.tip_bmi_create_new_plan);
		}

	}

	/**
	 * Parses both text fields afresh and returns them as float extras with result code 1 before
	 * finishing.
	 */
	public void btnPlan_onClick(View v) {
		TextView userHeightText = (TextView) this
				.findViewById(R.id.txtUserHeight);
		TextView userWeightText = (TextView) this
				.findViewById(R.id.txtUserWeight);
		Intent intent = new Intent();
		intent.putExtra("height",
				Float.parseFloat(userHeightText.getText().toString()));
		intent.putExtra("weight",
				Float.parseFloat(userWeightText.getText().toString()));
		setResult(1, intent);
		this.finish();
	}

	/**
	 * Restores the input pane and hides the bottom bar; the typed values stay in place for another
	 * calculation.
	 */
	public void btnRetest_onClick(View v) {
		FrameLayout vf = (FrameLayout) findViewById(R.id.vw_bmi_test_frame);
		vf.getChildAt(0).setVisibility(View.VISIBLE);
		vf.getChildAt(1).setVisibility(View.GONE);
		findViewById(R.id.vw_bmi_test_bottom).setVisibility(View.GONE);

	}

	@Override
	public boolean handleMessage(Message msg) {

		// What 1 and 2 both end loading; other values do nothing here. Returning false lets the
		// Handler's own handleMessage run as well.
		if (msg.what == 1)// 更新成功
		{
			if (userInfo != null) {
				TextView userHeightText = (TextView) this
						.findViewById(R.id.txtUserHeight);
				TextView userWeightText = (TextView) this
						.findViewById(R.id.txtUserWeight);
				userHeightText.setText(ChartUtils.floatToString(userInfo
						.getHeight()));
				userWeightText.setText(ChartUtils.floatToString(userInfo
						.getWeight()));
			}
			showContent();
		} else if (msg.what == 2) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}

		return false;
	}

	@Override
	public final void runTask(Runnable task) {
		requester.runWhenNetworkReady(task);
	}
}
