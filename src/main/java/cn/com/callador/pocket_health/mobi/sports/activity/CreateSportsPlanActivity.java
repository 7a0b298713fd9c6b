/*
 * Runs the create/edit sports plan screen. setupViews queues a loader task with a network check,
 * and the task results come back to handleMessage as message codes. Code 3 fills the form, code 5
 * decides whether to confirm before saving, code 1 finishes a save, and codes 2, 4 and 6 show a
 * network error. savePlan copies the form into the inherited plan, broadcasts the clear-alarm
 * action and queues the save task.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateSportsPlanActivity extends CreateSportsPlanBaseActivity implements
		Handler.Callback
{
	/**
	 * Built with this activity as its callback, so any message posted to it is handled by
	 * handleMessage.
	 */
	Handler handler2;
	/**
	 * Holds the pending save task; it is reset to null once code 1 reports the save as done.
	 */
	private CreateSportsPlanSaveTask saveTask;
	
	@Override
	protected final int getLayoutId()
	{
		return R.layout.sports_guide_create_sports_plan;
	}
	
	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {}
	
	@Override
	protected final void setupViews()
	{
		// 没有体检报告或用户时不初始化
		if (CheckDataHolder.getInstance().getReport() == null
				|| CheckDataHolder.getInstance().getReport().getUser() == null)
			return;
		
		// Only plan type 3 swaps in the other type tip text.
		if (getIntent().getExtras().getInt("planType") == 3)
			((TextView) findViewById(R.id.txtSportsPlanTypeTip))
					.setText(R.string.tip_create_sports_plan_type2);
		
		initHelpers();
		handler2 = new Handler(this);
		
		// 显示运动方案类型
		showPlanType();
		
		// 查询完成后在 handleMessage 中初始化界面
		taskRunner.addPendingTask(new CreateSportsPlanInitLoader(this));
		taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}
	
	@Override
	protected final void prepareExit() {
		super.prepareExit();
	}
	
	@Override
	public boolean handleMessage(Message paramMessage)
	{
		// Code 1: the save finished.
		if (paramMessage.what == 1)
		{
			showContent();
			
			saveTask = null;
			
			// 给设置提醒通知发广播
			setResult(Activity.RESULT_OK);
			String pack = getPackageName();
			String action = pack + ".InitAlarm";
			this.sendBroadcast(new Intent(action));
			
			showMessage(
					getResources().getString(R.string.sports_plan_saved),
					1, new CreateSportsPlanFinishCallback(
							this));
		}
		else if (paramMessage.what == 3)
		{
			showContent();
			
			int planType = getIntent().getExtras().getInt("planType");
			if (editMode)
				((TextView) findViewById(R.id.txtPlanName)).setText(plan.getPlanName());
			
			// 初始化方案时长下拉框
			initPeriodSpinner();
			
			// 显示运动心率范围
			TextView txtHR = (TextView) findViewById(R.id.txtSportsHeartRate);
			CheckRecord report = CheckDataHolder.getInstance().getReport();
			// Age counts the birth year as year one. With an age of 40, 220 - 40 = 180, so the
			// range shows 126~144, because the int casts truncate 126.0 and 144.0.
			int age = Calendar.getInstance().get(Calendar.YEAR)
					- report.getUser().getYearOfBirth() + 1;
			String hrMim = String.valueOf((int) ((220 - age) * 0.7f));
			String hrMax = String.valueOf((int) ((220 - age) * 0.8f));
			txtHR.setText(hrMim
					+ "~"
					+ hrMax
					+ getResources().getString(
							R.string.heart_rate_chi_unit));
			
			// 设置方案日期
			TextView txtDate = (TextView) findViewById(R.id.txtBeginDate);
			String DATE_FORMAT = getResources().getString(
					R.string.report_list_date_short_format2);
			// This short pattern has no year; savePlan adds the year again when it reads the field
			// back.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			if (editMode)
				txtDate.setText(sdf.format(plan.getBeginDate()));
			else
				txtDate.setText(sdf.format(new Date()));
			
			// 绑定方案模板下拉框
			String types = planType == 3 ? "bp" : "normal,bp,oxygen";
			loadTemplates(types);
			
			// 初始化运动安排、每日时长和提醒
			initPlanDetails();
		}
		else if (paramMessage.what == 5)
		{
			showContent();
			
			// An existing plan with a positive id needs the user's confirmation before saving;
			// otherwise the plan is saved as new with id 0.
			if (plan != null && plan.getId() > 0)
			{
				showMessage(
						getResources().getString(R.string.msg_current_plan_found),
						3,
						new CreateSportsPlanConfirmCallback(this));
			}
			else
				savePlan(0);
		}
		else if (paramMessage.what == 2
				|| paramMessage.what == 4
				|| paramMessage.what == 6)
		{
			showContent();
			ToastUtil.showToastRes(this,
					R.string.clouds_sync_net_error);
		}
		return false;
	}
	
	public void btnSavePlan_onClick(View view)
	{
		// Only new plans are checked for an existing plan first; edits save straight away.
		if (!editMode)
		{
			taskRunner.addPendingTask(new CreateSportsPlanDefaultLoader(this));
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
		else
			savePlan(0);
	}
	
	/**
	 * planId is handed unchanged to the save task.
	 */
	public final void savePlan(long planId)
	{
		ExtSpinner selDays = (ExtSpinner) findViewById(R.id.selPlanPeriod);
		CheckBox chkAlarm = (CheckBox) findViewById(R.id.chkUseAlarm);
		TextView txtSports = (TextView) findViewById(R.id.txtSportsArrange);
		TextView txtSportsTime = (TextView) findViewById(R.id.txtSportsMinutes);
		
		// In edit mode the loaded plan object is kept, so its stored fields survive and only the
		// form fields are overwritten.
		if (plan == null || !editMode)
			plan = new TrainingPlan();
		
		// Type 4 is used when the intent has no "planType" extra.
		plan.setPlanType(getIntent().getIntExtra("planType", 4));
		plan.setUserId(CheckDataHolder.getInstance().getReport().getUser()
				.getId());
		
		TextView txtName = (TextView) findViewById(R.id.txtPlanName);
		// An empty name stops the save before any broadcast or task is started.
		if (txtName.getText().length() == 0)
		{
			ToastUtil.showToastRes(this,
					R.string.msg_please_input_plan_name);
			return;
		}
		
		plan.setPlanName(txtName.getText().toString());
		TextView txtDate2 = (TextView) findViewById(R.id.txtBeginDate);
		Date beginDate = null;
		Date endDate;
		// The field holds only the short date, so the current year (getYear() + 1900) and a
		// midnight time are added before parsing with this "yyyy-" pattern.
		String DATE_FORMAT = "yyyy-"
				+ getResources().getString(
						R.string.report_list_date_short_format2)
				+ " HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(
				DATE_FORMAT);
		try
		{
			beginDate = sdf.parse((new Date().getYear() + 1900) + "-"
					+ txtDate2.getText() + " 00:00:00");
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		// The long literals keep the sum in long: 60 days is 5,184,000,000 ms, beyond the int
		// range.
		endDate = new Date(beginDate.getTime() + 24l * 60l * 60l
				* 1000l * Integer.parseInt(selDays.getSelectedValue()));
		
		// 日期精确化
		beginDate.setHours(0);
		beginDate.setMinutes(0);
		beginDate.setSeconds(0);
		endDate.setHours(23);
		endDate.setMinutes(59);
		endDate.setSeconds(59);
		
		plan.setBeginDate(beginDate);
		plan.setEndDate(endDate);
		plan.setDays(Integer.parseInt(selDays
				.getSelectedValue()));
		plan.setCreatedDate(new Date());
		plan.setUseAlarm(chkAlarm.isChecked() ? 1 : 0);
		// The view tags hold the comma-separated sport ids and minute values; the visible text
		// holds only labels.
		plan.setSportsSetting(txtSports.getTag().toString());
		plan.setMinutesSetting(txtSportsTime.getTag().toString());
		// 0 means no time was chosen, which is rejected only when the alarm is switched on.
		if (sportsTimeMinutes == 0 && chkAlarm.isChecked())
		{
			ToastUtil.showToastRes(this,
					R.string.msg_please_select_sports_time);
			return;
		}
		plan.setAlarmTime(sportsTimeMinutes);
		if (alarmAudioUri != null && alarmAudioUri.length() > 0)
			plan.setAlarmAudio(alarmAudioUri);
		
		plan.setStatus(1);
		
		// 清除通知闹钟
		String pack = getPackageName();
		String action = pack + ".ClearAlarm";
		sendBroadcast(new Intent(action));
		
		// 保存
		setLoadingText(R.string.clouds_data_sync_saving);
		showLoading();
		saveTask = new CreateSportsPlanSaveTask(this, planId);
		taskRunner.addPendingTask(saveTask);
		taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_save);
	}
}
