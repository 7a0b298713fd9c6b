/*
 * Shows an ECG summary for the date range stored in CheckDataHolder's extras. setupViews writes
 * that range, queues an ECGReportLoader on a NetworkPrompt and asks it to check the network.
 * onResult runs the next queued task on a new thread once state 8 arrives. Handler message 1
 * renders the counts held in the shared result map and builds a verdict text. Message 2, also sent
 * when rendering fails, shows a network error toast.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Map;

public class ECGReportExtActivity extends BaseActivity implements Handler.Callback, TaskCallback{
	/**
	 * Built in setupViews with this activity as its callback, so every posted message is handled
	 * by handleMessage.
	 */
	Handler handler;
	/**
	 * Null until filled. Message 1 reads the keys test_count, test_secs, leak_count, stop_count,
	 * irregular_count, fast_count and slow_count as Long values. If the map is null or a value is
	 * missing or of another type, the code throws, and the catch turns that into message 2.
	 */
	Map result = null;
	private NetworkPrompt netRequester;

	@Override
	protected final int getLayoutId() {
		return R.layout.ecg_ext_report;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}

	@Override
	protected final void setupViews() {
		// Must exist before any task is queued, because runTask and onResult also go through it.
		netRequester = new NetworkPrompt();
		handler = new Handler(this);

		SimpleDateFormat sdf = new SimpleDateFormat(this.getResources().getString(R.string.report_list_date_short_format));
		TextView txtDate = (TextView) findViewById(R.id.txtECGReportDate);
		txtDate.setText(CheckDataHolder.getInstance().getExtras().getString("begin_date") + "~" + CheckDataHolder.getInstance().getExtras().getString("end_date"));

		// This only queues the loader. It does not run until checkNetwork reports state 8 through
		// onResult.
		netRequester.addPendingTask(new ECGReportLoader(this, (byte) 0));
		// This activity is passed as the TaskCallback, so the network outcome comes back to
		// onResult below.
		netRequester.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1){
			showContent();
			try  {
				int color_good = getResources().getColor(R.color.good_color);
				int color_sub_health = getResources().getColor(R.color.level_1_color);
				int color_illness = getResources().getColor(R.color.red_color);
				
				// Every colour threshold and the verdict below are measured against this total.
				long testCount = (Long)result.get("test_count");// 总测试次数
				// 设置测量次数
				((TextView) findViewById(R.id.txtEcgTestCount)).setText(testCount + "");
				
				// 设置测量时间
				((TextView) findViewById(R.id.txtEcgTestSecs)).setText(DateTimeUtil.formatDuration(this, Long.parseLong(((Long) result.get("test_secs")).toString()), false, false));

				// 设置导联脱落
				long leakCount = (Long)result.get("leak_count");
				TextView txtEcgLeakCount = (TextView) findViewById(R.id.txtEcgLeakCount);
				txtEcgLeakCount.setText(leakCount + "");
				// The colour rule, repeated for each count: zero is good, a count of at least 30%
				// of testCount is illness, and anything between is sub-health. With testCount 10:
				// 0 is good, 1 or 2 is sub-health, 3 or more is illness.
				txtEcgLeakCount.setTextColor(leakCount==0?color_good:( leakCount>=testCount*0.3 ? color_illness : color_sub_health));
				
				// 心跳骤停次数
				long ecgStopCount = (Long)result.get("stop_count");
				TextView txtEcgStopCount = (TextView) findViewById(R.id.txtEcgStopCount);
				txtEcgStopCount.setText(ecgStopCount + "");
				txtEcgStopCount.setTextColor(ecgStopCount==0?color_good:( ecgStopCount>=testCount*0.3 ? color_illness : color_sub_health));
				
				// 不规则心跳次数
				long irregularCount = (Long)result.get("irregular_count");
				TextView txtEcgIrregularCount = (TextView) findViewById(R.id.txtEcgIrregularCount);
				txtEcgIrregularCount.setText(irregularCount + "");
				txtEcgIrregularCount.setTextColor(irregularCount==0?color_good:( irregularCount>=testCount*0.3 ? color_illness : color_sub_health));
				
				// 心跳过速
				long fastCount = (Long)result.get("fast_count");
				TextView txtEcgFastCount = (TextView) findViewById(R.id.txtEcgFastCount);
				txtEcgFastCount.setText(fastCount + "");
				txtEcgFastCount.setTextColor(fastCount==0?color_good:( fastCount>=testCount*0.3 ? color_illness : color_sub_health));
				
				// 心跳过缓
				long ecgSlowCount = (Long)result.get("slow_count");
				TextView txtEcgSlowCount = (TextView) findViewById(R.id.txtEcgSlowCount);
				txtEcgSlowCount.setText(ecgSlowCount + "");
				txtEcgSlowCount.setTextColor(ecgSlowCount==0?color_good:( ecgSlowCount>=testCount*0.3 ? color_illness : color_sub_health));
				
				TextView txtECGReport = (TextView) findViewById(R.id.txtECGReport);
				
				// With fewer than 5 tests no analysis is made, only a fixed notice. For example, 4
				// tests give the notice even if every count is zero.
				if(Integer.parseInt(((Long) result.get("test_count")).toString())<5){
					txtECGReport.setText(R.string.ecg_report_count_less_than_5);
				}
				else{
					// 是否全部检测正常
					if (leakCount < testCount * 0.15 && ecgStopCount < testCount * 0.15 && irregularCount < testCount * 0.15
							 && fastCount < testCount * 0.15 && ecgSlowCount < testCount * 0.15)
					{
						// Reached only when all five counts are below 15% of testCount. With 20
						// tests the limit is 3, so every count must be 2 or less.
						CharSequence htmlComment = Html.fromHtml(getResources().getString(R.string.ecg_report_ext_good), 
							ChartUtils.createHtmlImageGetter(this), null);
						txtECGReport.setText(htmlComment);
					}
					else{
						// 不良症状备注
						String ecgComment = getResources().getString(R.string.ecg_report_ext_bad);
						
						// The record carries just the five counts, narrowed to int, for
						// EcgRemarkBuilder.
						EcgRecord r = new EcgRecord();
						r.setLeakCount((int)leakCount);
						r.setStopCount((int)ecgStopCount);
						r.setIrregularCount((int)irregularCount);
						r.setFastCount((int)fastCount);
						r.setSlowCount((int)ecgSlowCount);
						// The threshold passed is ceil(testCount × 0.15). For 20 tests that is 3;
						// for 7 tests, ceil(1.05) = 2. The built remark replaces the ${ECG_REMARK}
						// placeholder in the template.
						ecgComment=ecgComment.replace("${ECG_REMARK}", EcgRemarkBuilder.buildRemark(this, r, (int)Math.ceil(testCount * 0.15), false));
						CharSequence htmlComment = Html.fromHtml(ecgComment,  ChartUtils.createHtmlImageGetter(this), null);
						txtECGReport.setText(htmlComment);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// Any failure while reading or rendering falls back to the error message, which
				// also clears the loading view.
				handler.sendEmptyMessage(2);
			}
			return false;
		}
		else if (msg.what == 2){
			// Message 2: drop the loading view before showing the network error toast.
			showContent();
			ToastUtil.showToastRes(ECGReportExtActivity.this, R.string.clouds_sync_net_error);
		}
		
		return false;
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	public final void runTask(Runnable workBody) {
		// The work body is held by the NetworkPrompt and runs once the network is ready.
		netRequester.runWhenNetworkReady(workBody);
	}

	@Override
	public final void onResult(int newState) {
		// 8: 网络已就绪
		if (newState == 8) {
			showLoading();

			// Each ready signal takes one pending task and runs it off the main thread. The
			// loading view stays until a handler message calls showContent.
			Thread th = new Thread(netRequester.takeNextTask());
			th.start();
		} else {
			// Any other state just leaves the loading view, without a toast.
			showContent();
		}
	}
}
