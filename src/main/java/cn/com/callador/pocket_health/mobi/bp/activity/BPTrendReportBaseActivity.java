/*
 * Base screen for blood-pressure trend charts that keeps the chart settings (chart type, period,
 * day count, date range) in shared fields and turns them into chart queries. setupViews creates
 * the data map, task queue, handler and range config, and only when the session holds a report
 * does it start with chart type 1, period 6 and call reloadData. The custom-chart dialog writes
 * days or dates into these fields and into the chart view, sets chart type 8 and calls
 * refreshChartTypes to refill the chart-type spinner. Choosing an entry there goes through
 * ChartTypeSelectedListener, which sets chartType and period and calls queryChartData. dataMap
 * holds the merged record list under "merged" and each record's detail list under "details_" plus
 * its id.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.widget.BpTrendChartView;
import cn.com.callador.pocket_health.mobi.bp.widget.ChartPoint;
import cn.com.callador.pocket_health.mobi.bp.widget.SimpleLineTabView;
import cn.com.callador.pocket_health.mobi.bp.widget.TrendFrameView;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.report.activity.BPReportPTTChartActivity;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BPTrendReportBaseActivity extends BaseBPReportActivity implements View.OnTouchListener {
	/**
	 * Passed to ChartQueryTask; set to 6 at setup, from the dialog's period spinner on OK, and
	 * from the chosen chart-type entry's extra.
	 */
	public int period;
	/**
	 * 1 shows one record per point (date title, deletion allowed); OK in the custom dialog sets 8;
	 * otherwise it is the code of the chosen chart-type entry.
	 */
	public int chartType;
	/**
	 * Range length in days from the dialog, or -1 when a single day or a date range is used
	 * instead.
	 */
	protected int days;
	protected ViewGroup dialogView;
	public java.util.Date beginDate;
	public java.util.Date endDate;
	protected Map dataMap;
	/**
	 * Last confirmed days-type position: 0 is a day count, 1 a single day, any other a begin/end
	 * range; it is restored when the dialog reopens.
	 */
	private int dayTypeIndex;
	protected BpTrendChartView dataSet;
	public TrendFrameView chartView;
	protected BpRangeConfig reportHelper;
	protected Map extras = null;

	/**
	 * Clears the layout and adds one white 17sp TextView per non-empty section of the HTML, split
	 * on "--------". A divider goes in only once the layout already has a child, so skipped empty
	 * parts add none: "--------A--------B" gives A, a divider, then B.
	 */
	@SuppressWarnings("unchecked")
	protected static void appendHtmlSections(final LinearLayout vw, final String html) {
		vw.removeAllViews();
		final String[] sects = html.split("--------");
		for (int i = 0; i < sects.length; i++) {
			if (sects[i].length() == 0) {
				continue;
			}
			// thin divider line between two sections
			if (vw.getChildCount() > 0) {
				final LinearLayout line = new LinearLayout(vw.getContext());
				line.setBackgroundColor(vw.getContext().getResources().getColor(R.color.disease_list_item_divider));
				final LinearLayout.LayoutParams linep =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (1 *
						vw.getContext().getResources().getDisplayMetrics().density));
				// Converts 5dp to pixels, e.g. density 2 gives 10px margins around the 1dp line.
				int px = (int) (5 * vw.getContext().getResources().getDisplayMetrics().density);
				linep.setMargins(px, px, px, px);
				line.setLayoutParams(linep);
				vw.addView(line);
			}
			// Drops one trailing line break (4 characters) so a section does not end with an empty
			// line.
			if (sects[i].endsWith("<br>") || sects[i].endsWith("<BR>")) {
				sects[i] = sects[i].substring(0, sects[i].length() - 4);
			}
			final TextView child = new TextView(vw.getContext());
			child.setTextColor(0xffffffff);
			child.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			child.setText(Html.fromHtml(sects[i], ChartUtils.createHtmlImageGetter(vw.getContext()), null));
			vw.addView(child);
		}
	}

	/**
	 * Expects a list under "merged"; removes the record from it and drops that record's cached
	 * details.
	 */
	@Override
	protected final void removeRecord(final Record rec) {
		((List) dataMap.get("merged")).remove(rec);
		dataMap.remove("details_" + rec.getId());
	}

	/**
	 * With chart type 1 the title is the record's check date in the report-list format; otherwise
	 * it is the chart's label for the point index. The detail count is added only for the second
	 * case, e.g. label "X" with 3 details gives "X(3" + unit + ")".
	 */
	protected final void setItemTitle(final ChartPoint pt) {
		final StringBuffer buf = new StringBuffer();
		if (chartType == 1) {
			buf.append(new java.text.SimpleDateFormat(getResources().getString(R.string.report_list_date_format))
				.format(pt.getRecord().getCheckDate()));
			// The exact class name is compared, so only the PTT chart screen itself, not a
			// subclass of it, shows the delete button.
			if (getClass().getName().equals(BPReportPTTChartActivity.class.getName())) {
				final Button delBtn = (Button) findViewById(R.id.btnDeleteBP);
				delBtn.setVisibility(View.VISIBLE);
			}
		} else {
			buf.append(dataSet.labelFor(pt.getIndex()));
		}
		final List details = (List) dataMap.get("details_" + pt.getRecord().getId());
		final int count = details != null ? details.size() : 0;
		if (count > 0 && chartType != 1) {
			buf.append("(" + count + getResources().getString(R.string.lbl_ecg_unit) + ")");
		}
		setTitle(buf.toString());
	}

	/**
	 * Retitles from the first chart point whose record id matches; with no match the title stays
	 * as it was.
	 */
	protected final void refreshItemTitle(final Record rec) {
		for (ChartPoint pt : (List<ChartPoint>) dataSet.getPoints()) {
			if (pt.getRecord().getId() == rec.getId()) {
				setItemTitle(pt);
				break;
			}
		}
	}

	@Override
	protected final void setupViews() {
		dataMap = new HashMap();
		taskManager = new NetworkPrompt();
		uiHandler = new Handler(this);
		reportHelper = new BpRangeConfig(this);
		if (CheckDataHolder.getInstance().getReport() != null) {
			chartType = 1;
			period = 6;
			reloadData();
		}
	}

	/**
	 * Builds the custom-chart dialog. The day spinner's values are "7" to "60", and each label is
	 * the template with ${DAY} replaced by the value. The spinners come before the date pickers so
	 * that the days-type listener can show the right section.
	 */
	public void btnCustomChart_onClick(final View vw) {
		dialogView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.bp_trend_report_custom_chart_dlg, null);
		createDialogFromRes(R.string.btn_bp_chart_type, dialogView);
		final ExtSpinner daysBox = (ExtSpinner) dialogView.findViewById(R.id.selDays);
		final String[] optionDays = "7,10,15,20,25,30,40,50,60".split(",");
		final String[] optionDesc = new String[optionDays.length];
		for (int i = 0; i < optionDesc.length; i++) {
			optionDesc[i] =
				getResources().getString(R.string.bp_trend_chart_days_option).replace("${DAY}", optionDays[i]);
		}
		daysBox.setEntries(optionDays, optionDesc);
		final ExtSpinner periodBox = (ExtSpinner) dialogView.findViewById(R.id.selPeriod);
		periodBox.setEntriesFromResource(R.array.bp_trend_period_items);
		final ExtSpinner daysTypeBox = (ExtSpinner) dialogView.findViewById(R.id.selDaysType);
		daysTypeBox.setEntriesFromResource(R.array.bp_trend_days_type);
		daysTypeBox.setOnItemSelectedListener(new DaysTypeSelectedListener(this));
		daysTypeBox.setSelection(dayTypeIndex);
		// Calls the listener directly so the visible sections match the restored selection before
		// the user touches it; the listener only uses the index, so null views are fine.
		daysTypeBox.getOnItemSelectedListener().onItemSelected(null, null, dayTypeIndex, -1l);
		final DatePicker currPicker = (DatePicker) dialogView.findViewById(R.id.txtDate);
		final DatePicker startPicker = (DatePicker) dialogView.findViewById(R.id.txtBeginDate);
		final DatePicker endPicker = (DatePicker) dialogView.findViewById(R.id.txtEndDate);
		final DateChangeListener listener = new DateChangeListener(this);
		final SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
		final Date ecd = endDate == null ? new Date() : endDate;
		// Date.getYear counts from 1900 and getMonth from 0, which matches DatePicker.init's
		// 0-based month.
		endPicker.init(ecd.getYear() + 1900, ecd.getMonth(), ecd.getDate(), listener);
		// The tag holds year-month-day with a 1-based month and no zero padding;
		// btnDlgSettingOK_onClick appends a time to it and parses it.
		endPicker.setTag(ecd.getYear() + 1900 + "-" + (ecd.getMonth() + 1) + "-" + ecd.getDate());
		// default range start is six days before the end date
		final Date scd = beginDate == null ? new Date(ecd.getTime() - 6 * 24 * 60 * 60 * 1000l) : beginDate;
		startPicker.init(scd.getYear() + 1900, scd.getMonth(), scd.getDate(), listener);
		startPicker.setTag(scd.getYear() + 1900 + "-" + (scd.getMonth() + 1) + "-" + scd.getDate());
		// The single-day picker shows the current range's begin date, or today when none is set.
		final Date cd = beginDate == null ? new Date() : beginDate;
		currPicker.init(cd.getYear() + 1900, cd.getMonth(), cd.getDate(), listener);
		currPicker.setTag(cd.getYear() + 1900 + "-" + (cd.getMonth() + 1) + "-" + cd.getDate());
	}

	/**
	 * Only chart type 1 shows individual records, so merged points cannot be deleted, and a point
	 * must be selected before the confirmation dialog opens.
	 */
	public void btnDelete_onClick(final View vw) {
		if (chartType != 1) {
			showTipRes(R.string.ptt_pointed_merged_cant_delete);
		} else if (dataSet.getSelected() == null) {
			showTipRes(R.string.msg_bp_trend_no_selection);
		} else {
			showMessageRes(R.string.msg_delete_bp_confirm, 3, new BPTrendReportDeleteListener(this));
		}
	}

	public void btnDlgSettingCancel_onClick(final View vw) {
		currentDialog.dismiss();
	}

	/**
	 * Applies the dialog. Position 0 keeps a day count and clears the dates. Position 1 spans the
	 * single picked day from 00:00:00 to 23:59:59. Any other position uses the begin and end
	 * pickers. A validation or parse failure shows a toast and returns with the fields unchanged
	 * and the dialog still open.
	 */
	public void btnDlgSettingOK_onClick(final View vw) {
		final ExtSpinner daysTypeBox = (ExtSpinner) dialogView.findViewById(R.id.selDaysType);
		if (daysTypeBox.getSelectedItemPosition() == 0) {
			final ExtSpinner daysBox = (ExtSpinner) dialogView.findViewById(R.id.selDays);
			days = Integer.parseInt(daysBox.getSelectedValue());
			beginDate = null;
			endDate = null;
			dataSet.setRangeLength(days);
			dataSet.setStartDate((Date) null);
			dataSet.setEndDate((Date) null);
		} else {
			final SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final DatePicker currPicker = (DatePicker) dialogView.findViewById(R.id.txtDate);
			final DatePicker startPicker = (DatePicker) dialogView.findViewById(R.id.txtBeginDate);
			final DatePicker endPicker = (DatePicker) dialogView.findViewById(R.id.txtEndDate);
			try {
				if (daysTypeBox.getSelectedItemPosition() == 1) {
					beginDate = spf.parse(currPicker.getTag() + " 00:00:00");
					endDate = spf.parse(currPicker.getTag() + " 23:59:59");
				} else {
					final Date start = spf.parse(startPicker.getTag() + " 00:00:00");
					final Date end = spf.parse(endPicker.getTag() + " 23:59:59");
					// custom ranges are limited to 93 days
					if (end.getTime() - start.getTime() > 93 * 24 * 60 * 60 * 1000l) {
						ToastUtil.showToastRes(this, R.string.bp_trent_chart_too_long_period);
						return;
					}
					// A reversed range has a negative difference, so it passes the length check
					// and is caught here.
					if (start.getTime() > end.getTime()) {
						ToastUtil.showToastRes(this, R.string.lbl_report_select_date_error);
						return;
					}
					beginDate = start;
					endDate = end;
				}
				days = -1;
				dataSet.setRangeLength(days);
				dataSet.setStartDate(beginDate);
				dataSet.setEndDate(endDate);
			} catch (Exception ex) {
				ex.printStackTrace();
				ToastUtil.showToastRes(this, R.string.bp_trend_date_input_error);
				return;
			}
		}
		// Chart type 8 marks a custom chart; refreshChartTypes filters the spinner entries by it.
		chartType = 8;
		dayTypeIndex = daysTypeBox.getSelectedItemPosition();
		final ExtSpinner periodBox = (ExtSpinner) dialogView.findViewById(R.id.selPeriod);
		period = Integer.parseInt(periodBox.getSelectedValue());
		currentDialog.dismiss();
		final SimpleLineTabView tabBar = (SimpleLineTabView) findViewById(R.id.vw_simple_line_tab);
		// Selects the last tab, or the second-to-last one on the PTT chart screen.
		tabBar.setSelectedIndex(tabBar.getTabTitles().length
			- (getClass().equals(BPReportPTTChartActivity.class) ? 2 : 1));
		refreshChartTypes();
	}

	protected abstract void reloadData();

	protected abstract void setTitle(String s);

	protected abstract boolean hasValidData();

	/**
	 * Each array entry is split as type, code, label and extra. Entries whose type equals
	 * chartType are kept, except that a custom single-day chart (8 with days type 1) uses the
	 * type-1 entries. The code becomes the spinner value and the extra its period, e.g. "8,12,L,2"
	 * kept under chartType 8 yields value "12", label "L", extra "2".
	 */
	public final void refreshChartTypes() {
		final String[] typeList = getResources().getStringArray(R.array.bp_trent_chart_sub_type);
		List<String> fullList = new java.util.ArrayList<String>();
		List<String> fullCode = new java.util.ArrayList<String>();
		List<String> fullData = new java.util.ArrayList<String>();
		for (int i = 0; i < typeList.length; i++) {
			// each entry: type,code,label,extra
			final String[] items = typeList[i].split(",");
			if (chartType == 8 && dayTypeIndex == 1) {
				if (Integer.parseInt(items[0]) == 1) {
					fullList.add(items[2]);
					fullCode.add(items[1]);
					fullData.add(items[3]);
				}
			} else if (Integer.parseInt(items[0]) == chartType) {
				fullList.add(items[2]);
				fullCode.add(items[1]);
				fullData.add(items[3]);
			}
		}
		ExtSpinner cb = (ExtSpinner) findViewById(R.id.selChartType);
		// Keeps an already installed listener rather than creating a new one on each refresh.
		if (cb.getOnItemSelectedListener() == null) {
			cb.setOnItemSelectedListener(new ChartTypeSelectedListener(this));
		}
		cb.setEntriesWithExtras((String[]) fullCode.toArray(new String[0]), (String[]) fullList.toArray(new String[0]),
			(String[]) fullData.toArray(new String[0]));
	}

	/**
	 * Clears the title and selection, then queues a query with the current settings behind a
	 * network prompt. BaseBPReportActivity.onResult runs it on a background thread once the prompt
	 * reports id 8.
	 */
	protected final void queryChartData() {
		setTitle("");
		dataSet.clearSelection();
		dataSet.setIndex(chartType);
		taskManager.addPendingTask(new ChartQueryTask(this, chartType, period, days, beginDate, endDate));
		taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}
}
