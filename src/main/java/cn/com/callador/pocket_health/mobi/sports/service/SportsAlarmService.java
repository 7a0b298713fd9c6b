/*
 * Manages exercise reminders. initAlarms reads today's session records and the current plans,
 * either locally or through SportsService when the cloud flag is set, and sets a wake-up broadcast
 * for each plan that has alarms on; clearAlarms cancels those broadcasts. handleMessage dispatches
 * messages 1 to 5 posted to handler. Together they show the notification and the alarm screen,
 * play a looping ringtone, wake the display and undo all of that. The cloud flag is
 * CheckDataHolder's age value, which onCreate fills from a string resource.
 */
package cn.com.callador.pocket_health.mobi.sports.service;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.activity.SportsAlarmActivity;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;
import cn.com.callador.pocket_health.mobi.util.NotificationHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SportsAlarmService extends Service implements
		Handler.Callback {
	/**
	 * 开始预置闹铃
	 * @return 是否闹钟设置成功
	 */
	final boolean initAlarms() {
		
		Log.i("ALARM",">>>>init Alarm");

		// A nonzero age value selects the remote path. onCreate stores the clouds_data_support
		// resource there.
		boolean cloudsDataSupport = CheckDataHolder.getInstance().getAge() != 0 ? true:false;

		DatabaseHelper dbhelper = new DatabaseHelper(this);
		List detailList = null;
		if(!cloudsDataSupport){
			// The local detailList holds today's SessionRecord entries, while the field
			// this.detailList holds TrainingPlan entries. clearAlarms later reuses the field to
			// cancel alarms plan by plan.
			detailList = dbhelper.listSportsPlanDetails(new Date(), 0);
			this.detailList = dbhelper.listSportsPlansByType(0);
		}else{
			
			// Builds a comma list of the remote ids of the users that listUsers returns, such as
			// "12,15", for the remote queries.
			StringBuffer userIds = new StringBuffer();
			List<UserInfo> users = dbhelper.listUsers(new int[]{1});
			for (Iterator iterator = users.iterator(); iterator.hasNext();) {
				UserInfo user = (UserInfo) iterator.next();
				userIds.append(userIds.length() == 0 ? "" : ",").append(user.getRemoteUserId());
			}
			
			
			SportsService ss = new SportsService();
			try {
				detailList = ss.querySportsDetails(new Date(), 0,userIds.toString());
				this.detailList = ss.queryCurrentSportsPlans(0,userIds.toString());
			} catch (Exception e) {
				e.printStackTrace();
				dbhelper.close();
				// On a remote failure nothing is scheduled, and the caller sees false.
				return false;
			}
		}
		
		dbhelper.close();
		if(this.detailList == null){
			return false;
		}
		for (Iterator planIterator = this.detailList.iterator(); planIterator.hasNext();) {
			TrainingPlan plan = (TrainingPlan) planIterator.next();
			// Plans with useAlarm equal to 0 are skipped.
			if(plan.getUseAlarm() ==0 ){
				continue;
			}
			for (Iterator detailIterator = detailList.iterator(); detailIterator.hasNext();) {
				SessionRecord detail = (SessionRecord) detailIterator.next();
				if(detail.getPlanId() ==  plan.getId()){
					int minute = plan.getAlarmTime();
					// alarmTime counts minutes after midnight: 450 gives hour 7 and minute 30.
					int hour = (minute-(minute%60))/60;
					minute = minute%60;
					
					Date now = new Date();
					Date nextTime = new Date();
					nextTime.setHours(hour);
					nextTime.setMinutes(minute);
					nextTime.setSeconds(0);
					// A time that has already passed today moves one day ahead. At 08:00, a 07:30
					// alarm is set for 07:30 tomorrow.
					if(now.getTime() >= nextTime.getTime()){
						nextTime = new Date(nextTime.getTime()+3600*1000*24);
					}
					
					scheduleAlarm(this, plan.getId(), detail.getId(), nextTime.getTime());
				}
			}

		}
		
		// Sets an extra alarm at 00:55 tomorrow with planId 0. When it fires, handleMessage takes
		// the planId <= 0 branch, which clears the plan alarms and restarts the watch thread. The
		// seconds keep their current value.
		Date date = new Date(new Date().getTime() +3600*1000*24);
		date.setHours(0);
		date.setMinutes(55);
		scheduleAlarm(this, 0, 0, date.getTime());
		
		return true;
	}

	private void clearAlarms() {
		
		Log.i("ALARM","clear alarm");
		if(ringer != null){
			ringer.setRunning(false);
		}
		AlarmManager alarmManager = (AlarmManager)getSystemService("alarm");
		if (this.detailList != null) {
			for (Iterator iterator = this.detailList.iterator(); iterator.hasNext();) {
				TrainingPlan detail = (TrainingPlan) iterator.next();
				Intent intent = new Intent(this.getPackageName() + ".Alarm");
				// Rebuilds the same action and request code that scheduleAlarm used for this plan
				// id, which is what lets cancel find the pending broadcast. Extras do not count
				// toward that match.
				Integer handler = Integer.valueOf((int) (detail
						.getId() % 2147483647L));
				Log.i("ALARM","clear alarm,handler="+handler);
				PendingIntent pi = PendingIntent.getBroadcast(this,
						handler, intent, 0x10000000 | 0x04000000);
				alarmManager.cancel(pi);
			}
		}
	}

	private void scheduleAlarm(Context context, long planId, long recordId, long timeInMs) {

		Date testDate = new Date(timeInMs);
		Log.i("ALARM", "SET alarm"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(testDate));

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this.getPackageName()
				+ ".Alarm");
		intent.putExtra("planId", planId);
		intent.putExtra("detailId", recordId);

		// The plan id taken modulo Integer.MAX_VALUE becomes the request code. Each plan therefore
		// has its own pending broadcast, and the 00:55 alarm uses 0.
		Integer handler = Integer.valueOf((int) (planId % 2147483647L));

		Log.i("ALARM", "SET alarm,handler=" + handler);
		PendingIntent pi = PendingIntent.getBroadcast(context, handler,
				intent, 0x10000000 | 0x04000000);
		// RTC_WAKEUP takes a wall-clock time and wakes the device when that time is due.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMs, pi);
	}

	/**
	 * A stopped MediaPlayer cannot start again until it is prepared, so prepare follows stop here.
	 * Failures are only printed.
	 */
	final void resetPlayer() {
		if (player != null) {
			player.stop();
			try {
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void releaseScreen() {
		// Each lock is released at most once and both fields are cleared, so a second call does
		// nothing.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}

	private void startRinging() {
		if (ringer != null) {
			ringer.setRunning(false);
		}
		// The previous watch thread is flagged to stop before a new one starts, so only the newest
		// thread is left flagged as running.
		ringer = new AlarmWatchThread(this, (byte) 0);
		ringer.setRunning(true);
		ringer.start();
	}
	private void playRingtone(Uri ringtoneUri) {
		// The old player is stopped and released before a new one is built.
		resetPlayer();
		if (player != null) {
			player.release();
			player = null;
		}

		Uri currentUri = ringtoneUri;
		if (currentUri == null) {
			currentUri = RingtoneManager
					.getDefaultUri(4);
		}
		try {
			player = new MediaPlayer();
			// MediaPlayer requires the stream type before prepare. It puts the ringtone on the
			// alarm stream.
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setDataSource(this, currentUri);
			player.setLooping(true);
			player.prepare();
			
			Thread th = new Thread(new VolumeFadeTask(this));
			th.start();
		} catch (Exception ex) {
			// Any failure, such as an unreadable Uri, releases the player and leaves nothing
			// playing.
			ex.printStackTrace();
			if (player != null) {
				player.release();
				player = null;
			}
			return;
		}

		if (!player.isPlaying()) {
			player.start();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1)// start alarm
		{
			long planId = msg.getData().getLong("planId");
			long recordId = msg.getData().getLong("detailId");
			// planId 0 comes from the 00:55 alarm that initAlarms sets.
			if (planId <= 0) {
				clearAlarms();
				startRinging();
			} else {
				new DatabaseFileLoader(this)
						.initDatabases();

				// This default text is kept when the record's sport cannot be found.
				String content = this.getResources().getString(
						R.string.sports_alarm_latest_event_info);
				
				boolean cloudsDataSupport = CheckDataHolder.getInstance().getAge() != 0 ? true:false;
				SessionRecord record = null;
				TrainingPlan plan = null;
				if(!cloudsDataSupport){
					DatabaseHelper dbhelper = new DatabaseHelper(this);
					plan = dbhelper.findSportsPlanById(planId);
					record = dbhelper.findSportsPlanDetail(recordId);
					dbhelper.close();
				}else{
					boolean hasException = true;
					SportsService ss = new SportsService();
					// Retries every 30 seconds, with no limit, until both queries return without
					// an exception. The retry is this message sent again, so the main thread is
					// not held in between.
					while(hasException){
						hasException = false;
						try {
							plan = ss.querySportsPlan(planId);
							record = ss.querySportsPlanDetail(recordId);
						} catch (Exception e) {
							e.printStackTrace();
							hasException = true;
						}
						if(hasException){
							// Message.obtain(msg) makes a copy, because the message being handled
							// is recycled after this method returns and cannot be queued again.
							handler.sendMessageDelayed(Message.obtain(msg), 30000);
							return false;
						}
					}
				}
				
				if(plan!= null && record != null){
					// The plan's user id decides which mixed sports the helper loads, so custom
					// sport codes of 1000 and up resolve for that user.
					SportsSummary summary = new SportsPlanHelper(this,(int) plan.getUserId())
						.findSportByCode(record.getSportsId());
					if(summary != null){
						// Example: a 10-minute record gives the sport name followed by "(10" plus
						// the minutes label and ")".
						content  = summary.getName() + "("+record.getMinutes()+this.getResources().getString(R.string.lbl_minutes)+")";
					}
					// Rest entries get no notification, screen, sound or wake-up.
					if(summary != null && !"rest".equals(summary.getNote())){
						NotificationHelper.showNotification(
								this,
								this.getResources()
										.getString(
												R.string.sports_alarm_ticker_text),
								content, new Intent(), 0, 4);
						
						Intent intent = new Intent(this,
								SportsAlarmActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("planId", planId);
						intent.putExtra("detailId", recordId);

						this.startActivity(intent);
						if(plan.getAlarmAudio() != null && plan.getAlarmAudio().length() > 0){
							playRingtone(Uri.parse(plan.getAlarmAudio()));
						}else{
							playRingtone(null);
						}

						// Message 5 then lifts the keyguard and turns the screen on.
						handler.sendEmptyMessage(5);
					}
				}
			}
		} else if (msg.what == 2) // clear alarm
		{
			this.clearAlarms();
		} else if (msg.what == 3) // init alarm
		{
			startRinging();
		} else if (msg.what == 4) // stop music
		{
			// Message 4 stops the sound but keeps the player prepared for reuse, releases the
			// screen locks and cancels notification 0.
			resetPlayer();
			releaseScreen();
			((NotificationManager) getSystemService("notification"))
					.cancel(0);
		} else if (msg.what == 5) // bright the lcd
		{
			try {
				KeyguardManager km = (KeyguardManager) this
						.getSystemService(Context.KEYGUARD_SERVICE);
				// Earlier locks are released first, so a repeated message 5 does not leave an
				// extra lock held.
				releaseScreen();
				KeyguardLock kl = km.newKeyguardLock("unLock");
				kl.disableKeyguard();
				keyguardLock = kl;
				PowerManager pm = (PowerManager) this
						.getSystemService(Context.POWER_SERVICE);
				android.os.PowerManager.WakeLock wl = pm.newWakeLock(
						268435462,
						"bright");
				// The wake lock is acquired without a timeout, so it stays held until message 4 or
				// onDestroy calls releaseScreen.
				wl.acquire();
				wakeLock = wl;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Returning false lets Handler also run its own handleMessage, which does nothing by
		// default.
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseHelper dbhelper = new DatabaseHelper(this);
		// Settings and the cloud flag go into CheckDataHolder before the handler and receiver
		// exist, so every message already sees them.
		CheckDataHolder.getInstance().setSettings(dbhelper.loadAppConf(this));
		int yes = Integer.parseInt(this.getResources().getString(
				R.string.clouds_data_support));
		// The resource must be an integer string, and any nonzero value turns on the remote path.
		CheckDataHolder.getInstance().setAge(yes);
		CheckDataHolder.getInstance().setSubtitle(this.getResources().getString(R.string.web_url));
		
		dbhelper.close();
		// The handler is created here on the main thread, so messages 1 to 5 run on the main
		// thread.
		handler = new Handler(this);
		
		startRinging();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(this.getPackageName() + ".Alarm");
		filter.addAction(this.getPackageName() + ".ClearAlarm");
		filter.addAction(this.getPackageName() + ".InitAlarm");
		filter.addAction(this.getPackageName()
				+ ".StopAlarmMusic");
		alarmReceiver = new AlarmReceiver(this);
		// From API 33, a receiver registered at runtime must declare whether it is exported. These
		// package-named actions are registered as not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(alarmReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate in this order: the receiver is removed first, then the watch thread is
		// flagged to stop, and the player and screen locks are released.
		unregisterReceiver(alarmReceiver);
		if (ringer != null) {
			ringer.setRunning(false);
		}
		if (player != null) {
			player.release();
			player = null;
		}
		releaseScreen();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private AlarmReceiver alarmReceiver;
	Handler handler;
	private MediaPlayer player;
	private AlarmWatchThread ringer;
	/**
	 * Holds the TrainingPlan entries from the last initAlarms run for clearAlarms. It stays null
	 * until plans have been read.
	 */
	private List detailList;
	private PowerManager.WakeLock wakeLock;
	private KeyguardLock keyguardLock;
}
