/*
 * Shared base for the plan create/edit screens. It holds the form state (edit flag, alarm time in
 * minutes since midnight, alarm audio URI, loaded templates) and the helpers that fill the form.
 * It passes setViewValue a display label plus a comma-separated value list, and savePlan later
 * reads those lists from the view tags. loadTemplates fills the template spinner and, outside edit
 * mode, attaches a listener; applySelectedTemplate turns a chosen template into period, daily
 * minutes, sports arrangement and name. The button handlers open pickers or child activities, and
 * onActivityResult writes their results back for request codes 11, 12 and 13.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.db.SportsDatabase;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.model.SportsDetail;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanHelper;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsXmlLoader;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 处理创建/编辑方案交互
 */
public abstract class CreateSportsPlanBaseActivity extends SportsGuideActivity
{
	/**
	 * Selects between filling the form from the loaded plan and filling defaults. It also hides
	 * the template chooser when set.
	 */
	protected boolean editMode;
	/**
	 * Minutes since midnight, for example 18:30 is 1110. The value 0 means unset.
	 */
	protected int sportsTimeMinutes;
	protected String alarmAudioUri;
	/**
	 * The full, unfiltered list of SportsDetail objects from SportsXmlLoader;
	 * applySelectedTemplate searches it by getTotal.
	 */
	List planTemplates;
	
	/**
	 * 按选中的方案模板填充方案周期、每日时长、运动安排和方案名称
	 */
	static void applySelectedTemplate(CreateSportsPlanBaseActivity activity)
	{
		// The spinner value is a template total as a string; the loop keeps the last template
		// whose total matches.
		ExtSpinner selTemplate = (ExtSpinner) activity.findViewById(R.id.selPlanTemplate);
		SportsDetail template = null;
		for (int i = 0; i < activity.planTemplates.size(); i++)
		{
			if (((SportsDetail) activity.planTemplates.get(i)).getTotal() == Integer
					.parseInt(selTemplate.getSelectedValue()))
				template = (SportsDetail) activity.planTemplates.get(i);
		}
		
		// BMI plans keep their own period, so only the other plan screens take getRank as the
		// period.
		if (!(activity instanceof CreateBMIPlanActivity))
			activity.setViewValue(R.id.selPlanPeriod, template.getRank(), null);
		
		// 每日时长：最小值到最大值分为三段
		int minMinutes = template.getBest();
		int maxMinutes = template.getStreak();
		// Integer division splits the range in three. For 20 to 50, the steps are 30 and 40,
		// giving the tag "20,30,40,50". For 20 to 30 they are 23 and 26.
		int step1 = (maxMinutes - minMinutes) / 3 + minMinutes;
		int step2 = (maxMinutes - minMinutes) * 2 / 3 + minMinutes;
		activity.setViewValue(R.id.txtSportsMinutes,
				minMinutes + "~" + maxMinutes
						+ activity.getResources().getString(R.string.lbl_minutes),
				minMinutes + "," + step1 + "," + step2 + "," + maxMinutes);
		
		// 运动安排
		String[] sportCodes = template.getNickname().split(",");
		String remarks = "";
		String ids = "";
		SportsDatabase sportDao = new SportsDatabase();
		List sports = sportDao.querySports();
		sportDao.close();
		DatabaseHelper db = new DatabaseHelper(activity);
		List mixedSports = db.listMixedSports(CheckDataHolder.getInstance()
				.getReport().getUser().getId());
		db.close();
		for (int i = 0; i < sportCodes.length; i++)
		{
			if (sportCodes[i].indexOf("mixed(") == -1)
			{
				for (Object item : sports)
				{
					SportsSummary sport = (SportsSummary) item;
					if (sport.getNote() != null && sport.getNote().length() > 0
							&& sportCodes[i].indexOf(sport.getNote()) != -1)
					{
						// Names are deduplicated and skip the exact code "rest", but every matched
						// code adds an id, so ids keep one entry per code in order, repeats
						// included. A code that matches nothing adds neither.
						if (("," + remarks + ",").indexOf("," + sport.getName() + ",") == -1
								&& !"rest".equals(sportCodes[i]))
							remarks = remarks + (remarks.length() == 0 ? "" : ",")
									+ sport.getName();
						ids = ids + (ids.length() == 0 ? "" : ",") + sport.getId();
						break;
					}
				}
			}
			else
			{
				// 自定义组合运动的编号加 1000 以区分
				for (Object item : mixedSports)
				{
					SportsItem mixed = (SportsItem) item;
					if (sportCodes[i].endsWith("(" + mixed.getId() + ")"))
					{
						if (("," + remarks + ",").indexOf("," + mixed.getName() + ",") == -1
								&& !"rest".equals(sportCodes[i]))
							remarks = remarks + (remarks.length() == 0 ? "" : ",")
									+ mixed.getName();
						// Example: combined sport 7 is stored as id 1007.
						ids = ids + (ids.length() == 0 ? "" : ",")
								+ (mixed.getId() + 1000);
						break;
					}
				}
			}
		}
		activity.setViewValue(R.id.txtSportsArrange, remarks, ids);
		
		// 方案名称后附加方案类型
		int planType = activity.getIntent().getIntExtra("planType", 4);
		String[] planTypeItems = activity.getResources().getStringArray(
				R.array.array_plan_type);
		String planTypeName = null;
		for (int i = 0; i < planTypeItems.length; i++)
		{
			// Entries have the form "type,name"; the last entry whose type matches supplies the
			// name.
			if (Integer.parseInt(planTypeItems[i].substring(0,
					planTypeItems[i].indexOf(','))) == planType)
				planTypeName = planTypeItems[i].substring(planTypeItems[i]
						.indexOf(',') + 1);
		}
		String templateName = template.getAvatarUrl();
		// The type name is added in parentheses only if the template name does not already contain
		// it.
		activity.setViewValue(R.id.txtPlanName,
				templateName.indexOf(planTypeName) == -1
						? templateName + "(" + planTypeName + ")"
						: templateName, null);
	}
	
	public void btnBeginDate_onClick(View view)
	{
		TextView txtDate = (TextView) findViewById(R.id.txtBeginDate);
		
		String DATE_FORMAT = getResources().getString(
				R.string.report_list_date_short_format2)
				+ " HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(
				DATE_FORMAT);
		Date old = null;
		try
		{
			// The pattern has no year field, so only the month and day parsed here feed the
			// picker's month and day.
			old = sdf.parse(txtDate.getText().toString() + " 00:00:00");
		}
		catch (ParseException e1)
		{
			e1.printStackTrace();
		}
		
		DatePickerDialog dpDialog = new DatePickerDialog(this,
				new PlanDateSetListener(this, txtDate, old), old.getYear()
						+ 1900, old.getMonth(), old.getDate());
		dpDialog.show();
	}
	
	public void btnSetSportsTime_onClick(View view)
	{
		TextView txtTime = (TextView) findViewById(R.id.txtSportsTime);
		int oldTime;
		int hour, min;
		
		// Without a set time the picker starts at 18:30 (1110): hour (1110 - 30) / 60 = 18, minute
		// 30.
		oldTime = sportsTimeMinutes == 0 ? 18 * 60 + 30 : sportsTimeMinutes;
		hour = (oldTime - oldTime % 60) / 60;
		min = oldTime % 60;
		
		new TimePickerDialog(this,
				new PlanTimeSetListener(this, txtTime), hour, min,
				true).show();
	}
	
	public void btnSportsSetting_onClick(View view)
	{
		Intent sportsGuideIntent = new Intent(this, SportsArrangeActivity.class);
		Bundle b = new Bundle();
		
		TextView txtSports = (TextView) findViewById(R.id.txtSportsArrange);
		// The current id list, or "" if no tag is set, is passed so the arrangement screen starts
		// from it; the result comes back as request 12.
		b.putString(
				"sports",
				(txtSports.getTag() == null ? "" : txtSports.getTag()).toString());
		b.putBoolean("isForResult", true);
		sportsGuideIntent.putExtras(b);
		startActivityForResult(sportsGuideIntent, 12);
	}
	
	public void btnSelectAlarmAudio_onClick(View view)
	{
		Intent selectAlarmAudioIntent = new Intent(this, SelectAlarmAudioActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("isForResult", true);
		selectAlarmAudioIntent.putExtras(b);
		startActivityForResult(selectAlarmAudioIntent, 11);
	}
	
	public void btnMinutesSetting_onClick(View view)
	{
		Intent sportsDailyMinutesIntent = new Intent(this, SportsDailyMinutesActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("isForResult", true);
		TextView txtMinutes = (TextView) findViewById(R.id.txtSportsMinutes);
		
		// 分钟数据
		b.putString(
				"minutes",
				(txtMinutes.getTag() == null ? ""
						: txtMinutes.getTag()).toString());
		
		// 天数选定值
		ExtSpinner selDays = (ExtSpinner) findViewById(R.id.selPlanPeriod);
		// The selected period is sent with the current minutes list so the child screen works with
		// the same number of days.
		b.putString("days", selDays.getSelectedValue());
		sportsDailyMinutesIntent.putExtras(b);
		startActivityForResult(sportsDailyMinutesIntent,
				13);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 运动安排
		if (requestCode == 12
				&& resultCode == 1)
		{
			setViewValue(R.id.txtSportsArrange, data.getStringExtra("sportsRemarks"), data.getStringExtra("sportsIds"));
		}
		
		// 闹铃音频
		if (requestCode == 11
				&& resultCode == 1)
		{
			alarmAudioUri = data.getStringExtra("uri");
			
			TextView txtAudioName = (TextView) findViewById(R.id.txtSportsAlarmAudio);
			// The label is the file name between the last '/' and the last '.', so
			// ".../alarms/bell.mp3" shows "bell". Without such a pair the URI is still stored but
			// the label stays the same.
			int poss = alarmAudioUri.lastIndexOf('/'), pose = alarmAudioUri
					.lastIndexOf('.');
			if (poss > 0 && pose > poss)
				txtAudioName.setText(alarmAudioUri.substring(poss + 1, pose));
		}
		
		// 每日运动时长
		if (requestCode == 13
				&& resultCode == 1)
		{
			setViewValue(R.id.txtSportsMinutes, data.getStringExtra("remark"), data.getStringExtra("minutes"));
		}
	}
	
	/**
	 * Spinner values are template totals and labels are template names, kept in the same order so
	 * applySelectedTemplate can find the template again.
	 */
	protected final void loadTemplates(String types)
	{
		// 加载模板内容
		int planType = getIntent().getIntExtra("planType", 4);
		ExtSpinner selTemplate = (ExtSpinner) findViewById(R.id.selPlanTemplate);
		planTemplates = SportsXmlLoader.loadPlanTemplates(this, types);
		List<String> plans = new ArrayList<String>();
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < planTemplates.size(); i++)
		{
			// 类型 3 只显示血压模板，其他类型排除血压模板
			if (((SportsDetail) planTemplates.get(i)).getRemark().equals(
					"bp")
					&& planType != 3)
				continue;
			if (!((SportsDetail) planTemplates.get(i)).getRemark()
					.equals("bp")
					&& planType == 3)
				continue;
			plans.add(((SportsDetail) planTemplates.get(i)).getAvatarUrl());
			codes.add("" + ((SportsDetail) planTemplates.get(i)).getTotal());
		}
		
		selTemplate.setEntries((String[]) codes.toArray(new String[0]),
				(String[]) plans.toArray(new String[0]));
		// In edit mode the template row, two parents up, is hidden and no listener is attached, so
		// the template cannot change the plan.
		if (editMode)
		{
			View parent = (View) selTemplate.getParent();
			((View) parent.getParent()).setVisibility(View.GONE);
		}
		else
			selTemplate.setOnItemSelectedListener(new SportsPlanSpinnerListener(
					this));
	}
	
	protected final void showPlanType()
	{
		String[] planTypeItems = getResources().getStringArray(
				R.array.array_plan_type);
		TextView txtPlanType = (TextView) findViewById(R.id.txtPlanType);
		
		for (int i = 0; i < planTypeItems.length; i++)
		{
			// Each entry is "id,label"; the first entry whose id matches the plan type sets the
			// label, and no match leaves the text unchanged.
			int pos = planTypeItems[i].indexOf(',');
			String remark = planTypeItems[i].substring(pos + 1);
			int planId = Integer.parseInt(planTypeItems[i].substring(0, pos));
			if (planId == getIntent().getIntExtra("planType", 4))
			{
				txtPlanType.setText(remark);
				break;
			}
		}
	}
	
	protected final void initPeriodSpinner()
	{
		String[] periods;
		int planType = getIntent().getIntExtra("planType", 4);
		
		// Type 1 uses the plan_period_0 list; every other type uses plan_period_1.
		periods = getResources()
				.getStringArray(
						planType == 1 ? R.array.plan_period_0
								: R.array.plan_period_1);
		
		int pos;
		String[] entries = new String[periods.length];
		String[] values = new String[periods.length];
		for (int i = 0; i < periods.length; i++)
		{
			pos = periods[i].indexOf(',');
			entries[i] = periods[i].substring(pos + 1);
			values[i] = periods[i].substring(0, pos);
		}
		
		ExtSpinner selPlanPeriod = (ExtSpinner) findViewById(R.id.selPlanPeriod);
		selPlanPeriod.setEntries(values, entries);
		// New plans preselect the value "60"; edits select the stored day count.
		if (editMode)
			selPlanPeriod.selectValue("" + plan.getDays());
		else
			selPlanPeriod.selectValue("60");
	}
	
	protected final void initPlanDetails()
	{
		SportsPlanHelper helper = new SportsPlanHelper(this);
		if (editMode)
		{
			setViewValue(R.id.txtSportsArrange, helper.sportNamesFor(plan.getSportsSetting()), plan
					.getSportsSetting());
			// A minutes list shows as first~last, for example "20,30,40,50" becomes "20~50" plus
			// the unit. When the first and last values are equal it shows one number, for example
			// "30".
			String[] splits = plan.getMinutesSetting().split(",");
			setViewValue(
					R.id.txtSportsMinutes,
					(splits[0]
							+ ((splits[0].equals(splits[splits.length - 1]))
									? ""
									: "~" + splits[splits.length - 1])
							+ getResources().getString(R.string.lbl_minutes)),
					plan.getMinutesSetting());
			
			// A stored time of 0 or less leaves the current value in place.
			if (plan.getAlarmTime() > 0)
				sportsTimeMinutes = plan.getAlarmTime();
			
			setViewValue(R.id.chkUseAlarm, plan.getUseAlarm() == 1, null);
			alarmAudioUri = plan.getAlarmAudio();
			if (alarmAudioUri != null && alarmAudioUri.length() > 0)
			{
				TextView txtAudioName = (TextView) findViewById(R.id.txtSportsAlarmAudio);
				int poss = alarmAudioUri.lastIndexOf('/'), pose = alarmAudioUri
						.lastIndexOf('.');
				if (poss > 0 && pose > poss)
					txtAudioName.setText(alarmAudioUri
							.substring(poss + 1, pose));
			}
		}
		else
		{
			// 默认运动时间为半小时后，向下取整到半小时
			Date defaultTime = new Date(new Date().getTime() + 30 * 60 * 1000);
			sportsTimeMinutes = defaultTime.getHours() * 60;
			sportsTimeMinutes += defaultTime.getMinutes();
			sportsTimeMinutes = sportsTimeMinutes
					- sportsTimeMinutes % 30;
		}
		
		TextView txtTime = (TextView) findViewById(R.id.txtSportsTime);
		int hours = sportsTimeMinutes / 60;
		int mins = sportsTimeMinutes % 60;
		// Hours are not padded and minutes are, so 540 shows as "9:00".
		txtTime.setText(hours + ":" + (mins < 10 ? "0" : "") + mins);
	}
}
