/*
 * Shows a sports alarm in a window 90% of the screen wide and lets the user either dismiss it or
 * open the plan. onCreate builds the handler and starts a PlanLoadThread. When message 1 arrives,
 * handleMessage fills in the sport, date range, plan type and user from the plan and alarm fields;
 * any other message shows a network error. The user found there is kept for btnOK_onClick. That
 * method makes the user the current report, reloads rules and results, and starts SplashActivity
 * with the plan id.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanHelper;
import cn.com.callador.pocket_health.mobi.system.activity.SplashActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;

public class SportsAlarmActivity extends Activity implements Handler.Callback  {
	/**
	 * handleMessage does nothing for message 1 while this or alarm is null.
	 */
	TrainingPlan plan;
	Handler handler;
	SessionRecord alarm;
	/**
	 * User resolved in handleMessage; while it is null btnOK_onClick closes without switching
	 * user.
	 */
	private UserInfo user;
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			if (plan != null && alarm != null) {

				// Sport name followed by the minutes and the minutes label in brackets; left
				// unchanged when the sport code is not found.
				SportsSummary item=new SportsPlanHelper(this,(int)plan.getUserId()).findSportByCode(alarm.getSportsId());
				if (item != null) {
					((TextView) this.findViewById(R.id.txtAlarmInfo))
							.setText(
								new StringBuilder(item.getName())
									.append("(").append(alarm.getMinutes())
									.append(this.getResources()
											.getString(
													R.string.lbl_minutes))
									.append(")").toString());
				}
				// Plan range formatted with the short report date pattern and joined by ~.
				SimpleDateFormat df = new SimpleDateFormat(this.getResources()
						.getString(R.string.report_list_date_short_format));
				((TextView) this.findViewById(R.id.txtSportsPlanTime))
						.setText(new StringBuilder(
								df.format(plan.getBeginDate())).append("~")
								.append(df.format(plan.getEndDate()))
								.toString());

				// Each entry holds a type code and a label separated by the first comma; the label
				// whose code equals the plan type is shown.
				String[] planTypes = this.getResources().getStringArray(
						R.array.array_plan_type);
				for (int i = 0; i < planTypes.length; i++) {
					int idx = planTypes[i].indexOf(',');
					if (planTypes[i]
							.substring(0, idx).equals(plan.getPlanType()
							+ "")) {
						((TextView) this.findViewById(R.id.txtSportsPlanType))
								.setText(planTypes[i].substring(idx + 1));
						break;
					}
				}
				// An age of 0 in CheckDataHolder selects lookup by local id; otherwise the plan's
				// user id is looked up as a remote id.
				boolean localdb=CheckDataHolder.getInstance().getAge()==0;
				DatabaseHelper db = new DatabaseHelper(SportsAlarmActivity.this);
				UserInfo user;
				if(localdb){
					user =db.findUserById((int)plan.getUserId());
				}else{
					user =db.findUserByRemoteId(plan.getUserId());
				}
				db.close();
				this.user=user;
				((TextView) this.findViewById(R.id.txtSportsUser))
						.setText(user == null ? "" : user.getNickName());

			}
		}else{
			// Any message other than 1 is treated as a network failure.
			Toast.makeText(this, R.string.clouds_sync_net_error, Toast.LENGTH_LONG).show();
		}
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sports_alarm);
		handler = new Handler(this);
		new PlanLoadThread(this, (byte) 0).start();
		new DatabaseFileLoader(this).initDatabases();
		// Widens the window to 90% of the display width, e.g. 648 px on a 720 px screen.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值

        p.width = (int) (dm.widthPixels * 0.9);

        getWindow().setAttributes(p);  //设置生效

	}

	public void btnCancel_onClick(View view) {
		// Stops the alarm sound by broadcast, then closes.
		sendBroadcast(new Intent(getPackageName()+".StopAlarmMusic"));
		finish();
	}

	public void btnOK_onClick(View view) {
		// Without a plan or a resolved user there is nothing to open, so the activity just closes.
		if(plan==null || user==null){
			finish();
			return;
		}
		// Switches to the alarm's user: a fresh CheckRecord that carries only that user becomes
		// the current report before rules and results are loaded.
		sendBroadcast(new Intent(getPackageName()+".SWITCH_USER"));
		CheckRecord report=new CheckRecord();
		report.setUser(user);
		CheckDataHolder.getInstance().setReport(report);
		CheckRulesLoader.loadRules(this);
		CheckRulesLoader.loadResults(this);//载入检测结果
		// The plan type is passed to setSex as given.
		CheckDataHolder.getInstance().setSex(plan.getPlanType());
		Intent intent = new Intent(this, SplashActivity.class);
		Bundle bundle=new Bundle();
		bundle.putBoolean("sports_plan", true);
		// Plan id comes from the launching intent, 0 if absent.
		bundle.putLong("planId", getIntent().getLongExtra("planId", 0L));
		intent.putExtras(bundle);
		// NEW_TASK with CLEAR_TOP starts the splash screen as a new task and clears activities
		// above an existing instance of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		sendBroadcast(new Intent(getPackageName()+".StopAlarmMusic"));
		finish();
	}

}
