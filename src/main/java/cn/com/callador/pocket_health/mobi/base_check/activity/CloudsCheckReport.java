/*
 * Builds a five-part health check report (oxygen, heart rate, body temperature, blood pressure,
 * ECG) with a summary list, using the record held by CheckDataHolder. setupViews sets up three
 * PieViews from age- and sex-specific rules and two PieChartViews from fixed result ids, renders
 * every section through observeTabLayout, and queues a rules-and-reports sync that reports back as
 * message 63. handleMessage then parses the reply, reloads rules and measured values, sets
 * isReportReady and renders again, so sections move from "generating" placeholders to full colored
 * text. The overallLevel field is written by the rendering pass and read by the SMS share menu,
 * and each section button opens a symptom screen with its own item code.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckResult;
import cn.com.callador.pocket_health.mobi.base_check.widget.PieView;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportBodyPartActivity;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.report.activity.SharedBySMSActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.widget.PieChartView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Report screen shown inside the tab layout of CheckReportActivity; its Handler is built with this
 * activity as the callback, so sync results arrive in handleMessage.
 */
public class CloudsCheckReport extends CheckReportActivity {
	
	/**
	 * Highest health level found across all five sections during the last observeTabLayout run. It
	 * stays 0 until that method runs, and the SMS share text turns it into a label through
	 * getLevelText.
	 */
	private int overallLevel;

	/**
	 * Chooses between placeholder text and the full report in every section. It starts true only
	 * when the holder's age is zero; otherwise handleMessage sets it true once the sync reply has
	 * been parsed.
	 */
	private boolean isReportReady;

	@Override
	protected final int getLayoutId() {
		return R.layout.clouds_check_report;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {

	}

	/**
	 * Runs the first render. The pie views, the rendering pass and the sync are all set up inside
	 * the record and user null guard, so with no record the screen keeps its layout defaults and
	 * no sync is queued.
	 */
	@Override
	protected final void setupViews() {
		// The prompt object acts as the task manager: the sync task is added to it below, and
		// checkNetwork is called on it last.
		taskManager = new NetworkPrompt();
		// Passing this activity as the callback makes message 63 from DataSyncTask2 reach
		// handleMessage on the handler's thread.
		mHandler = new Handler(this);
		// A zero age in the holder lets the report render in full at once; any other value keeps
		// the placeholders until the sync reply arrives.
		isReportReady = CheckDataHolder.getInstance().getAge() == 0;
		
		final LinearLayout vwMain = (LinearLayout) findViewById(R.id.vw_main);
		vwMain.setPadding(0, 0, 0, 0);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Both factors scale against a 540 by 960 reference screen. For example, a 1080 by 1920
		// display gives scale 2.0 and spacing 2.0, and these values are passed to the three
		// PieViews.
		float scale = dm.widthPixels * 1.0f / 540;
		float spacing= dm.heightPixels * 1.0f / 960;
		
		// Tabs are created before the pies are looked up and filled.
		setupTabs();
		
		CheckRecord record = CheckDataHolder.getInstance().getReport();
		if (record != null && record.getUser() != null) {
			// Age counts the current year as well. For a user born 40 calendar years ago it gives
			// 40 + 1 = 41. The age and sex choose which rule set each pie gets.
			int age = Calendar.getInstance().get(Calendar.YEAR) - record.getUser().getYearOfBirth() + 1;
			int sex = record.getUser().getSex();
			
			// oxygen
			PieView pieView = (PieView) findViewById(R.id.pieOxygen);
			// The rules become the pie's levels, and the results matched to those rules become its
			// slices. The same two steps repeat for heart rate and body temperature with their own
			// rule keys.
			List rules = CheckRulesLoader.findRulesFor(
					"oxygen", 
					age, 
					sex);
			pieView.setLevels(rules);
			pieView.setSlices(CheckRulesLoader.findResultsFor(rules));
			pieView.setScale(scale);
			pieView.setSpacing(spacing);
			
			// heart rate
			PieView hrView = (PieView) findViewById(R.id.pieHeartRate);
			rules = CheckRulesLoader.findRulesFor(
					"heartRate", 
					age, 
					sex);
			hrView.setLevels(rules);
			hrView.setSlices(CheckRulesLoader.findResultsFor(rules));
			hrView.setScale(scale);
			hrView.setSpacing(spacing);
			
			// temperature
			PieView tempView = (PieView) findViewById(R.id.pieTemperature);
			rules = CheckRulesLoader.findRulesFor(
					"bodyTemperature", 
					age, 
					sex);
			tempView.setLevels(rules);
			tempView.setSlices(CheckRulesLoader.findResultsFor(rules));
			tempView.setScale(scale);
			tempView.setSpacing(spacing);
			
			// bp
			PieChartView pieChartView = (PieChartView) findViewById(R.id.vw_bp_pie);
			// Both charts are built with values hidden, caching off and larger text before slices
			// are added.
			pieChartView.hideValues();
			pieChartView.disableCache();
			pieChartView.enlargeText();
			// Blood pressure has four fixed result ids, 41 to 44. Each one becomes a slice labeled
			// by its unit and sized by its value.
			List<CheckResult> results = CheckRulesLoader.findResultsByIds(new int[] {41, 42, 43, 44});
			for (int i = 0; i <results.size(); i++) {
				// The slice color comes from the oxygen PieView's resolveColor applied to the
				// result title. The ECG loop below uses the same view for the same purpose.
				String color = pieView.resolveColor(results.get(i).getTitle());
				pieChartView.addSlice(results.get(i).getUnit(), results.get(i).getValue(), color);
			}
			
			// ecg
			pieChartView = (PieChartView) findViewById(R.id.vw_ecg_pie);
			pieChartView.hideValues();
			pieChartView.disableCache();
			pieChartView.enlargeText();
			// ECG has two fixed result ids: 51 is chosen when no anomaly counts are present and 52
			// otherwise (see observeTabLayout).
			results = CheckRulesLoader.findResultsByIds(new int[] {51, 52});
			for (int i = 0; i <results.size(); i++) {
				String color = pieView.resolveColor(results.get(i).getTitle());
				pieChartView.addSlice(results.get(i).getUnit(), results.get(i).getValue(), color);
			}
			
			// All five item keys are passed as one comma-separated string.
			loadCheckResults("oxygen,heartRate,temperature,bp,ecg");

			// First render pass. With isReportReady false this shows the raw measured values and
			// "generating report" labels.
			observeTabLayout();
			
			// 同步测量规则
			Map<String, String> phpParams = new HashMap<String, String>();
			// Asks the sync for both check rules and cloud reports in a single comma-joined item
			// list.
			phpParams.put("items", "checkRules,cloudsReports");
			// Code 63 is the message that handleMessage waits for to parse the reply and switch on
			// the full report.
			taskManager.addPendingTask(new DataSyncTask2("queryCheckRulesAndResults", phpParams, mHandler, 63));
			
			// The network check runs after the sync task has been queued in the same task manager.
			taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_gen_report);
		}
	}
	
	/**
	 * Fills every section from the current record and the pies' selected slices, then builds the
	 * summary list, overallLevel and the overall text. It is called again from handleMessage after
	 * the views get new rules and values, so it overwrites all texts each time and must not depend
	 * on state from an earlier pass.
	 */
	private void observeTabLayout() {
		CheckRecord record = CheckDataHolder.getInstance().getReport();
		TextView txtResult, txtTitle, txtReport;
		ImageView img;
		View vw_bodyparts;
		
		// 氧
		PieView pieView = (PieView) findViewById(R.id.pieOxygen);
		txtTitle = (TextView) findViewById(R.id.txtOxygen);
		txtResult = (TextView) findViewById(R.id.txtCloudsOxygenResult2);
		txtReport = (TextView) findViewById(R.id.txtCloundReportOxygen);
		img = (ImageView) findViewById(R.id.imgCloudsOxygenResult2);
		
		// For oxygen, a zero value in record.getRecordType() means the item was not measured. In
		// that case the result row's parent is hidden and both labels say "not checked".
		if (record.getRecordType() == 0) {
			txtTitle.setText(getResources().getString(R.string.lbl_your_oxygen) + getResources().getString(R.string.lbl_not_check));
			// The whole parent container of the result text is hidden, not just the text itself.
			vw_bodyparts = (View) txtResult.getParent();
			vw_bodyparts.setVisibility(View.GONE);
			txtReport.setText("\t" + getResources().getString(R.string.lbl_not_check));
		} else if (!isReportReady) {
			txtTitle.setText(R.string.lbl_generating_report);
			
			// Placeholder branch: the raw measured value is shown uncolored through the ${VALUE}
			// template.
			txtResult.setText(Html.fromHtml(
					getResources().getString(R.string.msg_clouds_oxygen_result2)
					.replace("${VALUE}", 
							ChartUtils.floatToString((float) record.getRecordType()))
					));
			txtReport.setText(R.string.lbl_generating_report);
		} else {
			vw_bodyparts = (View) txtResult.getParent();
			// The parent is made visible again explicitly, because an earlier pass may have hidden
			// it.
			vw_bodyparts.setVisibility(View.VISIBLE);
			
			String content = getResources().getString(R.string.msg_clouds_oxygen_result);
			String color = "";
			// A flag of 2 forces the red text color; any other flag uses the slice title as the
			// hex color after "#". The same rule applies to every section and to the summary.
			if (pieView.getSelectedSlice().getFlag() == 2) {
				color = getResources().getString(R.string.report_text_red_color);
			} else {
				color = pieView.getSelectedSlice().getTitle();
			}
			// The template placeholders are filled with the selected slice's unit as the result
			// name, its value as a percent, and its status as the score, each wrapped in the
			// chosen color.
			txtTitle.setText(Html.fromHtml(
					content
					.replace("${RESULT_NAME}", "<font color=\"#" + color + "\"><big>" 
							+ pieView.getSelectedSlice().getUnit() + "</big></font>")
					.replace("${PERCENT}", "<font color=\"#" + color + "\"><big>" 
							+ ChartUtils.floatToString(pieView.getSelectedSlice().getValue()) + "%</big></font>")
					.replace("${SCORE}", "<font color=\"#" + color + "\"><big>" 
							+ ChartUtils.floatToString((float) pieView.getSelectedSlice().getStatus()) + "</big></font>")
					));
			content = getResources().getString(R.string.msg_clouds_oxygen_result2);
			txtResult.setText(Html.fromHtml(
					content
					.replace("${VALUE}", 
							"<font color=\"#" + color + "\">" 
							+ ChartUtils.floatToString(pieView.getValue())
							+ "</font>")
					));
			// A non-zero level from updateSelectedLevel switches the result icon to the cry
			// drawable.
			if (pieView.updateSelectedLevel() != 0) {
				img.setImageResource(R.drawable.cry);
			}
			
			// 报告
			txtReport.setText("\t" + pieView.getSelectedSlice().getDescription().replace("${PERCENT}",
					ChartUtils.floatToString(pieView.getSelectedSlice().getValue()) + "%"));
		}
		
		// The button color is checked outside the three branches above, so it follows
		// updateSelectedLevel even when the item was not measured or is still generating.
		if (pieView.updateSelectedLevel() != 0) {
			((Button) findViewById(R.id.btnOxygenCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
		} else {
			((Button) findViewById(R.id.btnOxygenCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
		}
		
		// 心脏率
		PieView hrView = (PieView) findViewById(R.id.pieHeartRate);
		txtTitle = (TextView) findViewById(R.id.txtHeartRate);
		txtResult = (TextView) findViewById(R.id.txtCloudsHeartRateResult2);
		txtReport = (TextView) findViewById(R.id.txtCloundReportHeartRate);
		img = (ImageView) findViewById(R.id.imgCloudsHeartRateResult2);
		
		// Heart rate uses record.getSequence() as its measured value, with zero meaning not
		// measured. The branches mirror the oxygen section.
		if (record.getSequence() == 0) {
			txtTitle.setText(getResources().getString(R.string.lbl_your_heart_rate) + getResources().getString(R.string.lbl_not_check));
			vw_bodyparts = (View) txtResult.getParent();
			vw_bodyparts.setVisibility(View.GONE);
			txtReport.setText("\t" + getResources().getString(R.string.lbl_not_check));
		} else if (!isReportReady) {
			txtTitle.setText(R.string.lbl_generating_report);
			
			txtResult.setText(Html.fromHtml(
					getResources().getString(R.string.msg_clouds_heart_rate_result2)
					.replace("${VALUE}", 
							ChartUtils.floatToString((float) record.getSequence()))
					));
			txtReport.setText(R.string.lbl_generating_report);
		} else {
			vw_bodyparts = (View) txtResult.getParent();
			vw_bodyparts.setVisibility(View.VISIBLE);
			
			String content = getResources().getString(R.string.msg_clouds_heart_rate_result);
			String color = "";
			if (hrView.getSelectedSlice().getFlag() == 2) {
				color = getResources().getString(R.string.report_text_red_color);
			} else {
				color = hrView.getSelectedSlice().getTitle();
			}
			txtTitle.setText(Html.fromHtml(
					content
					.replace("${RESULT_NAME}", "<font color=\"#" + color + "\"><big>" 
							+ hrView.getSelectedSlice().getUnit() + "</big></font>")
					.replace("${PERCENT}", "<font color=\"#" + color + "\"><big>" 
							+ ChartUtils.floatToString(hrView.getSelectedSlice().getValue()) + "%</big></font>")
					.replace("${SCORE}", "<font color=\"#" + color + "\"><big>" 
							+ ChartUtils.floatToString((float) hrView.getSelectedSlice().getStatus()) + "</big></font>")
					));
			content = getResources().getString(R.string.msg_clouds_heart_rate_result2);
			txtResult.setText(Html.fromHtml(
					content
					.replace("${VALUE}", 
							"<font color=\"#" + color + "\">" 
							+ ChartUtils.floatToString(hrView.getValue())
							+ "</font>")
					));
			if (hrView.updateSelectedLevel() != 0) {
				img.setImageResource(R.drawable.cry);
			}
			
			// 报告
			txtReport.setText("\t" + hrView.getSelectedSlice().getDescription().replace("${PERCENT}",
					ChartUtils.floatToString(hrView.getSelectedSlice().getValue()) + "%"));
		}
		
		if (hrView.updateSelectedLevel() != 0) {
			((Button) findViewById(R.id.btnHeartRateCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
		} else {
			((Button) findViewById(R.id.btnHeartRateCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
		}
		
		// 体温
		PieView tempView = (PieView) findViewById(R.id.pieTemperature);
		txtTitle = (TextView) findViewById(R.id.txtBodyTemperature);
		txtResult = (TextView) findViewById(R.id.txtCloudsTemperatureResult2);
		txtReport = (TextView) findViewById(R.id.txtCloundReportTemperature);
		img = (ImageView) findViewById(R.id.imgCloudsTemperatureResult2);
		
		// Body temperature uses record.getScore(), compared against 0f, as its measured value. The
		// branches mirror the oxygen section.
		if (record.getScore() == 0f) {
			txtTitle.setText(getResources().getString(R.string.lbl_your_body_temperature) + getResources().getString(R.string.lbl_not_check));
			vw_bodyparts = (View) txtResult.getParent();
			vw_bodyparts.setVisibility(View.GONE);
			txtReport.setText("\t" + getResources().getString(R.string.lbl_not_check));
		} else if (!isReportReady) {
			txtTitle.setText(R.string.lbl_generating_report);
			
			txtResult.setText(Html.fromHtml(
					getResources().getString(R.string.msg_clouds_temperature_result2)
					.replace("${VALUE}", 
							ChartUtils.floatToString(record.getScore()))
					));
			txtReport.setText(R.string.lbl_generating_report);
		} else {
			vw_bodyparts = (View) txtResult.getParent();
			vw_bodyparts.setVisibility(View.VISIBLE);
			
			String content = getResources().getString(R.string.msg_clouds_temperature_result);
			String color = "";
			if (tempView.getSelectedSlice().getFlag() == 2) {
				color = getResources().getString(R.string.report_text_red_color);
			} else {
				color = tempView.getSelectedSlice().getTitle();
			}
			txtTitle.setText(Html.fromHtml(
					content
					.replace("${RESULT_NAME}", "<font color=\"#" + color + "\"><big>" 
							+ tempView.getSelectedSlice().getUnit() + "</big></font>")
					.replace("${PERCENT}", "<font color=\"#" + color + "\"><big>" 
							+ ChartUtils.floatToString(tempView.getSelectedSlice().getValue()) + "%</big></font>")
					.replace("${SCORE}", "<font color=\"#" + color + "\"><big>" 
							+ ChartUtils.floatToString((float) tempView.getSelectedSlice().getStatus()) + "</big></font>")
					));
			content = getResources().getString(R.string.msg_clouds_temperature_result2);
			txtResult.setText(Html.fromHtml(
					content
					.replace("${VALUE}", 
							"<font color=\"#" + color + "\">" 
							+ ChartUtils.floatToString(tempView.getValue())
							+ "</font>")
					));
			if (tempView.updateSelectedLevel() != 0) {
				img.setImageResource(R.drawable.cry);
			}
			
			// 报告
			txtReport.setText("\t" + tempView.getSelectedSlice().getDescription().replace("${PERCENT}",
					ChartUtils.floatToString(tempView.getSelectedSlice().getValue()) + "%"));
		}
		
		if (tempView.updateSelectedLevel() != 0) {
			((Button) findViewById(R.id.btnTemperatureCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
		} else {
			((Button) findViewById(R.id.btnTemperatureCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
		}
		
		// 血压
		PieChartView bpChartView = (PieChartView) findViewById(R.id.vw_bp_pie);
		// Starts from the oxygen view's default slice so that bpResult is always set before the
		// summary reads its flag, type and status, even when blood pressure was not measured or no
		// id matched.
		CheckResult bpResult = pieView.createDefaultSlice();
		TextView txtScore = (TextView) findViewById(R.id.txtCloudsBPScore);
		txtResult = (TextView) findViewById(R.id.txtCloudsBPResult2);
		txtReport = (TextView) findViewById(R.id.txtCloundReportBP);
		img = (ImageView) findViewById(R.id.imgCloudsBPResult2);
		
		// Blood pressure counts as measured only when a BP record exists and both systolic and
		// diastolic values are non-zero.
		if (record.getBpRecord() == null || record.getBpRecord().getSbp() == 0
				|| record.getBpRecord().getDbp() == 0) {
			txtScore.setText(getResources().getString(R.string.lbl_your_bp) + getResources().getString(R.string.lbl_not_check));
			vw_bodyparts = (View) txtResult.getParent();
			vw_bodyparts.setVisibility(View.GONE);
			txtReport.setText("\t" + getResources().getString(R.string.lbl_not_check));
		} else {
			if (isReportReady) {
				vw_bodyparts = (View) txtResult.getParent();
				vw_bodyparts.setVisibility(View.VISIBLE);
				
				BpRangeConfig rangeConfig = new BpRangeConfig(this);
				// Systolic is classified with range kind 1 and diastolic with kind 2. The
				// confidences of the two readings choose the result id.
				Reading r1 = rangeConfig.findRangeByValue(record.getBpRecord().getSbp(), 1);
				Reading r2 = rangeConfig.findRangeByValue(record.getBpRecord().getDbp(), 2);
				
				int resultId = 0;
				// Mapping of the two confidences to a result id: any 0 gives 41; both 1 gives 42;
				// otherwise the larger of the two decides, 2 giving 43 and anything else 44. For
				// example, confidences 1 and 2 give 43, and 3 and 1 give 44.
				if (r1.getConfidence() == 0 || r2.getConfidence() == 0) {
					resultId = 41;
				} else if (r1.getConfidence() == 1 && r2.getConfidence() == 1) {
					resultId = 42;
				} else if (Math.max(r1.getConfidence(), r2.getConfidence()) == 2) {
					resultId = 43;
				} else {
					resultId = 44;
				}
				// The matching result's index in this list is used as the chart's selected index.
				// That only points at the right slice because setupViews added slices from the
				// same id list in the same order.
				int[] resultIds = new int[] {41, 42, 43, 44};
				List<CheckResult> results = CheckRulesLoader.findResultsByIds(resultIds);
				// Finds the result whose type equals the chosen id. If none matches, bpResult
				// keeps the default slice and the chart selection stays unchanged.
				for (int i = 0; i < results.size(); i++) {
					if (results.get(i).getType() == resultId) {
						bpResult =  results.get(i);
						
						if (isReportReady) {
							bpChartView.setSelectedIndex(i);
						}
						break;
					}
				}
				
				String content = getResources().getString(R.string.msg_clouds_bp_result);
				String color = "";
				if (bpResult.getFlag() == 2) {
					color = getResources().getString(R.string.report_text_red_color);
				} else {
					color = bpResult.getTitle();
				}
				txtScore.setText(Html.fromHtml(
						content
						.replace("${RESULT_NAME}", "<font color=\"#" + color + "\"><big>" 
								+ bpResult.getUnit() + "</big></font>")
						.replace("${PERCENT}", "<font color=\"#" + color + "\"><big>" 
								+ ChartUtils.floatToString(bpResult.getValue()) + "%</big></font>")
						.replace("${SCORE}", "<font color=\"#" + color + "\"><big>" 
								+ ChartUtils.floatToString((float) bpResult.getStatus()) + "</big></font>")
						));
				content = getResources().getString(R.string.msg_clouds_bp_result2);
				// Systolic and diastolic values are rounded to whole numbers before formatting,
				// both here and in the placeholder branch below.
				txtResult.setText(Html.fromHtml(
						content
						.replace("${SBP}", "<font color=\"#" + color + "\">" 
							+ ChartUtils.floatToString((float) Math.round(record.getBpRecord().getSbp()))
							+ "</font>")
						.replace("${DBP}", 
								"<font color=\"#" + color + "\">" 
								+ ChartUtils.floatToString((float) Math.round(record.getBpRecord().getDbp()))
								+ "</font>")
						));
				// Unlike the pie sections, blood pressure and ECG decide the cry icon from the
				// result flag rather than from a recomputed level.
				if (bpResult.getFlag() != 0) {
					img.setImageResource(R.drawable.cry);
				}
				// 报告
				txtReport.setText("\t" + bpResult.getDescription().replace("${PERCENT}",
						ChartUtils.floatToString(bpResult.getValue()) + "%"));
			} else {
				txtScore.setText(R.string.lbl_generating_report);
				// Placeholder branch: the rounded values are shown without color.
				txtResult.setText(Html.fromHtml(
						getResources().getString(R.string.msg_clouds_bp_result2)
						.replace("${SBP}", ChartUtils.floatToString((float) Math.round(record.getBpRecord().getSbp())))
						.replace("${DBP}", ChartUtils.floatToString((float) Math.round(record.getBpRecord().getDbp())))
						));
				txtReport.setText(R.string.lbl_generating_report);
			}
		}
		
		// The null check guards the button color, but bpResult is never null here because it
		// starts from the default slice.
		if (bpResult != null && bpResult.getFlag() != 0) {
			((Button) findViewById(R.id.btnBPCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
		} else {
			((Button) findViewById(R.id.btnBPCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
		}
		
		
		// ECG
		PieChartView ecgChartView = (PieChartView) findViewById(R.id.vw_ecg_pie);
		// The ECG results are fetched before the branch so the loop below can match the chosen id
		// against them and select the same index in the chart.
		List<CheckResult> results = CheckRulesLoader.findResultsByIds(new int[] {51, 52});
		// As with blood pressure, a default slice keeps ecgResult usable by the summary when ECG
		// was not measured.
		CheckResult ecgResult = pieView.createDefaultSlice();
		txtScore = (TextView) findViewById(R.id.txtCloudsECGScore);
		txtResult = (TextView) findViewById(R.id.txtCloudsECGResult2);
		txtReport = (TextView) findViewById(R.id.txtCloundReportECG);
		img = (ImageView) findViewById(R.id.imgCloudsECGResult2);
		
		EcgRecord ecgRecord = record.getEcgRecord();
		// ECG counts as measured only when the record exists and has wave data.
		if (ecgRecord == null || ecgRecord.getWaveData() == null) {
			txtScore.setText(getResources().getString(R.string.lbl_your_ecg) + getResources().getString(R.string.lbl_not_check));
			vw_bodyparts = (View) txtResult.getParent();
			vw_bodyparts.setVisibility(View.GONE);
			txtReport.setText("\t" + getResources().getString(R.string.lbl_not_check));
		} else {
			if (isReportReady) {
				vw_bodyparts = (View) txtResult.getParent();
				vw_bodyparts.setVisibility(View.VISIBLE);
			
				int resultId = 0;
				// The reading is normal (51) only when all five anomaly counts are zero. A single
				// non-zero count, such as one irregular beat, selects 52.
				if (ecgRecord.getStopCount() == 0
						&& ecgRecord.getLeakCount() == 0
						&& ecgRecord.getFastCount() == 0
						&& ecgRecord.getSlowCount() == 0
						&& ecgRecord.getIrregularCount() == 0) {
					// 正常
					resultId = 51;
				} else {
					// 异常
					resultId = 52;
				}
				for (int i = 0; i < results.size(); i++) {
					if (results.get(i).getType() == resultId) {
						ecgResult =  results.get(i);
						
						if (isReportReady) {
							ecgChartView.setSelectedIndex(i);
						}
						break;
					}
				}
				
				// 得分提示
				String content = getResources().getString(R.string.msg_clouds_ecg_result);
				String color = "";
				if (ecgResult.getFlag() == 2) {
					color = getResources().getString(R.string.report_text_red_color);
				} else {
					color = ecgResult.getTitle();
				}
				txtScore.setText(Html.fromHtml(
						content
						.replace("${RESULT_NAME}", "<font color=\"#" + color + "\"><big>" 
								+ ecgResult.getUnit() + "</big></font>")
						.replace("${PERCENT}", "<font color=\"#" + color + "\"><big>" 
								+ ChartUtils.floatToString(ecgResult.getValue()) + "%</big></font>")
						.replace("${SCORE}", "<font color=\"#" + color + "\"><big>" 
								+ ChartUtils.floatToString((float) ecgResult.getStatus()) + "</big></font>")
						));
				
				// 结果
				content = getResources().getString(R.string.msg_clouds_ecg_result2);
				// The remark is built from the ECG record with the arguments 1 and false. An empty
				// remark falls back to the result's unit text.
				String remark = EcgRemarkBuilder.buildRemark(this, ecgRecord, 1, false);
				txtResult.setText(Html.fromHtml(
						content
						.replace("${VALUE}", "<font color=\"#" + color + "\">" 
								+ (remark.length() == 0 ? ecgResult.getUnit() : remark)
								+ "</font>")
						));
				if (ecgResult.getFlag() != 0) {
					img.setImageResource(R.drawable.cry);
				}
				// 报告
				txtReport.setText("\t" + ecgResult.getDescription().replace("${PERCENT}",
						ChartUtils.floatToString(ecgResult.getValue()) + "%"));
			} else {
				txtScore.setText(R.string.lbl_generating_report);
				
				String content = getResources().getString(R.string.msg_clouds_ecg_result2);
				String remark = EcgRemarkBuilder.buildRemark(this, ecgRecord, 1, false);
				// While the report is still generating, an empty remark falls back to the
				// good-remark string instead of a result unit, because no result has been chosen
				// yet.
				txtResult.setText(Html.fromHtml(
						content
						.replace("${VALUE}", 
								remark.length() == 0 ? 
										getResources().getString(R.string.lbl_ecg_good_remark)
										: remark)
						));
				txtReport.setText(R.string.lbl_generating_report);
			}
		}
		
		// As for blood pressure, the button turns to the error color only when a chosen result has
		// a non-zero flag.
		if (ecgResult != null && ecgResult.getFlag() != 0) {
			((Button) findViewById(R.id.btnECGCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
		} else {
			((Button) findViewById(R.id.btnECGCloudsReport))
					.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
		}
		
		
		// 总结
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// Summary rows are built only once the report is ready; before that the list gets an empty
		// data set. Pie sections store updateSelectedLevel as health_level, while blood pressure
		// and ECG store their result flag.
		if (isReportReady) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("result_id", pieView.getSelectedSlice().getType());
			item.put("result_name", pieView.getSelectedSlice().getUnit());
			item.put("lbl_check_result", getResources().getString(R.string.oxygen_check_result));
			item.put("lbl_score_result", getResources().getString(R.string.oxygen_score_result));
			item.put("percent", ChartUtils.floatToString(pieView.getSelectedSlice().getValue()));
			item.put("score", ChartUtils.floatToString((float) pieView.getSelectedSlice().getStatus()));
			item.put("icon", R.drawable.icon_oxygen);
			item.put("health_level", pieView.updateSelectedLevel());
			data.add(item);
			
			item = new HashMap<String, Object>();
			item.put("result_id", hrView.getSelectedSlice().getType());
			item.put("result_name", hrView.getSelectedSlice().getUnit());
			item.put("lbl_check_result", getResources().getString(R.string.heart_rate_check_result));
			item.put("lbl_score_result", getResources().getString(R.string.heart_rate_score_result));
			item.put("percent", ChartUtils.floatToString(hrView.getSelectedSlice().getValue()));
			item.put("score", ChartUtils.floatToString((float) hrView.getSelectedSlice().getStatus()));
			item.put("icon", R.drawable.icon_heart_rate);
			item.put("health_level", hrView.updateSelectedLevel());
			data.add(item);
			
			item = new HashMap<String, Object>();
			item.put("result_id", tempView.getSelectedSlice().getType());
			item.put("result_name", tempView.getSelectedSlice().getUnit());
			item.put("lbl_check_result", getResources().getString(R.string.temperature_check_result));
			item.put("lbl_score_result", getResources().getString(R.string.temperature_score_result));
			item.put("percent", ChartUtils.floatToString(tempView.getSelectedSlice().getValue()));
			item.put("score", ChartUtils.floatToString((float) tempView.getSelectedSlice().getStatus()));
			item.put("icon", R.drawable.icon_temperature);
			item.put("health_level", tempView.updateSelectedLevel());
			data.add(item);
			
			item = new HashMap<String, Object>();
			item.put("result_id", bpResult.getType());
			item.put("result_name", bpResult.getUnit());
			item.put("lbl_check_result", getResources().getString(R.string.bp_check_result));
			item.put("lbl_score_result", getResources().getString(R.string.bp_score_result));
			item.put("percent", ChartUtils.floatToString(bpResult.getValue()));
			item.put("score", ChartUtils.floatToString((float) bpResult.getStatus()));
			item.put("icon", R.drawable.icon_bp);
			item.put("health_level", bpResult.getFlag());
			data.add(item);
			
			item = new HashMap<String, Object>();
			item.put("result_id", ecgResult.getType());
			item.put("result_name", ecgResult.getUnit());
			item.put("lbl_check_result", getResources().getString(R.string.ecg_check_result));
			item.put("lbl_score_result", getResources().getString(R.string.ecg_score_result));
			item.put("percent", ChartUtils.floatToString(ecgResult.getValue()));
			item.put("score", ChartUtils.floatToString((float) ecgResult.getStatus()));
			item.put("icon", R.drawable.icon_ecg);
			item.put("health_level", ecgResult.getFlag());
			data.add(item);
		}
		ListView view = (ListView)findViewById(R.id.lstHealthSummary);
		// Seven keys map onto seven view ids in order. lbl_score_result fills both lblCheckScore1
		// and lblYourScore, and lbl_check_result fills both lblCheckResult1 and lblCheckResult2.
		CloudsReportAdapter itemAdapter = new CloudsReportAdapter(
					this, 
					this,
					data, 
					new String[] {"icon", "lbl_score_result", "lbl_check_result", "lbl_score_result", "score", "lbl_check_result", "percent"}, 
					new int[] { R.id.imgSummaryItemIcon, R.id.lblCheckScore1, R.id.lblCheckResult1, R.id.lblYourScore, R.id.txtCheckScore, R.id.lblCheckResult2, R.id.txtItemPercent});
		view.setAdapter(itemAdapter);
		
		view = (ListView)findViewById(R.id.lstHealthSummary);
		view.setAdapter(itemAdapter);
		// Row clicks go to TabItemClickListener, which is given this activity.
		view.setOnItemClickListener(new TabItemClickListener(this));
		
		// 第一部分的整体描述
		overallLevel = pieView.updateSelectedLevel();
		overallLevel = Math.max(overallLevel, hrView.updateSelectedLevel());
		overallLevel = Math.max(overallLevel, tempView.updateSelectedLevel());
		overallLevel = Math.max(overallLevel, bpResult.getFlag());
		overallLevel = Math.max(overallLevel, ecgResult.getFlag());
		// findResultById never returns null, so result can be used for the summary text even when
		// no type matches.
		CheckResult result = findResultById(overallLevel);
		
		// 设置总结
		int score = 0, avg = 0;
		// Counts the sections whose chosen result type is not -1. Only those sections add their
		// status to the score sum.
		int cntDur = 0;
		if (pieView.getSelectedSlice().getType() != -1) {
			score += pieView.getSelectedSlice().getStatus();
			cntDur ++;
		}
		
		if (hrView.getSelectedSlice().getType() != -1) {
			score += hrView.getSelectedSlice().getStatus();
			cntDur ++;
		}
		
		if (tempView.getSelectedSlice().getType() != -1) {
			score += tempView.getSelectedSlice().getStatus();
			cntDur ++;
		}
		
		if (bpResult.getType() != -1) {
			score += bpResult.getStatus();
			cntDur ++;
		}
		
		if (ecgResult.getType() != -1) {
			score += ecgResult.getStatus();
			cntDur ++;
		}

		// 展示部分的整体描述
		txtResult = (TextView) findViewById(R.id.txtSummary);
		// The summary text is cleared while generating and reads "not checked" when no section
		// contributed to the count. This also keeps the division below from running with a zero
		// count.
		if (!isReportReady) {
			txtResult.setText("");
		} else if (cntDur == 0) {
			txtResult.setText(getResources().getString(R.string.lbl_not_check));
		} else {
			// Integer division truncates the average. For example, statuses 90, 80 and 75 from
			// three counted sections give 245 / 3 = 81.
			avg = score / cntDur;
			String content = getResources().getString(R.string.msg_clouds_summary_result);
			String color = "";
			if (result.getFlag() == 2) {
				color = getResources().getString(R.string.report_text_red_color);
			} else {
				color = result.getTitle();
			}
			txtResult.setText(Html.fromHtml(
					content
					.replace("${RESULT_NAME}", "<font color=\"#" + color + "\"><big>" 
							+ result.getUnit() + "</big></font>")
					.replace("${PERCENT}", "<font color=\"#" + color + "\"><big>" 
							+ ChartUtils.floatToString(result.getValue()) + "%</big></font>")
					.replace("${SCORE}", "<font color=\"#" + color + "\"><big>" 
							+ ChartUtils.floatToString((float) avg) + "</big></font>")
					));
		}
		
		// 总结部分的描述
		if (isReportReady) {
			txtReport = (TextView) findViewById(R.id.txtCloundReportSummary);
			txtReport.setText("\t" + result.getDescription());
		}
	}

	public void btnOxygenCloudsReport_onClick(View view) {
		Bundle bundle = new Bundle();
		// Each section button passes its own power-of-two item value (1, 2, 4, 64, 128) to the
		// symptom screen under the key "items".
		bundle.putInt("items", 1);
		navigate(CloudsReportSymptomActivity.class, bundle, false);
	}
	
	public void btnHeartRateCloudsReport_onClick(View view) {
		Bundle bundle = new Bundle();
		bundle.putInt("items", 2);
		navigate(CloudsReportSymptomActivity.class, bundle, false);
	}
	
	public void btnTemperatureCloudsReport_onClick(View view) {
		Bundle bundle = new Bundle();
		bundle.putInt("items", 4);
		navigate(CloudsReportSymptomActivity.class, bundle, false);
	}
	
	public void btnBPCloudsReport_onClick(View view) {
		Bundle bundle = new Bundle();
		bundle.putInt("items", 64);
		navigate(CloudsReportSymptomActivity.class, bundle, false);
	}
	
	public void btnECGCloudsReport_onClick(View view) {
		Bundle bundle = new Bundle();
		bundle.putInt("items", 128);
		navigate(CloudsReportSymptomActivity.class, bundle, false);
	}
	
	/**
	 * The all-symptoms button opens the body-part screen with an empty bundle.
	 */
	public void btnShowAllSymptom_onClick(View view) {
		navigate(CloudsReportBodyPartActivity.class, new Bundle(), false);
	}
	
	@Override
	protected final String[] getTabTitles() {
		// The tab order is summary, oxygen, heart rate, body temperature, blood pressure, ECG.
		return new String[] { 
				getResources().getString(R.string.lbl_report_summary), 
				getResources().getString(R.string.lbl_report_oxygen), 
				getResources().getString(R.string.lbl_report_heart_rate), 
				getResources().getString(R.string.lbl_report_body_temperature),
				getResources().getString(R.string.lbl_report_bp),
				getResources().getString(R.string.lbl_report_ecg)
				};
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Only code 63 is handled here. Every message, including 63, still goes on to the
		// superclass handler.
		switch (msg.what) {
		case 63:
			// Content is shown before the reply is checked, so it is shown whether the sync
			// succeeded or not.
			showContent();
			
			// Only a map result counts as success. Anything else sends message 351 through the
			// same handler.
			Object result = DataSyncTask2.fromMessage(msg);
			if (result instanceof AbstractMap<?, ?>) {
				// The parsed cloud data replaces what CheckRulesLoader returns next, so the rules
				// are looked up again after parsing. The task that reports 63 is queued only after
				// setupViews checked the record and user for null.
				CheckRulesLoader.parseCloudData((Map<String, Object>) result);
				
				// 加载规则
				PieView pieView = (PieView) findViewById(R.id.pieOxygen);
				PieView hrView = (PieView) findViewById(R.id.pieHeartRate);
				PieView tempView = (PieView) findViewById(R.id.pieTemperature);
				PieChartView bpView = (PieChartView) findViewById(R.id.vw_bp_pie);
				PieChartView ecgView = (PieChartView) findViewById(R.id.vw_ecg_pie);
				
				CheckRecord record = CheckDataHolder.getInstance().getReport();
				int age = Calendar.getInstance().get(Calendar.YEAR) - record.getUser().getYearOfBirth() + 1;
				int sex = record.getUser().getSex();
				List rules = CheckRulesLoader.findRulesFor(
						"oxygen", 
						age, 
						sex);
				pieView.setLevels(rules);
				pieView.setSlices(CheckRulesLoader.findResultsFor(rules));
				// Unlike setupViews, this also sets each pie's measured value, which the selected
				// slice and level used by observeTabLayout depend on. The BP and ECG charts keep
				// the slices from setupViews and only get their selection changed.
				pieView.setValue(record.getRecordType());
				
				rules = CheckRulesLoader.findRulesFor(
						"heartRate", 
						age, 
						sex);
				hrView.setLevels(rules);
				hrView.setSlices(CheckRulesLoader.findResultsFor(rules));
				hrView.setValue(record.getSequence());
				
				rules = CheckRulesLoader.findRulesFor(
						"bodyTemperature", 
						age, 
						sex);
				tempView.setLevels(rules);
				tempView.setSlices(CheckRulesLoader.findResultsFor(rules));
				tempView.setValue(record.getScore());
				
				// The flag has to be set before the render pass, or every section would take the
				// placeholder branch again.
				isReportReady = true;
				observeTabLayout();
				
				(pieView).postInvalidate();
				(hrView).postInvalidate();
				(tempView).postInvalidate();
				(bpView).postInvalidate();
				(ecgView).postInvalidate();
				
				// An audio cue is queued once the generated report is on screen.
				enqueueAudio("audios/clouds_report_generated", R.raw.tick_01);
			} else {
				mHandler.sendEmptyMessage(351);
			}
		}
		
		return super.handleMessage(msg);
	}
	
	/**
	 * Looks up a display label for a health level in a string array whose entries have the form
	 * "level,text".
	 */
	private String getLevelText(int level) {
		String[] levels = getResources().getStringArray(R.array.health_levels);
		for (int i = 0; i < levels.length; i++) {
			// Each entry must contain a comma and start with an integer, otherwise substring or
			// parseInt throws. For example, an entry "1,abc" returns "abc" for level 1.
			int j = levels[i].indexOf(',');
			if (Integer.parseInt(levels[i].substring(0, j)) == level) {
				return levels[i].substring(j + 1);
			}
		}
		// When no entry matches, an empty label is returned and the SMS text simply ends after the
		// result prefix.
		return "";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 为菜单添加分享好友选项
		getMenuInflater().inflate(R.menu.menu_base_check_report, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Builds a plain-text share message from the current record and hands it to the SMS
		// activity. The date in it is the time of sharing, not the time of the check.
		if (item.getItemId() == R.id.menu_shared_by_sms) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					getResources().getString(R.string.report_list_date_format));
			String msg = getResources().getString(R.string.lbl_sms_cont_user)
			+ CheckDataHolder.getInstance().getReport().getUser().getNickName();
			msg += " " + getResources().getString(
					R.string.lbl_check_date)
					+ sdf.format(new Date());
			// Oxygen and heart rate are included only when positive, matching the
			// zero-means-not-measured rule used on screen.
			if (CheckDataHolder.getInstance().getReport().getRecordType() > 0) {
				msg += " " + getResources().getString(R.string.lbl_oxygen2)
						+ CheckDataHolder.getInstance().getReport().getRecordType();
			}
			if (CheckDataHolder.getInstance().getReport().getSequence() > 0) {
				msg += " " + getResources().getString(R.string.lbl_heart_rate2)
						+ CheckDataHolder.getInstance().getReport().getSequence();
			}
			// Temperature is included only from 36 upward, a stricter test than the non-zero check
			// used on screen.
			if (CheckDataHolder.getInstance().getReport().getScore() >= 36f) {
				msg += " " + getResources().getString(R.string.lbl_test_body_temp)
						+ CheckDataHolder.getInstance().getReport().getScore();
			}
			// The result text comes from overallLevel, so it reflects the last render pass.
			msg += " "
			+ getResources().getString(R.string.lbl_sms_cont_result) 
			+ getLevelText(overallLevel);
			
			Bundle b = new Bundle();
			b.putString("content", msg);
			b.putBoolean("isForResult", true);
			Intent intent = new Intent(this, SharedBySMSActivity.class);
			intent.putExtras(b);
			
			// The SMS screen is started for a result with request code 1, and isForResult is
			// passed in the bundle.
			startActivityForResult(intent, 1);
		}
		
		// The method returns false for every item, including the one handled here.
		return false;
	}
	
	/**
	 * 根据id查找检查结果
	 */
	private static CheckResult findResultById(int id) {
		// A linear search of the holder's results for the first one whose type equals the id.
		List<CheckResult> results = CheckDataHolder.getInstance().getResults();
		for (CheckResult result : results) {
			if (result.getType() == id) {
				return result;
			}
		}
		
		// A missing id yields a fresh CheckResult instead of null, so callers can read its fields
		// without a null check.
		return new CheckResult();
	}
	
}
