/*
 * Draws a month grid of six weeks by seven days for a training plan and marks each day that has a
 * scheduled session by whether the logged progress met that day's goal. records holds the
 * scheduled SessionRecords and dayRecords the logged ProgressRecords. Both are scanned forward
 * while cells are built, so dates match correctly when each list is in date order. The first
 * onDraw builds 42 ChartEntry cells, keyed 0 to 41 row by row, pairs sessions with dates, and lets
 * fillCellInfo set each cell's completion value and label. Later draws reuse those cells, and
 * getCellAt maps a touch to a cell and moves the selection that onDraw outlines in red.
 */
package cn.com.callador.pocket_health.mobi.sports.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanHelper;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportsCalendar extends View {
	/**
	 * Zero-based like Calendar.MONTH, because onDraw passes it straight to cal.set.
	 */
	private int month;
	private int year;
	/**
	 * Height of one 16dp text line. The grid body starts 3.5 such lines down, and onDraw's
	 * stringHeight uses the same size, so both values agree.
	 */
	private float headerHeight;
	private TrainingPlan plan;
	private List records;
	private List dayRecords;
	/**
	 * Integer keys 0 to 41. onDraw fills the map only while it is empty; otherwise the cells from
	 * an earlier draw are reused unchanged.
	 */
	private Map cells;
	/**
	 * Stays -1 until a setter, getCellAt, or onDraw picking today's cell sets it.
	 */
	private int selectedCell;
	private SportsPlanHelper store;

	public SportsCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SportsCalendar(Context context) {
		super(context);
		initView();
	}

	/**
	 * Both fields are still zero when the constructors call this, so the view always starts on the
	 * current year and month.
	 */
	private void initView() {
		if (this.year == 0)
			this.year = Calendar.getInstance().get(Calendar.YEAR);
		if (this.month == 0)
			this.month = Calendar.getInstance().get(Calendar.MONTH);
		this.cells = new HashMap();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		this.headerHeight = (paint.getFontMetrics().bottom - paint
				.getFontMetrics().top);
		this.selectedCell = -1;
		this.store = new SportsPlanHelper(this.getContext());
	}

	public final int getSelectedCell() {
		return this.selectedCell;
	}

	/**
	 * Returns null for taps in the title or weekday rows. Otherwise it picks column and row, and
	 * moves the selection with a redraw only when the cell index changes.
	 */
	public final ChartEntry getCellAt(float x, float y) {
		ChartEntry cell = null;
		if (y <= this.headerHeight * 3.5f)
			return cell;
		// For example, with a 700px-wide view each column is 100px, so x = 250 gives column 2. The
		// row works the same way over six equal rows below the header.
		int col = (int) (x / (this.getWidth() / 7f));
		int row = (int) ((y - this.headerHeight * 3.5f) / ((this
				.getHeight() - this.headerHeight * 3.5f) / 6f));
		cell = (ChartEntry) this.cells.get(row * 7 + col);
		if (this.selectedCell != row * 7 + col) {
			this.selectedCell = col + row * 7;
			this.invalidate();
		}
		return cell;
	}

	public final void setYear(int year) {
		this.year = year;
	}

	public final void setPlan(TrainingPlan plan) {
		this.plan = plan;
	}

	public final void setRecords(List records) {
		this.records = records;
	}

	public final void setMonth(int month) {
		this.month = month;
	}

	public final void setDayRecords(List records) {
		this.dayRecords = records;
	}

	/**
	 * Does not invalidate, so the new selection shows on the next draw.
	 */
	public final void setSelectedCell(int selectedCell) {
		this.selectedCell = selectedCell;
	}

	public final ChartEntry getCell(int index) {
		return (ChartEntry) this.cells.get(index);
	}

	// Fills the cell's label and completion state from the progress records
	// of its day; returns the index to continue scanning the records from.
	private int fillCellInfo(ChartEntry cell, int start) {
		// Returning 0 for a missing cell or unknown sport makes the next cell rescan dayRecords
		// from the beginning.
		if (cell == null)
			return 0;
		SessionRecord record = cell.getRecord();
		String abbr;
		SportsSummary sports = store.findSportByCode(record
				.getSportsId());
		if (sports == null)
			return 0;
		int index = start;
		long actualSeconds = 0;
		float actualCalories = 0;
		float progress;
		// Plan types 1 and 3 measure time against the session minutes; every other type measures
		// calories against the plan's daily goal.
		if ((this.plan.getPlanType() == 1) || (this.plan.getPlanType() == 3)) {
			// compute the minutes
			abbr = getResources().getString(
					R.string.sports_cell_info_sports);
			// The second text part is appended only when diffDateKeys of now against the session
			// date is zero or more. onDraw uses the same test to choose the finished or unfinished
			// colour.
			if (DateTimeUtil.diffDateKeys(new Date(), record
					.getExecuteDate()) >= 0) {
				abbr += getResources().getString(
						R.string.sports_cell_info_sports2);
			}
			// Records whose comparison is zero add to the day. Negative ones are skipped, and the
			// first positive one stops the scan, so its index is returned for the next day.
			for (index = start; index < this.dayRecords.size(); 
				index++) {
				ProgressRecord p = (ProgressRecord) this.dayRecords
						.get(index);
				int comp = DateTimeUtil.diffDateKeys(p.getBeginTime(), record.getExecuteDate());
				if (comp == 0) {
					// Type 3 counts the wall time between begin and end in seconds; type 1 adds
					// the record's oxygen sports time.
					if (this.plan.getPlanType() == 3) {
						actualSeconds += (p.getEndTime().getTime() - p
								.getBeginTime().getTime()) / 1000;
					} else {
						actualSeconds += p.getOxygenSportsTime();
					}
					if (p.getHeartRate() > 0)
						p.getHeartRate();
					continue;
				} else if (comp > 0) {
					break;
				}
			}
			// When no later record was reached, the scan restarts at start for the next cell
			// instead of the list end.
			if (index >= this.dayRecords.size())
				index = start;
			// For example, a 30-minute goal with 1500 seconds logged gives 1500/1800 = 0.833. Zero
			// goal minutes gives a float division with no exception.
			progress = (float)actualSeconds / ((float)cell.getRecord().getMinutes() * 60f);
			// Value 1 means the goal was met and 2 means it was not; onDraw colours cells by this.
			if (actualSeconds >= cell.getRecord().getMinutes() * 60) {
				cell.setValue(1);
			} else {
				cell.setValue(2);
			}
		} else { //calories
			abbr = getResources().getString(
					R.string.sports_cell_info_weight);
			if (DateTimeUtil.diffDateKeys(new Date(), record
					.getExecuteDate()) >= 0) {
				abbr += getResources().getString(
						R.string.sports_cell_info_weight2);
			}
			for (index = start; index < this.dayRecords.size(); 
				index++) {
				ProgressRecord p = (ProgressRecord) this.dayRecords
						.get(index);
				int comp = DateTimeUtil.diffDateKeys(p.getBeginTime(), record.getExecuteDate());
				if (comp == 0) {
					actualCalories += p.getCalories();
					continue;
				} else if (comp > 0) {
					break;
				}
			}
			if (index >= this.dayRecords.size())
				index = start;
			progress = actualCalories / (float)this.plan.getDailySportsCalories();
			// Met only inside a window. For example, a 300-calorie goal counts 285 up to but not
			// including 360 as done, and anything outside that window as not done.
			if ((actualCalories >= this.plan.getDailySportsCalories() * 0.95f) 
					&& (actualCalories < this.plan.getDailySportsCalories() * 1.2f)) {
				cell.setValue(1);
			} else {
				cell.setValue(2);
			}
		}
		String content;
		String sportName = sports.getName();
		// Rest sports show only their name; other sports add the planned minutes.
		if ("rest".equals(sports.getNote())) {
			content = sportName;
		} else {
			content = sportName + " "
				+ record.getMinutes() + getResources().getString(
						R.string.lbl_minutes);
		}
		// For example, dayIndex 4 in a 28-session plan gives 5/28.
		abbr = abbr.replace("${DAY_INDEX}", ((record.getDayIndex() + 1)
				+ "/" + records.size()));
		abbr = abbr.replace("${SPORTS_GOAL}", content);
		// Goal and finished calories are rounded to two decimals before formatting.
		abbr = abbr.replace("${CALORIE_GOAL}", ChartUtils.floatToString(
				Math.round(100 * this.plan.getDailySportsCalories()) / 100f));
		abbr = abbr.replace("${MINUTES_FINISHED}", 
				DateTimeUtil.formatDuration(this.getContext(),
						actualSeconds, false, true));
		actualCalories = Math.round(actualCalories * 100) / 100f;
		content = ChartUtils.floatToString(actualCalories) + 
			this.getResources().getString(R.string.lbl_calories_unit);
		abbr = abbr.replace("${CALORIE_FINISHED}", content);
		//compute percent
		float percent = progress;
		// Progress is capped at 100% and kept to one decimal. For example, 0.8333 gives 83.3, and
		// 1.4 gives 100.
		if (percent > 1) {
			percent = 1f;
		}
		percent = Math.round(percent * 1000) / 10f;
		abbr = abbr.replace("${PERCENT}", ChartUtils.floatToString(percent));
		cell.setLabel(abbr);
		// The next cell's scan resumes here, at the first record past this day, or at start if
		// none was found.
		return index;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		float stringHeight = paint.getFontMetrics().bottom
				- paint.getFontMetrics().top;
		paint.setColor(this.getResources().getColor(R.color.calendar_line_color));
		paint.setStyle(Paint.Style.STROKE);
		// The title occupies the band above 1.8 lines and the weekday names the band down to 3.5
		// lines; the day grid starts below that.
		canvas.drawLine(0, stringHeight * 1.8f, this.getWidth(),
				stringHeight * 1.8f, paint);
		canvas.drawLine(0, stringHeight * 3.5f, this.getWidth(), 
				stringHeight * 3.5f, paint);

		String[] days = this.getResources().getStringArray(
				R.array.week_days);
		for (int i = 0; i < 7; i++) {
			// Column i shows entry (i+6)%7, so column 0 takes the last array entry and column 1
			// the first.
			String day = days[(i + 6) % 7];
			int color = Color.BLACK;
			if (i == 0)
				color = this.getResources().getColor(
						R.color.calendar_sunday_cell_color);
			else if (i == 6)
				color = this.getResources().getColor(
						R.color.calendar_saturday_cell_color);
			paint.setColor(color);
			paint.setTextAlign(Paint.Align.CENTER);
			ChartUtils.drawAlignedText(canvas, paint, day, 
					this.getWidth() * (0.5f + i) / 7f,  
					3.2f * stringHeight, 3);
			paint.setColor(this.getResources().getColor(R.color.calendar_line_color));
			paint.setStyle(Paint.Style.STROKE);
			// Column lines start below the title band, so the title spans the full width.
			canvas.drawLine(this.getWidth() * i / 7f, stringHeight * (1.8f), 
					this.getWidth() * i / 7f, this.getHeight(), 
					paint);
		}
		
		paint.setColor(this.getResources().getColor(R.color.calendar_line_color));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(this.getWidth(), stringHeight * (1.8f), 
				this.getWidth(), this.getHeight(), paint);

		// Five inner lines split the area below the header into six equal rows.
		for (int i = 1; i < 7; i++) {
			paint
					.setColor(this.getResources()
							.getColor(R.color.calendar_line_color));
			paint.setStyle(Paint.Style.STROKE);
			float y = 3.5f * stringHeight + (this.getHeight() - 3.5f * stringHeight)
					* i / 6f;
			canvas.drawLine(0, (float) y, this.getWidth(), 
					(float)y, paint);
		}

		// cal is midnight on the first day of the shown month and is the base for every cell date.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, this.year);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.MONTH, this.month);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		String title = (new SimpleDateFormat(this.getResources().getString(
				R.string.calendar_header_year_month))).format(cal.getTime());
		paint.setColor(Color.parseColor("#303030"));
		paint.setTextSize(20 * getResources().getDisplayMetrics().density);
		ChartUtils.drawAlignedText(canvas, paint, title, this.getWidth() / 2, 
				0.85f * stringHeight, 2);

		// Calendar numbers Sunday as 1. For example, a month starting on Wednesday gives 4, and
		// cell j then shows the date first + (j - 3) days.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int day = 0, recordDay = 0;
		// Cells are built and records matched only when the map is empty.
		boolean doCellScan = this.cells.size() == 0;
		SportsSummary rest = store.findSportByName("rest");
		for (int j = 0; j < 42; j++) {
			Calendar tmp = (Calendar) cal.clone();
			// Continuing the example, j = 3 is the 1st, and j = 0 falls three days into the
			// previous month.
			tmp.add(Calendar.DATE, j - dayOfWeek + 1);
			int i = j % 7;
			int k = (j - j % 7) / 7;
			Rect rect = new Rect();
			float x = getWidth() * i / 7f;
			float y = 3.5f * headerHeight + (this.getHeight() - 3.5f * headerHeight) 
				* k / 6f;
			rect.set((int) x + 2, (int) y + 2, (int) (x + this.getWidth() / 7f - 2), 
					(int) (y + (this.getHeight() - 3.5f * headerHeight) / 6 - 2));
			ChartEntry cell;
			if (doCellScan) {
				cell = new ChartEntry();
				cell.setDate(tmp.getTime());
				cell.setGroupIndex(k);
				cell.setSegment(i);
				// The scan starts after the last matched session. When a match is found, day moves
				// past it and recordDay carries the progress scan position into fillCellInfo.
				for (int l = day; l < this.records.size(); l++) {
					SessionRecord s = (SessionRecord) this.records.get(l);
					if (DateTimeUtil.diffDateKeys(s.getExecuteDate(), tmp.getTime()) == 0) {
						day = l + 1;
						cell.record = s;
						recordDay = fillCellInfo(cell, recordDay);
						break;
					}
				}
				this.cells.put(j, cell);
			} else
				cell = (ChartEntry) this.cells.get(j);
			if (cell.getRecord() != null) {
				// Fill the cell with background color depending on the status.
				if (tmp.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
					int color = this.getResources().getColor(
							R.color.calendar_cell_color);
					// Rest days take the rest colour regardless of progress; other sessions
					// passing the date test take the finished or unfinished colour by cell value.
					if (rest.getId() == cell.getRecord().getSportsId()) {
						// is a rest.
						color = this.getResources().getColor(
								R.color.calendar_rest_cell);
					} else if (DateTimeUtil.diffDateKeys(new Date(), 
							cell.getRecord().getExecuteDate()) >= 0) {
						if (cell.getValue() == 1) {
							color = this.getResources().getColor(
									R.color.calendar_finished_cell);
						} else {
							color = this.getResources().getColor(
									R.color.calendar_unfinished_cell);
						}
					}
					paint.setColor(color);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(rect, paint);
				}
			}
			int curDay = tmp.get(Calendar.DATE);
			int curColor = Color.parseColor("#303030");
			// Days from other months are drawn grey. Otherwise columns 0 and 6 take the Sunday and
			// Saturday colours.
			if (tmp.get(Calendar.MONTH) != cal.get(Calendar.MONTH)) {
				curColor = this.getResources()
						.getColor(R.color.calendar_gray_text);
			} else if (j % 7 == 0) {
				curColor = this.getResources().getColor(
						R.color.calendar_sunday_cell_color);
			} else if (j % 7 == 6) {
				curColor = this.getResources().getColor(
						R.color.calendar_saturday_cell_color);
			}
			float dayX = getWidth() * (0.5f + i) / 7f;
			// stringHeight equals headerHeight because both use 16dp text, so day numbers line up
			// with cell rectangles.
			float dayY = 3.5f * stringHeight + (this.getHeight() - 3.5f * stringHeight)
					* k / 6f;
			paint.setColor(curColor);
			paint.setTextSize(20 * getResources().getDisplayMetrics().density);
			ChartUtils.drawAlignedText(canvas, paint, curDay + "", 
					dayX,  
					dayY, 1);
			// Today's cell gets a blue outline and becomes the selection when none is set. Because
			// this happens during drawing, getSelectedCell reports -1 until the first draw.
			if (DateTimeUtil.diffDateKeys(tmp.getTime(), 
					new Date()) == 0) {
				paint.setStrokeWidth(1.5f);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.parseColor("#006090"));
				canvas.drawRect(rect, paint);
				if (this.selectedCell == -1)
					this.selectedCell = j; // select today by default
			}
			// The red border is drawn after today's outline, so it covers it when today is the
			// selected cell.
			if (this.selectedCell == j) {
				// Draw red border
				paint.setStrokeWidth(1.5f);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.RED);
				canvas.drawRect(rect, paint);
			}
		}
	}
}
