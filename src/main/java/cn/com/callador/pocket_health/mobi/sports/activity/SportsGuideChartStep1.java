/*
 * Shows a training plan's first-level analysis as swipeable chart pages, plus a plan selector that
 * opens a line chart for a chosen date range. setupViews fills the date fields with the last 30
 * days, wires touch and fling handling, and queues loading. handleMessage then builds pages from
 * the lists held in dataMap ("body_params", "sports_records", "plan_details", "all_plans")
 * according to the current plan's type. Type 1 gives a morning heart rate comparison and a daily
 * sports pie, type 2 a weight summary and a daily calorie pie, and type 3 a single sports pie.
 * Each pie sorts the plan's days into enough, not enough, no sports and not started, and
 * btnOk_onClick checks the two dates before passing planId, beginDate and endDate on.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.metric.jni.NativeFilter;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.widget.SportsGridView;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi.widget.PieChartView;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 第1级分析图，分两张图，每一张图占据一个页面
 * 1、在计划开始之前的平均心率(X天内)，同最近X天内，的比较
 * 2、每天心率上下限，锻炼次数和时间
 */
public class SportsGuideChartStep1 extends SportsGuideActivity {

	/**
	 * Hold the range start and end as year-month-day text; setupViews fills them, btnOk_onClick
	 * may overwrite them with a plan's dates, then parses both and passes the texts on.
	 */
	TextView beginDateView = null;
	TextView endDateView = null;

	/**
	 * Set to the id of the button whose date dialog is being opened, both in btnSelectDate_onClick
	 * and again in onCreateDialog.
	 */
	int device; //选择时间用到

	/**
	 * Chart pages built in handleMessage for the current plan type, one page each in
	 * pageScrollLayout; stays null when there is no stored plan or no body data.
	 */
	private View[] chartViews = null;
	
	ScrollLayout pageScrollLayout;
	GestureDetector gestureDetector;

	/**
	 * One listener instance serves both date dialogs built in onCreateDialog.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new ChartDateSetListener(this);

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_chart_step1;
	}
	
	@Override
	protected final void fillReturnBundle(Bundle bundle) {

	}

	@Override
	protected final void setupViews() {
		initHelpers();
		pageScrollLayout = (ScrollLayout) findViewById(R.id.vw_scroll_pages);
		beginDateView = (TextView) findViewById(R.id.txtBeginDate);
		endDateView = (TextView) findViewById(R.id.txtEndDate);
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1; month and day are not zero-padded, so the
		// fifth of March is written with month 3 and day 5.
		endDateView.setText(new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-")
				.append((calendar.get(Calendar.MONTH)+1)).append("-")
				.append((calendar.get(Calendar.DAY_OF_MONTH))).toString());
		
		// Calendar.add rolls month and year as needed, so the begin field is exactly 30 days
		// before today, even when that crosses into the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, -30);
		beginDateView.setText(new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-")
				.append((calendar.get(Calendar.MONTH)+1)).append("-")
				.append((calendar.get(Calendar.DAY_OF_MONTH))).toString());
		
		// Touches on the scroll view go to ChartTouchListener, and gestureDetector is built with
		// ChartFlingListener; both listeners are given this activity.
		ScrollView sView = (ScrollView) findViewById(R.id.vw_sports_guide_stat_scroll);
		gestureDetector = new GestureDetector(this, new ChartFlingListener(this));
		sView.setOnTouchListener(new ChartTouchListener(this));
		// Loading is queued before the network check; handleMessage then reacts to message 1 when
		// the lists are loaded and to message 2 on failure.
		taskRunner.addPendingTask(new LoadPlansTask(this, (byte) 0));
		taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	@Override
	public boolean handleMessage(Message msg) {
		List<UserSyncInfo> bodyParams;
		if (msg.what == 1) { //正常加载了列表
			showContent();
			
			View summaryView = findViewById(R.id.vw_sports_guide_stat1_summary);
			// Pages are built only for a stored plan whose id is above zero; without one, only the
			// plan spinner is filled below.
			if (plan != null && plan.getId() > 0)
			{
				summaryView.setVisibility(View.VISIBLE);
				
				// Body parameters come from dataMap; when they are absent, message 2 is sent
				// instead of building pages, which ends in the network error toast.
				bodyParams = (List<UserSyncInfo>)dataMap.get("body_params");
				if (bodyParams != null)
				{
					if (plan.getPlanType() == 1)
					{
						//第一阶段
						chartViews = new View[2];
						
						//1、在计划开始之前的平均心率(X天内)，同最近X天内，的比较
						chartViews[0] = (LinearLayout) getLayoutInflater().inflate(R.layout.sports_guide_stat_summary_1_1, null);
						
						//计算有效参数条数
						Date today = new Date();
						Date planDate = plan.getBeginDate();
						// Whole days since the plan began, truncated by integer division: 20.6
						// days' worth of milliseconds gives 20.
						long nDays = (today.getTime() - planDate.getTime()) / (1000 * 24 * 3600);
						
						// nDaysAll and avgPara count and sum every record with a positive morning
						// heart rate; together they give the overall average used as a fallback
						// below.
						int nDaysAll = 0;
						int avgPara = 0;
						for (UserSyncInfo usi : bodyParams)
						{
							if (usi.getMorningHeartRate() > 0)
							{
								nDaysAll ++;
								avgPara += usi.getMorningHeartRate();
							}
						}
						SportsGridView grdHeartRate = (SportsGridView) chartViews[0].findViewById(R.id.grdHeartRate);
						grdHeartRate.addHeader(R.string.sports_stat_col_item);
						grdHeartRate.addHeader(R.string.sports_stat_col_before_plan);
						grdHeartRate.addHeader(R.string.sports_stat_col_current);
						grdHeartRate.addHeader(R.string.sports_stat_col_heart_rate_reduce);
						
						grdHeartRate.setCell(0, 0, getResources().getString(R.string.sports_stat_avg_heart_rate));
						
						String report = "";
						// Forcing the count to 1 keeps the divisions below from dividing by zero;
						// avgPara is then 0, which the else branch shows as "-".
						if (nDaysAll == 0)
							nDaysAll = 1;
						// The two-window comparison runs only with more than 16 days since the
						// start and at least 16 valid readings; otherwise the else branch fills
						// the table.
						if (nDays > 16 && nDaysAll >= 16)
						{
							int planEffCount = 0;
							int ancEffCount = 0;
							int planParaTotal = 0;
							int ancParaTotal = 0;
							
							// Today's offset from the plan start in date-key units; each record's
							// own offset is compared against it.
							long dayFromPlan = daysBetween(new Date(), plan.getBeginDate());
							for (UserSyncInfo usi : bodyParams)
							{
								long diff = daysBetween(usi.getCheckDate(), plan.getBeginDate());
								// The early window takes records whose offset from the start is
								// below 8, which is the first 8 days and also any record dated
								// before the start, whose offset is negative.
								if (diff < 8) //计划开始后的前8天
								{
									if (usi.getMorningHeartRate() > 0) // 忽略无效值
									{
										planParaTotal += usi.getMorningHeartRate();
										planEffCount ++;
									}
								}
								
								// The recent window takes offsets from dayFromPlan - 8 upward:
								// with dayFromPlan 20, offsets 12 to 20.
								if (diff >= dayFromPlan - 8) //最近8天
								{
									if (usi.getMorningHeartRate() > 0) // 忽略无效值
									{
										ancParaTotal += usi.getMorningHeartRate();
										ancEffCount ++;
									}
								}
							}
							
							// A window with no valid reading falls back to the overall average
							// avgPara / nDaysAll; all averages use integer division.
							int planAvg = planEffCount == 0 ? avgPara / nDaysAll : planParaTotal / planEffCount;
							int avgPara2 = ancEffCount == 0 ? avgPara / nDaysAll : ancParaTotal / ancEffCount;
							
							grdHeartRate.setCell(0, 1, "" + planAvg);
							grdHeartRate.setCell(0, 2, "" + avgPara2);
							// The reduction column is before minus current, so a drop from 72 to
							// 67 shows 5.
							grdHeartRate.setCell(0, 3, "" + (planAvg - avgPara2));
							
							// A change of 4 beats or more decides the report: before 72 with
							// current 68 or lower reports a reduction, 76 or higher a rise, and
							// anything between unchanged.
							if (avgPara2 <= planAvg - 4)	
							{
								report = getResources().getString(R.string.sports_stat_hr_reduce);
							}
							else if(avgPara2 >= planAvg + 4)
							{
								report = getResources().getString(R.string.sports_stat_hr_rise);
							}
							else
							{
								report = getResources().getString(R.string.sports_stat_hr_unchanged);
							}
						}
						else
						{
							// Without enough data both columns show the same overall average, or
							// "-" when there is no valid reading at all.
							grdHeartRate.setCell(0, 1, avgPara == 0? "-" : "" + avgPara/nDaysAll);
							grdHeartRate.setCell(0, 2, avgPara == 0? "-" : "" + avgPara/nDaysAll);
							grdHeartRate.setCell(0, 3, "-");
							
							// The report tells apart a plan running 16 days or fewer from one with
							// too few readings.
							if (nDays <= 16)
								report = getResources().getString(R.string.sports_stat_days_too_less);
							else
								report = getResources().getString(R.string.sports_stat_hr_too_less);
						}
						TextView txtSportsReport = (TextView) chartViews[0].findViewById(R.id.txtSportsReport);
						txtSportsReport.setText("\t" + report);

						//2、每天心率上下限，锻炼次数和时间
						chartViews[1] = createDailySportsView();
					}
					else if (plan.getPlanType() == 2)
					{
						//第二阶段
						chartViews = new View[2];
						//1、减重情况,减重趋势
						chartViews[0] = createWeightSummary(bodyParams);

						//2、每天消耗卡路里情况（扇形图）
						chartViews[1] = createDailyCalorieView();
					}
					else if (plan.getPlanType() == 3)
					{
						//第三阶段
						chartViews = new View[1];
						
						//每天的锻炼次数和时长
						chartViews[0] = createSportsPieView();
					}


					// Pages are added in order; the dotted bar gets one dot per page, starts on
					// the first, and is handed to ChartProgressListener to follow page changes.
					for (int i = 0; i < chartViews.length; i ++)
						pageScrollLayout.addView(chartViews[i]);

					ProgDottedBarView dottedBar = (ProgDottedBarView) findViewById(R.id.vwDottedBar);
					dottedBar.setCount(chartViews.length);
					dottedBar.setSelectedIndex(0);

					pageScrollLayout.setPageListener(new ChartProgressListener(this, dottedBar));

				}
				else
				{
					handler.sendEmptyMessage(2);
				}
			}
			// The spinner is filled on every successful load, including when there is no plan.
			populatePlanSpinner();
		} else if (msg.what == 2) { // 发生异常
			// Failures, including the missing body parameters above, only reveal the content and
			// show the network error toast.
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}
		return false;
	}

	/**
	 * 填写计划选项到下拉框
	 */
	@SuppressWarnings("unchecked")
	private void populatePlanSpinner() {
		ExtSpinner sportsPlanSpinner = (ExtSpinner) findViewById(R.id.selSportsPlan);
		
		List<TrainingPlan> trainingPlanList = (List<TrainingPlan>) dataMap.get("all_plans");
		
		SimpleDateFormat format = new SimpleDateFormat(getResources().getString(R.string.report_list_date_short_format));
		// The arrays hold one slot per listed plan plus one for the custom range; this fits only
		// when the current plan is null or is itself in all_plans, since it is written first and
		// then skipped in the loop.
		String labels[] = new String[trainingPlanList.size()+1];
		String values[] = new String[trainingPlanList.size()+1];
		
		int pos = 0;
		// The current plan comes first, labelled name(begin date) in the resource's short date
		// format, with its id as the value.
		if (plan != null)
		{
			labels[pos] = new StringBuilder().append(plan.getPlanName())
					.append("(").append(format.format(plan.getBeginDate())).append(")").toString();
			values[pos] = "" + plan.getId();
			pos ++;
		}
		// The remaining plans follow in list order; matching by id skips the current plan so it is
		// not listed twice.
		for(int i = 0; i < trainingPlanList.size(); i ++) {
			//排除当前计划
			if (plan == null || trainingPlanList.get(i).getId() != plan.getId())
			{
				labels[pos] = new StringBuilder().append(trainingPlanList.get(i).getPlanName())
						.append("(").append(format.format(trainingPlanList.get(i).getBeginDate())).append(")").toString();
				values[pos] = "" + trainingPlanList.get(i).getId();
				pos ++;
			}
		}
		// The last entry, value -1, is the custom date range; btnOk_onClick tests for this value.
		labels[pos] = getResources().getString(R.string.opt_custom_stat_time);
		values[pos] = "-1";
		sportsPlanSpinner.setEntries(values, labels);
		sportsPlanSpinner.setOnItemSelectedListener(new PlanSpinnerListener(this));
		// With no plan the custom entry is preselected, otherwise the current plan; the listener
		// is then called directly with the selected position so its handling runs for the initial
		// choice.
		sportsPlanSpinner.setSelection(plan == null? (labels.length - 1) : 0);
		sportsPlanSpinner.getOnItemSelectedListener().onItemSelected(null, null, sportsPlanSpinner.getSelectedItemPosition(), 0);
	}
	
	/**
	 * 体重阶段的分析报告
	 * @param bodyParams 这段时间的体重
	 */
	private View createWeightSummary(List<UserSyncInfo> bodyParams)
	{
		LinearLayout vWeightReport = (LinearLayout) getLayoutInflater().inflate(R.layout.sports_guide_stat_summary_2_1, null);
		// The user's sex for the range column comes from the report held by CheckDataHolder.
		UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
		SportsGridView grdBMI = (SportsGridView) vWeightReport.findViewById(R.id.grdBMI);
		grdBMI.addHeader(R.string.sports_stat_col_item);
		grdBMI.addHeader(R.string.sports_stat_col_before_plan);
		grdBMI.addHeader(R.string.sports_stat_col_current);
		grdBMI.addHeader(R.string.sports_stat_col_range);
		
		grdBMI.setCell(0, 0, getResources().getString(R.string.sports_stat_cell_weight));
		grdBMI.setCell(1, 0, getResources().getString(R.string.sports_stat_cell_weight_reduce));
		
		UserSyncInfo usi = null;
		// Scans from the end for the last record with a positive weight; if there is none, the
		// first record is used, so bodyParams must not be empty.
		for (int i = bodyParams.size() -1 ; i >= 0; i --)
		{
			if (bodyParams.get(i).getWeight() > 0)
			{
				usi = bodyParams.get(i);
				break;
			}
		}
		if (usi == null)
			usi = bodyParams.get(0);
		
		// The before-plan column shows the first record's weight, and the current column the
		// chosen record's weight.
		grdBMI.setCell(0, 1, "" + bodyParams.get(0).getWeight());
		grdBMI.setCell(0, 2, "" + usi.getWeight());
		
		NativeFilter nativeFilter = new NativeFilter();
		// The range cell joins two NativeFilter results for the first record's height and the
		// user's sex, with last argument 0 and 1, as "a~b".
		grdBMI.setCell(0, 3, new StringBuilder()
				.append(nativeFilter.c(bodyParams.get(0).getHeight(), user.getSex(), 0))
				.append("~")
				.append(nativeFilter.c(bodyParams.get(0).getHeight(), user.getSex(), 1)).toString());
		
		grdBMI.setCell(1, 1, "-");
		
		// wdiff is the weight lost from the first to the chosen record, rounded to two decimals
		// for display: 1.236 becomes 1.24.
		float wdiff = bodyParams.get(0).getWeight() - usi.getWeight();
		grdBMI.setCell(1, 2, "" + Math.round(100*wdiff)/100.0f);
		
		// Expected loss so far is days since the start times the planned total loss, divided by
		// the plan length: 10 days into a 50-day plan from 80 to 70 gives 10 * 10 / 50 = 2.0. A
		// value of zero or less is shown as "-".
		float diffPerDay = (long)daysBetween(new Date(), plan.getBeginDate()) * (plan.getCurrentWeight() - plan.getGoalWeight()) / plan.getDays();
		if (diffPerDay <= 0)
			grdBMI.setCell(1, 3, "-"); 
		else
			grdBMI.setCell(1, 3, "" + Math.round(100*diffPerDay)/100.0f); //保留两位小数
		
		String report;
		// Report thresholds with an expected loss of 2.0: wdiff of -0.1 or less is a rise, under
		// 0.1 is unchanged, under 1.8 too little, 2.2 or more too much, and anything else good.
		if (wdiff <= -0.1f)
		{
			report = getResources().getString(R.string.sports_stat_weight_rise);
		}
		else if (wdiff < 0.1f)
		{
			report = getResources().getString(R.string.sports_stat_weight_unchanged);
		}
		else if(wdiff < 0.9f * diffPerDay)
		{
			report = getResources().getString(R.string.sports_stat_weight_reduce_too_less);
		}
		else if(wdiff >= 1.1f* diffPerDay)
		{
			report = getResources().getString(R.string.sports_stat_weight_reduce_too_large);
		}
		else
		{
			report = getResources().getString(R.string.sports_stat_weight_reduce_good);
		}
		
		TextView txtSportsReport = (TextView) vWeightReport.findViewById(R.id.txtSportsReport);
		txtSportsReport.setText("\t" + report);
		return vWeightReport;
	}

	/**
	 * 消耗卡路里扇形图
	 * @return 画好的view
	 */
	@SuppressWarnings("unchecked")
	private View createDailyCalorieView()
	{
		List<ProgressRecord> srl = (List<ProgressRecord>) dataMap.get("sports_records");
		List<SessionRecord> plan_details = (List<SessionRecord>) dataMap.get("plan_details");
		
		// Plan sessions are keyed by their execute date in milliseconds, so a record matches only
		// when its begin time, cut to midnight, has exactly that value.
		Map<Long, SessionRecord> planMap = new HashMap<Long, SessionRecord>();
		for (SessionRecord sr : plan_details)
		{
			planMap.put(sr.getExecuteDate().getTime(), sr);
		}

		Map<Long, Float> healthRateSumHashMap = new HashMap<Long, Float>();

		for (int i = 0 ; i < srl.size(); i ++)
		{
			Date date = srl.get(i).getBeginTime();
			// Hours, minutes and seconds are cleared on the record's date so it can be looked up
			// as a day key.
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			SessionRecord tpList = planMap.get(date.getTime());
			boolean isPlanDay = (tpList != null);
			
			if (!isPlanDay)
			{
				// Records on days without a planned session are left out of the chart.
				continue;
			}

			Float totalCalorie = healthRateSumHashMap.get(date.getTime());
			if (totalCalorie == null)
				totalCalorie = new Float(0);

			// Calories of all records on the same plan day are summed.
			totalCalorie += srl.get(i).getCalories();

			healthRateSumHashMap.put(date.getTime(), totalCalorie);
		}

		Date today = new Date();
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		
		long days = 0;

		// days counts the sessions for which DateTimeUtil.diffDateKeys(execute date, today) is
		// positive; it becomes the not-started slice.
		for (int i = 0; i < plan_details.size(); i ++)
		{
			SessionRecord tpList = plan_details.get(i);
			long dateDiff = DateTimeUtil.diffDateKeys(tpList.getExecuteDate(), today);
			if (dateDiff > 0)
			{
				days ++;
			}
		}

		int day_enough = 0, day_not_enough = 0;
		long day_not_sports, day_dont_started;

		Iterator<Long> iter = healthRateSumHashMap.keySet().iterator();
		float diff;

		while (iter.hasNext())
		{
			long key = iter.next();
			
			// Keys after today, compared in whole seconds, are skipped.
			if (key/1000 > today.getTime()/1000)
			{
				continue;
			}
			
			diff = healthRateSumHashMap.get(key);

			// Below 95% of plan.getDailySportsCalories() is not enough: with a target of 400, a
			// day at 379 is not enough and one at 380 is enough.
			if (diff < plan.getDailySportsCalories() * 0.95) // 完成率低于95%
				day_not_enough ++;
			else
				day_enough ++;
		}

		day_dont_started = days;
		// No-sports days are the plan length minus the other three slices: a 30-day plan with 10
		// not started, 12 enough and 5 not enough leaves 3.
		day_not_sports = plan.getDays() - days - day_enough - day_not_enough;

		LinearLayout healthRateChart = (LinearLayout)getLayoutInflater().inflate(R.layout.sports_guide_stat_summary_2_2, null);
		
		PieChartView pieDailySports = (PieChartView) healthRateChart.findViewById(R.id.pieDailyCalorie);
		pieDailySports.setUnit(getResources().getString(R.string.lbl_day_unit));
		
		// The four slices go in a fixed order with their label and colour resources; the day
		// counts are the slice values.
		pieDailySports.addSlice(R.string.sports_stat_enough, day_enough, R.string.sports_stat_pie_enough_color);
		pieDailySports.addSlice(R.string.sports_stat_unenough, day_not_enough, R.string.sports_stat_pie_unenough_color);
		pieDailySports.addSlice(R.string.sports_stat_not_sports, day_not_sports, R.string.sports_stat_pie_not_sports_color);
		pieDailySports.addSlice(R.string.sports_stat_not_started, day_dont_started, R.string.sports_stat_pie_not_started_color);
		
		return healthRateChart;
	}

	/**
	 * 每日体育的扇形图
	 * @return 画好的view对象
	 */
	@SuppressWarnings("unchecked")
	private View createDailySportsView()
	{
		List<ProgressRecord> srl = (List<ProgressRecord>) dataMap.get("sports_records");
		List<SessionRecord> plan_details = (List<SessionRecord>) dataMap.get("plan_details");

		Map<Long, SessionRecord> planMap = new HashMap<Long, SessionRecord>();
		for (SessionRecord sr : plan_details)
		{
			planMap.put(sr.getExecuteDate().getTime(), sr);
		}
		
		// For each plan day, heart rates are summed, records counted and oxygen sports time
		// summed, so an average heart rate can be derived per day.
		Map<Long, Float> healthRateSumHashMap = new HashMap<Long, Float>(); //运动等级
		Map<Long, Integer> pointSumHashMap = new HashMap<Long, Integer>(); //点数
		Map<Long, Long> timeSumHashMap = new HashMap<Long, Long>(); //时间

		for (int i = 0 ; i < srl.size(); i ++)
		{
			Date date = srl.get(i).getBeginTime();
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);

			SessionRecord tpList = planMap.get(date.getTime());
			boolean isPlanDay = (tpList != null);

			if (!isPlanDay)
			{
				continue; // 过滤非计划日的数据
			}

			Float healthRateSum = healthRateSumHashMap.get(date.getTime());
			Integer pointSum = pointSumHashMap.get(date.getTime());
			Long timeSum = timeSumHashMap.get(date.getTime());

			// The three maps are always filled together, so a missing heart-rate sum means the day
			// is new and all three start at zero.
			if (healthRateSum == null)
			{
				healthRateSum = new Float(0);
				pointSum = new Integer(0);
				timeSum = new Long(0);
			}

			healthRateSum += srl.get(i).getHeartRate();
			timeSum += srl.get(i).getOxygenSportsTime();

			healthRateSumHashMap.put(date.getTime(), healthRateSum);
			pointSumHashMap.put(date.getTime(), pointSum + 1);
			timeSumHashMap.put(date.getTime(), timeSum);
		}


		Date today = new Date();
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		
		long days = 0;

		// Here not-started counts the sessions whose execute time is after today's midnight,
		// compared in whole seconds.
		for (int i = 0; i < plan_details.size(); i ++)
		{
			SessionRecord tpList = plan_details.get(i);
			if (tpList.getExecuteDate().getTime()/1000 > today.getTime()/1000)
			{
				days ++;
			}
		}

		int day_enough = 0, day_not_enough = 0;
		long day_not_sports, day_dont_started;

		Iterator<Long> iter = healthRateSumHashMap.keySet().iterator();
		float diff;

		CheckRecord report = CheckDataHolder.getInstance().getReport();
		UserInfo user = report.getUser();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Age counts the birth year itself: born 40 years before the current year gives 41.
		int age = year - user.getYearOfBirth() + 1;

		// 心率上限为最大心率的80%，第三阶段为70%；下限第一阶段为70%，其余为60%
		int uplimit = (int) (0.8f * (220 -age));
		// With age 41 the base is 179: upper limit 143, lower limit 125 for plan type 1 or 107
		// otherwise, and type 3 lowers the upper limit to 125; the casts truncate.
		int lowlimit = (plan != null && plan.getId() > 0 && plan.getPlanType() == 1)
				? (int) (0.7f * (220 -age)) : (int) (0.6f * (220 -age));
		
		if (plan != null && plan.getId() > 0 && plan.getPlanType() == 3)
		{
			uplimit = (int) (0.7f * (220 -age));
		}
		
		while (iter.hasNext())
		{
			long key = iter.next();
			
			if (key/1000 > today.getTime()/1000)
			{
				continue;
			}
			
			diff = healthRateSumHashMap.get(key);
			
			// d is the day's average heart rate, the sum divided by the record count.
			float d = diff/pointSumHashMap.get(key);
			long t = timeSumHashMap.get(key);
			SessionRecord s = planMap.get(key);

			// A day is enough only when its average is within the limits and its summed time
			// reaches the session's minutes * 60: for a 30-minute session t must be at least 1800.
			if (d < lowlimit || d > uplimit) // 心率
				day_not_enough ++;
			else if (t < s.getMinutes() * 60) // 时间不足
				day_not_enough ++;
			else
				day_enough ++;
		}

		day_dont_started = days;
		day_not_sports = plan.getDays() - days - day_enough - day_not_enough;

		// Uses the same layout as createSportsPieView.
		LinearLayout healthRateChart = (LinearLayout)getLayoutInflater().inflate(R.layout.sports_guide_stat_summary_1_2, null);
		PieChartView pieDailySports = (PieChartView) healthRateChart.findViewById(R.id.pieDailySports);
		pieDailySports.setUnit(getResources().getString(R.string.lbl_day_unit));
		
		pieDailySports.addSlice(R.string.sports_stat_enough, day_enough, R.string.sports_stat_pie_enough_color);
		pieDailySports.addSlice(R.string.sports_stat_unenough, day_not_enough, R.string.sports_stat_pie_unenough_color);
		pieDailySports.addSlice(R.string.sports_stat_not_sports, day_not_sports, R.string.sports_stat_pie_not_sports_color);
		pieDailySports.addSlice(R.string.sports_stat_not_started, day_dont_started, R.string.sports_stat_pie_not_started_color);

		return healthRateChart;
	}
	
	/**
	 * 三级分析报告的扇形图
	 * @return 画好的view对象
	 */
	@SuppressWarnings("unchecked")
	private View createSportsPieView()
	{
		// Loading and per-day aggregation match createDailySportsView; only the per-day decision
		// differs.
		List<ProgressRecord> srl = (List<ProgressRecord>) dataMap.get("sports_records");
		List<SessionRecord> plan_details = (List<SessionRecord>) dataMap.get("plan_details");

		Map<Long, SessionRecord> planMap = new HashMap<Long, SessionRecord>();
		for (SessionRecord sr : plan_details)
		{
			planMap.put(sr.getExecuteDate().getTime(), sr);
		}
		
		Map<Long, Float> healthRateSumHashMap = new HashMap<Long, Float>(); //运动等级
		Map<Long, Integer> pointSumHashMap = new HashMap<Long, Integer>(); //点数
		Map<Long, Long> timeSumHashMap = new HashMap<Long, Long>(); //时间

		for (int i = 0 ; i < srl.size(); i ++)
		{
			Date date = srl.get(i).getBeginTime();
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);

			SessionRecord tpList = planMap.get(date.getTime());
			boolean isPlanDay = (tpList != null);

			if (!isPlanDay)
			{
				continue; // 过滤非计划日的数据
			}

			Float healthRateSum = healthRateSumHashMap.get(date.getTime());
			Integer pointSum = pointSumHashMap.get(date.getTime());
			Long timeSum = timeSumHashMap.get(date.getTime());

			if (healthRateSum == null)
			{
				healthRateSum = new Float(0);
				pointSum = new Integer(0);
				timeSum = new Long(0);
			}

			healthRateSum += srl.get(i).getHeartRate();
			timeSum += srl.get(i).getOxygenSportsTime();

			healthRateSumHashMap.put(date.getTime(), healthRateSum);
			pointSumHashMap.put(date.getTime(), pointSum + 1);
			timeSumHashMap.put(date.getTime(), timeSum);
		}


		Date today = new Date();
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		
		long days = 0;

		// Sessions after today's midnight count as not started.
		for (int i = 0; i < plan_details.size(); i ++)
		{
			SessionRecord tpList = plan_details.get(i);
			if (tpList.getExecuteDate().getTime()/1000 > today.getTime()/1000)
			{
				days ++;
			}
		}

		int day_enough = 0, day_not_enough = 0;
		long day_not_sports, day_dont_started;

		Iterator<Long> iter = healthRateSumHashMap.keySet().iterator();
		float diff;

		CheckRecord report = CheckDataHolder.getInstance().getReport();
		UserInfo user = report.getUser();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int age = year - user.getYearOfBirth() + 1;

		// 心率上下限在此阶段不参与判断
		int uplimit = (int) (0.8f * (220 -age));
		int lowlimit = (plan != null && plan.getId() > 0 && plan.getPlanType() == 1)
				? (int) (0.7f * (220 -age)) : (int) (0.6f * (220 -age));
		
		if (plan != null && plan.getId() > 0 && plan.getPlanType() == 3)
		{
			uplimit = (int) (0.7f * (220 -age));
		}
		
		while (iter.hasNext())
		{
			long key = iter.next();
			
			if (key/1000 > today.getTime()/1000)
			{
				continue;
			}
			
			diff = healthRateSumHashMap.get(key);
			
			float d = diff/pointSumHashMap.get(key);
			long t = timeSumHashMap.get(key);
			SessionRecord s = planMap.get(key);
			
			// A day with a 45-minute session counts as enough from t = 2700 upward.
			if (t < s.getMinutes() * 60) // 时间不足
			{
				day_not_enough ++;
			}
			else
			{
				day_enough ++;
			}
		}

		day_dont_started = days;
		day_not_sports = plan.getDays() - days - day_enough - day_not_enough;

		LinearLayout healthRateChart = (LinearLayout)getLayoutInflater().inflate(R.layout.sports_guide_stat_summary_1_2, null);
		PieChartView pieDailySports = (PieChartView) healthRateChart.findViewById(R.id.pieDailySports);
		pieDailySports.setUnit(getResources().getString(R.string.lbl_day_unit));
		
		pieDailySports.addSlice(R.string.sports_stat_enough, day_enough, R.string.sports_stat_pie_enough_color);
		pieDailySports.addSlice(R.string.sports_stat_unenough, day_not_enough, R.string.sports_stat_pie_unenough_color);
		pieDailySports.addSlice(R.string.sports_stat_not_sports, day_not_sports, R.string.sports_stat_pie_not_sports_color);
		pieDailySports.addSlice(R.string.sports_stat_not_started, day_dont_started, R.string.sports_stat_pie_not_started_color);

		return healthRateChart;
	}
	
	/**
	 * 确定的监听
	 * @param v 界面上的按钮
	 */
	public void btnOk_onClick(View v)
	{
		// The same pattern parses both fields before navigating.
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		
		ExtSpinner sportsPlanSpinner = (ExtSpinner) findViewById(R.id.selSportsPlan);
		String sportsSelectedPlan = sportsPlanSpinner.getSelectedValue();
		
		// Any value other than -1 is a plan id, and that plan's begin and end dates replace the
		// field texts.
		boolean userDefined = sportsSelectedPlan.equals("-1");
		if (!userDefined)
		{
			@SuppressWarnings("unchecked")
			List<TrainingPlan> trainingPlanList = (List<TrainingPlan>) dataMap.get("all_plans");
			
			for(TrainingPlan tp : trainingPlanList)
			{
				// An id not found in all_plans leaves both fields as they are.
				if (tp.getId() == Long.parseLong(sportsSelectedPlan))
				{
					beginDateView.setText(sFormat.format(tp.getBeginDate()));
					endDateView.setText(sFormat.format(tp.getEndDate()));
					break;
				}
			}
		}
		
		// Each field must parse as yyyy-MM-dd; the unpadded texts from setupViews still parse,
		// because SimpleDateFormat ignores the pattern letter count for separated numbers. On
		// failure a toast names the bad field and nothing is sent.
		try {
			sFormat.parse(beginDateView.getText().toString());
		} catch (ParseException e) {
			ToastUtil.showToastRes(this, R.string.msg_begin_date_error);
			e.printStackTrace();
			return;
		}
		try {
			sFormat.parse(endDateView.getText().toString());
		} catch (ParseException e) {
			ToastUtil.showToastRes(this, R.string.msg_end_date_error);
			e.printStackTrace();
			return;
		}
		
		// The line chart screen receives the selected value, a plan id or -1, and both date texts
		// as strings.
		Bundle bundle = new Bundle();
		bundle.putString("planId", sportsSelectedPlan);
		bundle.putString("beginDate", beginDateView.getText().toString());
		bundle.putString("endDate", endDateView.getText().toString());
		navigate(SportsGuideLineChartActivity.class, bundle, false);
	}
	
	/**
	 * 打开日期选择的监听
	 * @param v 界面上的按钮
	 */
	public void btnSelectDate_onClick(View v)
	{
		// The button id doubles as the dialog id, so onCreateDialog can tell the begin button from
		// the end button.
		device = v.getId();
		showDialog(v.getId());
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		Date date = null;
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		device = id;
		
		switch(id) {

		// The picker starts at the date in the matching field; getYear() counts from 1900 and
		// getMonth() is zero-based, which is also what DatePickerDialog expects for its month.
		case R.id.btnBeginDate: {
			
			try {
				date = sDateFormat.parse(beginDateView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			dialog = new DatePickerDialog(SportsGuideChartStep1.this,
					dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate());
			
			break;
		}

		case R.id.btnEndDate: {
			// Looked up again by id; this is the same view as endDateView.
			TextView dateView = (TextView) findViewById(R.id.txtEndDate);
			
			try {
				date = sDateFormat.parse(dateView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			dialog = new DatePickerDialog(SportsGuideChartStep1.this,
					dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate());
			break;
		}
		}

		// Ids other than the two date buttons return null.
		return dialog;
	}

	/**
	 * 两个日期相差的天数
	 * @param date1 日期
	 * @param date2 日期
	 * @return 两个日期的差
	 */
	private static int daysBetween(Date date1,Date date2)
	{
		// Subtracts date2's key from date1's, so the result is positive when date1 has the larger
		// key.
		return DateTimeUtil.toDateKey(date1) - DateTimeUtil.toDateKey(date2);
	}

	@Override
	protected final void prepareExit() {
		// The parent's exit steps run first, then every loaded list in dataMap is dropped.
		super.prepareExit();
		dataMap.clear();
	}

}
