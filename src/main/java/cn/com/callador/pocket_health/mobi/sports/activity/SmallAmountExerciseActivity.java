/*
 * Runs a short exercise test that compares heart rate at rest with heart rate after exercise and a
 * rest period. The int testStep holds the phase: btnBeginTest_onClick sets it to 1,
 * onActivityResult reads heart rates at steps 1 and 4, and handleMessage reads countdown ticks at
 * steps 2 and 3. Heart rates come back from SportsHeartRateCheckActivity under request code 1.
 * Countdown ticks arrive as messages with what 1 and a "time" value through the handler built in
 * setupViews. The rise between the two readings picks the result shown on the bar, and the timer
 * field is stopped on retest and in onDestroy.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.AudioActivity;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonBarView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Calendar;

public class SmallAmountExerciseActivity extends AudioActivity implements Handler.Callback {

	/**
	 * Test phase: 0 on retest, 1 after the test starts, 2 and 3 select the exercise and rest
	 * branches of handleMessage, and 4 selects the recovery branch of onActivityResult.
	 */
	int testStep;
	/**
	 * Created in setupViews with this activity as callback, so messages sent to it run
	 * handleMessage.
	 */
	Handler handler;
	/**
	 * Countdown worker; this class only stops it, through setRunning(false), on retest and in
	 * onDestroy.
	 */
	CountdownThread timer;

	@Override
	protected final void onAudioStart(String newTitle) {
	}

	@Override
	protected final void onAudioEnd(String newSubTitle) {
	}

	@Override
	protected final void fillReturnBundle(Bundle extras) {
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_small_test;
	}

	@Override
	protected final void setupViews() {

		handler = new Handler(this);

		CommonBarView barSmallTest = (CommonBarView) findViewById(R.id.barSmallTest);
		barSmallTest.loadMarkers();

		// Same view as barSmallTest above, fetched again; setShowValue(false) hides its numeric
		// value.
		CommonBarView mBarView = (CommonBarView) this
				.findViewById(R.id.barSmallTest);
		mBarView.setShowValue(false);

		String[] valueText = getResources()
				.getStringArray(R.array.small_test_result);

		// Three boundaries 0, 5 and 100 with two colours; onActivityResult later sets 3, inside
		// the first range, or 8, inside the second.
		mBarView.setData(valueText, new float[] { 0, 5, 100 }, new float[] {
				0.45f, 0.45f }, new int[] {
				getResources().getColor(R.color.good_color),
				getResources().getColor(R.color.level_1_color) });

		// Keeps the display awake through the timed phases of the test.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	public void btnBeginTest_onClick(View v) {
		// Phase 1 makes onActivityResult treat the next heart rate reading as the resting one.
		testStep = 1;
		showMessageRes(R.string.small_sports_test_step1, 1,
				new ExerciseStartListener(this));

		((View) v.getParent()).setVisibility(View.GONE);
		((LinearLayout) (findViewById(R.id.btnNewSportsPlan)).getParent())
				.getChildAt(1).setVisibility(View.VISIBLE);
	}

	public void btnPlan_onClick(View v) {
		// Result code 1 with an empty intent, then closes; the caller decides what follows.
		setResult(1, new Intent());
		finish();
	}

	public void btnRetest_onClick(View v) {

		// Reset to 0 first; btnBeginTest_onClick below moves the test back to phase 1.
		testStep = 0;

		findViewById(R.id.vw_small_test_help).setVisibility(View.VISIBLE);
		findViewById(R.id.vw_small_test_result).setVisibility(View.GONE);
		findViewById(R.id.vw_begin_test).setVisibility(View.VISIBLE);
		((LinearLayout) (findViewById(R.id.vw_begin_test))).getChildAt(0)
				.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.txtOriHeartRate)).setText("");
		((TextView) findViewById(R.id.txtRestoreHeartRate)).setText("");

		// Reuses the begin handler with the first child of vw_begin_test as the clicked view, so
		// the parent it hides is vw_begin_test itself, which was made visible just above.
		btnBeginTest_onClick(((LinearLayout) (findViewById(R.id.vw_begin_test)))
				.getChildAt(0));

		// Null-checked because the field may never have been assigned.
		if(timer!=null){
			timer.setRunning(false);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			// Seconds left on the countdown, split into zero-padded minutes and seconds, e.g. 125
			// becomes 02:05.
			int timeUsed = msg.getData().getInt("time");
			TextView txtTimer = (TextView) this.findViewById(R.id.txtTimmer);
			int timemin = timeUsed / 60;
			int timesec = timeUsed % 60;
			txtTimer.setText(new StringBuilder(timemin < 10 ? "0" : "")
					.append(timemin).append(":").append(timesec < 10 ? "0" : "")
					.append(timesec).toString());

			TextView txtTimerRemark = (TextView) this
					.findViewById(R.id.txtTimmerRemark);

			if (testStep == 2) {
				// At zero the exercise phase ends: a done sound is queued and the rest message
				// shows getAgeLevel() minutes in enlarged text.
				if (timeUsed == 0) {
					enqueueAudio("audios/sports_audio_done", 0);
					showMessage(
							getResources()
									.getString(R.string.small_test_rest_5)
									.replace("${MINUTES}",
											"<big>" + getAgeLevel() + "</big>"),
							1, new ExerciseRestPhaseListener(this));
				} else {
					// Otherwise the remark shows the remaining time as a formatted duration.
					txtTimerRemark
							.setText(getResources()
									.getString(
											R.string.small_test_sports_time_remark)
									.replace(
											"${TIME_REMARK}",
											DateTimeUtil.formatDuration(this,
													timeUsed, false, false)));
				}
			} else if (testStep == 3) {

				if (timeUsed == 0) {
					// At zero the rest ends: a click sound is requested by broadcast and the user
					// is asked to measure the recovered heart rate.
					Intent intent = new Intent(getPackageName()
							+ ".AddMusicQueue");
					intent.putExtra("resId", R.raw.click_01);
					sendBroadcast(intent);
					showMessageRes(R.string.small_test_restore_heart_rate, 1,
							new ExerciseFinishListener(this));
				} else {
					txtTimerRemark
							.setText(getResources()
									.getString(
											R.string.small_test_rest_time_remark)
									.replace(
											"${TIME_REMARK}",
											DateTimeUtil.formatDuration(this,
													timeUsed, false, false)));
				}
			}

		}

		// Returning false lets the Handler's own handleMessage run too, which does nothing for a
		// plain Handler.
		return false;
	}

	// Opens the heart rate check screen; its result arrives in onActivityResult with request code 1
	static void startHeartRateCheck(SmallAmountExerciseActivity activity) {
		Intent intent = new Intent(activity, SportsHeartRateCheckActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isForResult", true);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 1);
	}

	// Rest minutes by the user's age group
	static int getAgeLevel() {
		// Age is the difference of calendar years plus one; up to 40 gives 3, up to 50 gives 4,
		// above 50 gives 5, e.g. a difference of 40 gives 41 and so 4.
		int age = Calendar.getInstance().get(Calendar.YEAR)
				- CheckDataHolder.getInstance().getReport().getUser()
						.getYearOfBirth();
		age = age + 1;
		if (age <= 40) {
			return 3;
		} else if (age <= 50) {
			return 4;
		}
		return 5;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the heart rate check with result code 1 are handled; all others are
		// ignored.
		if (requestCode == 1 && resultCode == 1) {
			// First reading is shown in txtOriHeartRate and repeated in the message that leads to
			// the work phase; a missing extra shows 0.
			if (testStep == 1) {
				((TextView) this.findViewById(R.id.txtOriHeartRate))
						.setText(data.getIntExtra("heartRate", 0) + "");
				TextView txtHeartRate = (TextView) this
						.findViewById(R.id.txtOriHeartRate);
				showMessage(
						getResources()
								.getString(
										R.string.small_test_after_test_ori_heart_rate)
								.replace("${HEART_RATE}",
										"<big>" + txtHeartRate.getText()
												+ "</big>"), 1,
						new ExerciseWorkPhaseListener(this));
			} else if (testStep == 4) {
				// Second reading after the rest: it is stored, the timer and help views are
				// hidden, and the result panel is shown.
				TextView txtHeartRate0 = (TextView) this
						.findViewById(R.id.txtOriHeartRate);
				TextView txtHeartRate = (TextView) this
						.findViewById(R.id.txtRestoreHeartRate);
				txtHeartRate.setText(data.getIntExtra("heartRate", 0) + "");

				this.findViewById(R.id.txtTimmer).setVisibility(View.GONE);

				this.findViewById(R.id.vw_rest_time_title).setVisibility(
						View.GONE);
				this.findViewById(R.id.vw_small_test_result).setVisibility(
						View.VISIBLE);
				this.findViewById(R.id.txtTimmerRemark).setVisibility(View.GONE);
				this.findViewById(R.id.vw_small_test_help).setVisibility(
						View.GONE);

				// Both readings are parsed back from the text views, where they were written as
				// plain ints.
				int heartRate1 = Integer.parseInt(txtHeartRate0.getText()
						.toString());

				int heartRate2 = Integer.parseInt(txtHeartRate.getText()
						.toString());

				// Rise from the resting rate to the recovered rate, e.g. 72 then 74 gives 2.
				int diffRate = heartRate2 - heartRate1;

				CommonBarView mBarView = (CommonBarView) this
						.findViewById(R.id.barSmallTest);
				TextView txtRemark = (TextView) this
						.findViewById(R.id.txtRemark);
				// A rise of 3 or less sets bar value 3 and the first remark; a larger rise, e.g.
				// 72 then 78 giving 6, sets value 8, the second remark and a tip suggesting a
				// plan.
				if (diffRate <= 3) {
					mBarView.setValue(3);

					String[] remarkTexts = getResources().getStringArray(
							R.array.small_test_result_remark);

					txtRemark.setText(remarkTexts[0]);
				} else {
					mBarView.setValue(8);

					String[] remarkTexts = getResources().getStringArray(
							R.array.small_test_result_remark);

					txtRemark.setText(remarkTexts[1]);

					showTipRes(R.string.small_test_suggest_create_plan);
				}

				// Requests a redraw so the bar shows the new value.
				mBarView.postInvalidate();

			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown, if one was assigned, before the base class tears the activity down.
		if(timer!=null){
			timer.setRunning(false);
		}
		super.onDestroy();
	}

}
