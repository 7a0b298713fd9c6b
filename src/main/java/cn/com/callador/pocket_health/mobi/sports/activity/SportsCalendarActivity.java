/*
 * Shows a training plan as swipeable month calendars and lets the user shift a planned day earlier
 * or later. setupViews queues a load task and checks the network, and the results come back
 * through handler messages. Message 3 builds one SportsCalendar page per month from the "details"
 * and "records" lists in dataMap. Tapping a calendar shows that day's info, the cell button fades
 * in a floating toolbar, and the move buttons open a dialog whose OK listener gets the allowed day
 * limit. calendars stays null until message 3 has run, so the code that indexes it depends on that
 * order.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.plan.FadeViewController;
import cn.com.callador.pocket_health.mobi.sports.widget.ChartEntry;
import cn.com.callador.pocket_health.mobi.sports.widget.SportsCalendar;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SportsCalendarActivity extends SportsGuideActivity implements
		View.OnTouchListener {

	/**
	 * Holds one page per month, and its current page index also indexes calendars.
	 */
	ScrollLayout scrollPages;
	ProgDottedBarView dottedBar;
	/**
	 * Built by message 3 in the same order as the pages of scrollPages, so
	 * calendars[scrollPages.getCurrentPage()] is the visible month; it is null before loading
	 * finishes.
	 */
	SportsCalendar[] calendars;

	/**
	 * Given handler when it is built; message 101 fades it out.
	 */
	private FadeViewController floatingToolbar;

	/**
	 * Starts a SaveRecordThread that shifts the visible page's selected record by alterDays of
	 * type alterType, after showing the loading view. It needs calendars built and a cell selected
	 * on the current page.
	 */
	static void alterDays(SportsCalendarActivity activity, int alterDays,
			int alterType) {
		SportsCalendar sportsCalendar = activity.calendars[activity.scrollPages
				.getCurrentPage()];
		SessionRecord record = sportsCalendar.getCell(
				sportsCalendar.getSelectedCell()).getRecord();
		activity.showLoading();
		new SaveRecordThread(activity, record, alterDays, alterType).start();
	}

	static void showMessageText(SportsCalendarActivity activity, String text) {
		ToastUtil.showToastText(activity, text, 1);
	}

	static void showAlterDaysRequired(SportsCalendarActivity activity) {
		ToastUtil.showToastRes(activity, R.string.pleast_input_alter_days);
	}

	/**
	 * Finishes with RESULT_OK (-1). plan_id is passed through from the launching intent (0 if
	 * absent). calendarIndex and cellIndex use the same keys handleMessage reads from the
	 * launching intent, so a caller that passes them back reopens on the same page and cell.
	 */
	static void returnSelectedCell(SportsCalendarActivity activity) {
		SportsCalendar sportsCalendar = activity.calendars[activity.scrollPages
				.getCurrentPage()];
		Intent intent = new Intent();
		intent.putExtra("plan_id",
				activity.getIntent().getLongExtra("plan_id", 0L));
		intent.putExtra("calendarIndex", activity.scrollPages.getCurrentPage());
		intent.putExtra("cellIndex", sportsCalendar.getSelectedCell());
		activity.setResult(-1, intent);
		activity.finish();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_calendar;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {

	}

	@Override
	protected final void setupViews() {

		// initHelpers must run first: it creates handler, which the FadeViewController receives,
		// and taskRunner, which is used just below.
		initHelpers();
		floatingToolbar = new FadeViewController(this,
				findViewById(R.id.vw_floating_toolbar),
				handler);
		// The load task must be queued before checkNetwork, because onResult takes it from
		// the queue once the network is confirmed.
		taskRunner.addPendingTask(new LoadDetailsTask(this));
		taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	/**
	 * Does nothing until calendars exist. With no selected cell (-1), or a day that has no record,
	 * it explains why in a toast; otherwise it fades in the toolbar for the move actions.
	 */
	public void btnCell_onClick(View button) {
		if (calendars != null) {
			SportsCalendar sportsCalendar = calendars[scrollPages.getCurrentPage()];

			if (sportsCalendar.getSelectedCell() == -1) {
				ToastUtil.showToastRes(this,
						R.string.msg_please_select_calendar_cell);
			} else {
				ChartEntry cellData = sportsCalendar.getCell(sportsCalendar
						.getSelectedCell());
				if (cellData.getRecord() == null) {
					ToastUtil
							.showToastRes(this, R.string.msg_calendar_cell_no_plan);
				} else {
					floatingToolbar.fadeIn();
				}
			}
		}
	}

	public void btnMoveLeft_onClick(View button) {
		// Direction -1 moves the selected day earlier and 1 moves it later.
		showAlterDialog(-1);
	}

	public void btnMoveRight_onClick(View button) {
		showAlterDialog(1);
	}

	@Override
	protected final void prepareExit() {
		super.prepareExit();

	}

	@Override
	public boolean handleMessage(Message msg) {
		// 101 hides the toolbar, 1 restores the selection, 2 reports a finished move, 3 builds the
		// calendars and 4 reports a network error. Returning false lets the Handler's own
		// handleMessage run as well.
		if (msg.what == 101) {
			floatingToolbar.fadeOut();
		} else if (msg.what == 1) {
			// Applies cellIndex from the launching intent if there is one, then shows the selected
			// day's details.
			SportsCalendar sportsCalendar = calendars[scrollPages.getCurrentPage()];

			Intent intent = getIntent();
			int cellIndex = intent.getIntExtra("cellIndex", -1);
			if (cellIndex != -1) {
				sportsCalendar.setSelectedCell(cellIndex);
				sportsCalendar.postInvalidate();
			}

			if (sportsCalendar.getSelectedCell() != -1) {
				ChartEntry cellData = sportsCalendar.getCell(sportsCalendar
						.getSelectedCell());
				showDayInfo(cellData);
			}
		} else if (msg.what == 2) {
			showContent();
			// The sign of days picks the toast: a positive value means the day moved right, zero
			// or negative means it moved left. RefreshCallback is passed along with the message.
			int days = msg.getData().getInt("days");
			showMessageRes(days > 0 ? R.string.sports_cell_right_success
					: R.string.sports_cell_left_success, 1,
					new RefreshCallback(this));
		} else if (msg.what == 3) {
			showContent();

			// Details decide the pages, and every calendar gets both full lists plus plan.
			List sportsDetails = (List) dataMap.get("details");
			List dayDetails = (List) dataMap.get("records");

			int currentMonth = -1;
			List sportsCalendarList = new ArrayList();
			Intent intent = getIntent();
			// calendarIndex from the launching intent, when present, overrides the page chosen for
			// the current month.
			int selIndex = intent.getIntExtra("calendarIndex", -1);

			scrollPages = (ScrollLayout) findViewById(R.id.vw_scroll_pages);

			int currentCalendar = -1;
			// one calendar page per month of the plan
			for (int i = 0; i < sportsDetails.size(); i++) {
				SessionRecord sportsDetail = (SessionRecord) sportsDetails
						.get(i);
				// A new page starts whenever the month differs from the previous detail's month,
				// so details are expected in date order. getMonth is 0-based and only the month is
				// compared: months 2,2,3 give two pages, while 2,3,2 give three.
				int thisMonth = sportsDetail.getExecuteDate().getMonth();
				if (currentMonth != thisMonth) {
					LinearLayout vwPage = new LinearLayout(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					vwPage
							.setBackgroundResource(R.drawable.dialog_content_bg);
					// 10 dp in pixels, for example 20 px at density 2.0.
					int padding = (int) (getResources().getDisplayMetrics().density * 10);
					vwPage.setPadding(padding, padding, padding, padding);
					vwPage.setLayoutParams(params);

					SportsCalendar sportsCalender = new SportsCalendar(
							SportsCalendarActivity.this);
					sportsCalender.setRecords(sportsDetails);
					sportsCalender.setDayRecords(dayDetails);
					sportsCalender.setPlan(plan);
					// Date.getYear counts from 1900, so adding 1900 gives the full year.
					sportsCalender.setYear(sportsDetail.getExecuteDate().getYear()
							+ 1900);
					sportsCalender.setMonth(sportsDetail.getExecuteDate().getMonth());
					sportsCalender.setOnTouchListener(this);

					vwPage.addView(sportsCalender);
					currentMonth = thisMonth;

					sportsCalendarList.add(sportsCalender);
					scrollPages.addView(vwPage);

					// Picks the first page whose month equals today's month, ignoring the year,
					// and only when no calendarIndex was passed. For example, pages for months
					// 2,3,4 with today in month 3 give index 1.
					if (selIndex == -1 && currentCalendar == -1
							&& currentMonth == new Date().getMonth()) {
						currentCalendar = sportsCalendarList.size() - 1;
					}
				}
			}

			// Falls back to the first page when no page matches today's month.
			int defaultIndex = currentCalendar == -1 ? 0 : currentCalendar;
			calendars = (SportsCalendar[]) sportsCalendarList
					.toArray(new SportsCalendar[] {});
			// The scroll happens before the page listener is set below, so the dotted bar is
			// synced to the resulting page by hand.
			scrollPages.scrollToPage(selIndex == -1 ? defaultIndex
					: selIndex);

			dottedBar = (ProgDottedBarView) findViewById(R.id.vwDottedBar);
			scrollPages.setPageListener(new ProgressListener(this));
			dottedBar.setCount(sportsCalendarList.size());
			dottedBar.setSelectedIndex(scrollPages.getCurrentPage());

			SplashDelayThread delay = new SplashDelayThread(this);
			delay.start();
		} else if (msg.what == 4) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}
		return false;
	}

	/**
	 * Puts a two-digit year in front of the date pattern from resources.
	 */
	private String getDate(ChartEntry calendarEntry) {
		SimpleDateFormat df = new SimpleDateFormat("yy"
				+ getResources().getString(R.string.report_list_date_short_format2));
		return df.format(calendarEntry.getDate());
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// In the shown code this listener is only set on SportsCalendar views, so the cast holds.
		SportsCalendar calendar = (SportsCalendar) view;
		// The down point is stored in the view's tag so the up event can measure how far the
		// finger moved.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			view.setTag(new float[] { motionEvent.getX(),
					motionEvent.getY() });
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			float[] point = (float[]) view.getTag();
			// a small movement between down and up counts as a tap on a cell
			boolean clickCell = Math.abs(motionEvent.getX() - point[0]) < 10
					&& Math.abs(motionEvent.getY() - point[1]) < 10;
			// For example, down at (100,50) and up at (105,58) moves under 10 px on both axes and
			// counts as a tap, while a page swipe does not.
			if (clickCell) {
				// getCellAt returning null, for a point outside any cell, is ignored.
				ChartEntry cellData = calendar.getCellAt(motionEvent.getX(),
						motionEvent.getY());
				if (cellData != null) {
					showDayInfo(cellData);
				}
			}
		}
		// Consuming every event, including ACTION_DOWN, is what lets this view receive the later
		// ACTION_UP.
		return true;
	}

	/**
	 * A day without a record shows a fixed no-plan text. Otherwise its label is rendered as HTML,
	 * and a null label shows as empty.
	 */
	private void showDayInfo(ChartEntry cellData) {
		TextView txtDate = (TextView) findViewById(R.id.txtSelectedDate);
		TextView txtDetail = (TextView) findViewById(R.id.txtDayInfo);
		txtDate.setText(getDate(cellData));
		if (cellData.getRecord() == null) {
			txtDetail.setText(R.string.calendar_day_no_sports_plan);
		} else {
			txtDetail.setText(Html.fromHtml(cellData.getLabel() == null ? ""
					: cellData.getLabel()));
		}
	}

	/**
	 * Works out the largest allowed shift, then builds the dialog; the OK listener receives
	 * maxDays and direction.
	 */
	private void showAlterDialog(final int direction) {
		floatingToolbar.resetTimer();
		int maxDays = 0;

		SportsCalendar sportsCalendar = calendars[scrollPages.getCurrentPage()];
		if (direction == -1) {
			// count the free days before the selected cell
			for (int i = 1; i < plan.getDays(); i++) {
				ChartEntry alterToCell = sportsCalendar.getCell(sportsCalendar
						.getSelectedCell()
						+ i * direction);
				if (alterToCell != null && alterToCell.getRecord() == null) {
					maxDays = i;
				} else {
					break;
				}
			}
			// No free day before the selected one means no earlier move is possible.
			if (maxDays == 0) {
				ToastUtil.showToastRes(
						this,
						R.string.msg_sports_task_cant_move_left);
				return;
			}
		} else {
			// Later moves are capped at a fixed 60 days, with no scan.
			maxDays = 60;
		}
		
		LinearLayout vwCalendarCell = (LinearLayout) (getLayoutInflater().inflate(
				R.layout.sports_guide_calendar_cell_dialog, null));
		TextView txtCell = (TextView) vwCalendarCell.findViewById(R.id.txtSelectedCell);
		ChartEntry selectedEntry = sportsCalendar.getCell(sportsCalendar.getSelectedCell());
		// Uses the same pattern as getDate, but without the year prefix.
		txtCell.setText(new SimpleDateFormat(getString(R.string.report_list_date_short_format2)).format(selectedEntry.getDate()));
		
		TextView txtDays = (TextView) vwCalendarCell.findViewById(R.id.txtAlterDaysLabel);
		if (direction == -1) {
			txtDays.setText(R.string.lbl_cell_move_left_days);
		} else {
			txtDays.setText(R.string.lbl_cell_move_right_days);
		}
		
		ExtSpinner selAlterType = (ExtSpinner) vwCalendarCell.findViewById(R.id.selAlterType);
		selAlterType.setEntriesFromResource(R.array.sports_daily_alter_type);
		
		vwCalendarCell.findViewById(R.id.btnOK).setOnClickListener(
				new AlterDaysClickListener(this, vwCalendarCell, maxDays, direction));
		vwCalendarCell.findViewById(R.id.btnCancel).setOnClickListener(
				new DismissClickListener(this));
		createDialogFromRes(R.string.title_alter_candler_cell_days,
				vwCalendarCell);
	}

}
