/*
 * Builds the HTML-like trend text shown with a blood-pressure chart and hands it to the owning
 * activity. The constructor captures the report type, grouping, day count and dates. run() derives
 * labelled date ranges with buildQueryRanges, loads records for them from the local DatabaseHelper
 * or from BPSyncClient into activity.extras under those labels, and merges the main list into
 * activity.dataMap through BpReportCache.mergeRecords. It then picks, by report type, a set of
 * append helpers that read extras and dataMap and add icon-prefixed lines to one StringBuffer. The
 * text is stored as "reportText" and uiHandler gets message 1, or message 2 after any exception;
 * afterwards, downloaded records older than the local cache are written to the database.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.bp.model.DateRange;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;
import cn.com.callador.pocket_health.mobi.bp.calc.BpReportCache;
import cn.com.callador.pocket_health.mobi.bp.widget.SimpleLineTabView;
import cn.com.callador.pocket_health.mobi.signal.jni.NativeFloat;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.activity.BPReportPTTChartActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Results reach the activity only through its extras and dataMap maps and uiHandler messages, so
 * the activity must read "reportText" from dataMap after message 1 arrives. The helpers all assume
 * run() has already filled extras for the current report type, so none of them is meant to be
 * called before that point.
 */
public final class ChartQueryTask implements Runnable
{
  /**
   * Selects the whole flow. Types 1 and 2 query single days, 3 and 4 query seven-day spans, 5 and
   * 6 query calendar months, 7 queries the current calendar year, and 8 queries either the last
   * dayCount days or the beginDate to endDate span.
   */
  private int reportType;
  /**
   * Used only as a pass-through argument to BpReportCache.mergeRecords, both in run() and when the
   * month and extremes helpers re-merge records.
   */
  private int groupSize;
  /**
   * A positive value makes type 8 query the trailing dayCount days and name its main list with
   * that count. It also makes the month-trend helpers use the fixed "recent days" wording instead
   * of a date span.
   */
  private int dayCount;
  /**
   * For types 1 and 2 a null value means the current day, both for the queried ranges and for
   * every extras key that carries a date suffix.
   */
  private Date beginDate;
  /**
   * Read only by type 8 when dayCount is not positive; in that case it and beginDate must both be
   * set, because they are formatted into the range label.
   */
  private Date endDate;
  private final float pressureScale;
  private final String linePrefix;
  
  public ChartQueryTask(BPTrendReportBaseActivity activity, int reportType, int groupSize, int dayCount, Date beginDate, Date endDate)
  {
    this.linePrefix = "--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;";
    // The three tags are hex strings dropped into <font color=...> attributes. raiseColorTag and
    // valueColorTag read the same color resource, so rises and numeric values render in one color,
    // while good_color marks drops, smooth trends and period names.
    this.goodColorTag = ChartUtils.colorToHex(activity.getResources().getColor(R.color.good_color));
    this.raiseColorTag = ChartUtils.colorToHex(activity.getResources().getColor(R.color.level_1_color));
    this.valueColorTag = ChartUtils.colorToHex(activity.getResources().getColor(R.color.level_1_color));
    // This is read once and used as the divisor for every PTT-based change. With float division, a
    // zero value gives Infinity or NaN rather than an exception.
    this.pressureScale = new NativeFloat().e();
    
    this.activity = activity;
    this.reportType = reportType;
    this.groupSize = groupSize;
    this.dayCount = dayCount;
    // The map is kept on the activity rather than in this task, so lists loaded by an earlier task
    // stay under their labels. run() relies on that to skip server queries for ranges whose lists
    // are already present and non-empty.
    if (activity.extras == null) {
      activity.extras = new HashMap();
    }
    this.beginDate = beginDate;
    this.endDate = endDate;
  }
  
  private final String goodColorTag;
  private final String raiseColorTag;
  private final String valueColorTag;
  final BPTrendReportBaseActivity activity;
  /**
   * Returns an empty string when either value is below 50, which hides pairs from records with no
   * SBP, such as the PTT-only averages built in appendThreeDayAverageTrend. Each value is colored
   * by the label of the range that reportHelper.findRangeByValue finds for it (kind 1 for the
   * first value, 2 for the second) and rounded with Math.round. For example, 128.4 and 82.6 become
   * "(128,83)" inside the two font tags.
   */
  private String formatValuePair(float sys, float dia)
  {
    return (sys < 50.0F) || (dia < 50.0F) ? "" : "(<font color=" + this.activity.reportHelper.findRangeByValue(sys, 1).getLabel() + ">" + Math.round(sys) + "</font>,<font color=" + this.activity.reportHelper.findRangeByValue(dia, 2).getLabel() + ">" + Math.round(dia) + "</font>)";
  }
  
  /**
   * Expects the records newest first: today, then one step back, then two steps back. It is called
   * by run() for the weekly and type 8 branches and by appendThreeDayAverageTrend. When none of
   * the three patterns matches, nothing is appended.
   */
  private void appendThreeDayTrend(Record today, Record yestoday, Record beforYestoday, StringBuffer reportTextBuf)
  {
    String shareContentSufix = null;
    
    // Both differences are newer minus older PTT, so they are positive when PTT went up between
    // the two steps.
    float todayValue = today.getPtt() - yestoday.getPtt();
    float yestodayValue = yestoday.getPtt() - beforYestoday.getPtt();
    
    // The PTT-based change is negated and scaled by 1000 / pressureScale, so a falling PTT reads
    // as a rise. It is replaced by plain SBP differences when all three records have a positive
    // SBP.
    float todayPulseValue = 0.0F - todayValue * 1000.0F / this.pressureScale;
    float yestodayPulseValue = 0.0F - yestodayValue * 1000.0F / this.pressureScale;
    if ((today.getSbp() > 0.0F) && (yestoday.getSbp() > 0.0F) && (beforYestoday.getSbp() > 0.0F))
    {
      todayPulseValue = today.getSbp() - yestoday.getSbp();
      yestodayPulseValue = yestoday.getSbp() - beforYestoday.getSbp();
    }
    // Both changes above 0.5 count as a rise, and a sum of 8 or more picks the stronger template.
    // For example, SBP values 129, 124 and 120 give 5 and 4, which sum to 9. A rise over 3 followed
    // by a fall below -1 is "rise then drop", and both below -0.5 is a drop.
    if ((todayPulseValue > 0.5D) && (yestodayPulseValue > 0.5D)) {
      shareContentSufix = (todayPulseValue + yestodayPulseValue >= 8.0F ? this.activity.getResources().getString(R.string.bp_rpt_recent_3_day_raise_2) : this.activity.getResources().getString(R.string.bp_rpt_recent_3_day_raise)).replace("${TREND}", "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>");
    } else if ((yestodayPulseValue > 3.0F) && (todayPulseValue < -1.0F)) {
      shareContentSufix = this.activity.getResources().getString(R.string.bp_rpt_recent_3_day_raise_drop);
    } else if ((todayPulseValue < -0.5D) && (yestodayPulseValue < -0.5D)) {
      shareContentSufix = this.activity.getResources().getString(R.string.bp_rpt_recent_3_day_raise).replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>");
    }
    if (shareContentSufix != null)
    {
      // The average placeholders are filled from each record's SBP and DBP, passed to
      // formatValuePair as the sys/dia pair.
      shareContentSufix = shareContentSufix.replace("${TODAY_AVG}", formatValuePair(today.getSbp(), today.getDbp())).replace("${YESTODAY_AVG}", formatValuePair(yestoday.getSbp(), yestoday.getDbp())).replace("${PREV_2_DAY_AVG}", formatValuePair(beforYestoday.getSbp(), beforYestoday.getDbp()));
      
      // The line uses the same icon prefix as every other entry and ends with "<BR>", so each
      // trend shows as its own line in the rendered text.
      reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(shareContentSufix).append("<BR>");
    }
  }
  
  /**
   * Adds a notice when the latest readings stay clearly on the high side of the two-day average.
   * Yesterday's list comes first and today's list is appended after it, so the backward walk below
   * starts from the end of today's list. It needs at least 3 of today's records and 6 in total;
   * otherwise it returns without output.
   */
  private void appendRecentHighNotice(StringBuffer reportTextBuf)
  {
    float sum = 0.0F;
    
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    String key1 = sdf1.format(this.beginDate == null ? new Date() : this.beginDate);
    // The main list for this report type is read through recordsKey(). It must be present, because
    // its size is read without a null check; run() calls this helper only for types 1 and 2 after
    // that list held at least two records.
    List todayList = (List)this.activity.extras.get(recordsKey());
    
    List yestodayList = (List)this.activity.extras.get("yestoday_" + key1);
    
    List sumList = new ArrayList();
    if (yestodayList != null) {
      sumList.addAll(yestodayList);
    }
    sumList.addAll(todayList);
    if ((todayList.size() < 3) || (sumList.size() < 6)) {
      return;
    }
    // With an average of 0.200 and a factor of 1, trailing PTT values 0.199, 0.192, 0.185 and
    // 0.190, read from the end backwards, give 10, 15 and 8 before the 1 from 0.199 stops the
    // walk. That yields a count of 3, which is enough for the notice.
    for (int i = 0; i < sumList.size(); i++) {
      sum += ((Record)sumList.get(i)).getPtt();
    }
    float avg = sum / (sumList.size() == 0 ? 1 : sumList.size());
    
    // count the most recent records that stay clearly above the average
    int count = 0;
    int counter = 0;
    // The loop stops at the first record that fails the test. A record passes when its PTT is at
    // least 7.5 × calcFactor / 1000 below the average; with a factor of 1 that is 0.0075.
    while ((counter < sumList.size()) && ((0.0F - (((Record)sumList.get(sumList.size() - counter - 1)).getPtt() - avg)) * 1000.0F >= 7.5F * BpRecordUtil.getCalcFactor()))
    {
      count++;
      counter++;
    }
    String shareContentSufix = null;
    if (count >= 3) {
      // ${COUNT} receives the number of consecutive trailing records that passed the test, written
      // as plain text without a color tag.
      shareContentSufix = this.activity.getResources().getString(R.string.bp_trend_recent_is_high).replace("${COUNT}", count + "");
    }
    if (shareContentSufix != null) {
      reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(shareContentSufix).append("<BR>");
    }
  }
  
  /**
   * Must yield the same label that buildQueryRanges gives the main range, because every helper
   * finds the main list in extras through this key. Types 1 and 2 append the base date as
   * yyyy-MM-dd. Type 8 appends either the day count, so dayCount 7 gives "bpRecords_8_7", or both
   * formatted dates. All other types use just "bpRecords_" plus the type.
   */
  private String recordsKey()
  {
    String recordsKey = "bpRecords_" + this.reportType;
    if ((this.reportType == 1) || (this.reportType == 2))
    {
      SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
      recordsKey = recordsKey + "_" + sdf1.format(this.beginDate == null ? new Date() : this.beginDate);
    } else if (this.reportType == 8) {
      if (this.dayCount > 0)
      {
        recordsKey = recordsKey + "_" + this.dayCount;
      }
      else
      {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        recordsKey = recordsKey + "_" + sdf1.format(this.beginDate) + "_" + sdf1.format(this.endDate);
      }
    }
    return recordsKey;
  }
  
  /**
   * Compares the current day period (periodOf now) between the two lists, using SBP means when
   * both sides have them and PTT means otherwise.
   */
  private void appendSamePeriodComparison(StringBuffer reportTextBuf)
  {
    // The suffix is built exactly like the label suffix in buildQueryRanges, which always uses the
    // base date rather than yesterday's own date.
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    String key1 = sdf1.format(this.beginDate == null ? new Date() : this.beginDate);
    List yestodayList = (List)this.activity.extras.get("yestoday_" + key1);
    
    List todayList = (List)this.activity.extras.get(recordsKey());
    // When yesterday has no records, nothing is compared. The today list is used without a null
    // check further down.
    if ((yestodayList == null) || (yestodayList.size() == 0)) {
      return;
    }
    // The period is taken from the current time, not from beginDate, so for a past day the
    // comparison covers the period the clock is in now. Both loops keep only records whose check
    // time falls in that same period.
    int currentPeriod = BpReportCache.periodOf(new Date());
    float sum = 0.0F;
    float countYestoday = 0.0F;
    float weight = 0.0F;
    float height = 0.0F;
    float countYestodayVs = 0.0F;
    // This loop sums yestodayList into sum, SBP and DBP and skips records with zero SBP.
    // countYestodayVs counts every record from the one that first makes both running totals
    // positive.
    for (Object obj : yestodayList)
    {
      Record todayRecord = (Record)obj;
      if ((BpReportCache.periodOf(todayRecord.getCheckDate()) == currentPeriod) && (todayRecord.getSbp() != 0.0F))
      {
        sum += todayRecord.getPtt();
        weight += todayRecord.getSbp();
        height += todayRecord.getDbp();
        countYestoday += 1.0F;
        if ((weight > 0.0F) && (height > 0.0F)) {
          countYestodayVs += 1.0F;
        }
      }
    }
    float sumOfPrevious = 0.0F;
    float prevWeight = 0.0F;
    float prevHeight = 0.0F;
    float countPrevious = 0.0F;
    float countTodayVs = 0.0F;
    // This loop sums todayList into the prev* totals and keeps zero-SBP records.
    for (Object obj : todayList) {
      if (BpReportCache.periodOf(((Record)obj).getCheckDate()) == currentPeriod)
      {
        sumOfPrevious += ((Record)obj).getPtt();
        prevWeight += ((Record)obj).getSbp();
        prevHeight += ((Record)obj).getDbp();
        countPrevious += 1.0F;
        if ((prevWeight > 0.0F) && (prevHeight > 0.0F)) {
          countTodayVs += 1.0F;
        }
      }
    }
    // Both counts must be nonzero before the PTT means are divided.
    if ((countPrevious != 0.0F) && (countYestoday != 0.0F))
    {
      // Unlike the other PTT-based changes, this one is not multiplied by 1000.
      float countChange = 0.0F - (sumOfPrevious / countPrevious - sum / countYestoday) / this.pressureScale;
      if ((countTodayVs > 0.0F) && (countYestodayVs > 0.0F)) {
        countChange = prevWeight / countTodayVs - weight / countYestodayVs;
      }
      String template;
      // Template and trend word come from the same thresholds. A change below 1 in size is smooth,
      // 15 or more uses the stronger raise template, and anything else uses the plain template
      // with a drop or a rise chosen by sign.
      if (Math.abs(countChange) < 1.0F) {
        template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period_smooth);
      } else if (countChange >= 15.0F) {
        template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period_raise);
      } else {
        template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period);
      }
      String shareContentSufix;
      if (Math.abs(countChange) < 1.0F) {
        shareContentSufix = template.replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_smooth) + "</font>");
      } else if (countChange < 0.0F) {
        shareContentSufix = template.replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>");
      } else {
        shareContentSufix = template.replace("${TREND}", "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>");
      }
      // The array is indexed with period minus one, so periodOf must return values from 1 up to
      // the array length. ${PREV_PERIOD} is the yesterday word followed by the same period name.
      String[] stringArray2 = this.activity.getResources().getStringArray(R.array.bp_trend_periods);
      
      // ${MMHG} is rounded to one decimal through Math.round(x × 10) / 10, so 7.46 becomes 74.6,
      // then 75, then 7.5. The average pairs divide by 1 when a count is zero, which leaves 0 and
      // makes formatValuePair return an empty string.
      shareContentSufix = shareContentSufix.replace("${CUR_PERIOD}", "<font color=" + this.goodColorTag + ">" + stringArray2[(currentPeriod - 1)] + "</font>").replace("${PREV_PERIOD}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_yestoday) + stringArray2[(currentPeriod - 1)] + "</font>").replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(Math.abs(countChange) * 10.0F) / 10.0F + "</font>").replace("${CUR_AVG_VALUE}", formatValuePair(prevWeight / (countTodayVs == 0.0F ? 1.0F : countTodayVs), prevHeight / (countTodayVs == 0.0F ? 1.0F : countTodayVs))).replace("${PREV_AVG_VALUE}", formatValuePair(weight / (countYestodayVs == 0.0F ? 1.0F : countYestodayVs), height / (countYestodayVs == 0.0F ? 1.0F : countYestodayVs)));
      String str = shareContentSufix;
      reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<br>");
    }
  }
  
  /**
   * Returns the ranges to load, and their labels become the keys in extras. For types 1 to 8 the
   * first range is always the main one labelled "bpRecords_" plus the type, with a suffix for
   * types 1, 2 and 8 that matches recordsKey(). Any other type gets an empty list. Parse failures
   * propagate as ParseException, and both callers catch them.
   */
  private List buildQueryRanges()
    throws ParseException
  {
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    List ranges = new ArrayList();
    if ((this.reportType == 1) || (this.reportType == 2))
    {
      // Index 0 is the base day, 1 is the day before and 2 is two days before.
      // appendSamePeriodComparison, appendThreeDayAverageTrend and appendRecentHighNotice read
      // these lists back.
      String[] labels = { "bpRecords_" + this.reportType, "yestoday", "prev2Day" };
      for (int i = 0; i < labels.length; i++)
      {
        Date baseDate = this.beginDate == null ? new Date() : this.beginDate;
        // Day i is i × 24 hours before the base date. Every label carries the base date, as the
        // readers look up "yestoday_" and "prev2Day_" plus the base date.
        String key = sdf1.format(new Date(baseDate.getTime() - i * 60L * 60 * 24 * 1000));
        // Each day runs from 00:00:00 to 23:59:59 local time, so a record in the final second of
        // the day is left out.
        Date start = sdf2.parse(key + " 00:00:00");
        Date end = sdf2.parse(key + " 23:59:59");
        DateRange dr = new DateRange();
        dr.setStartDate(start);
        dr.setEndDate(end);
        dr.setLabel(labels[i] + "_" + sdf1.format(baseDate));
        ranges.add(dr);
      }
      return ranges;
    }
    if ((this.reportType == 3) || (this.reportType == 4))
    {
      String[] labels = { "bpRecords_" + this.reportType, "prevWeek" };
      for (int i = 0; i < labels.length; i++)
      {
        // Date.getDay() counts Sunday as 0, so subtracting that many days reaches this week's
        // Sunday, and i = 1 moves another seven days back. On a Wednesday (getDay 3), i = 0 starts
        // three days back and ends six days after that, on Saturday. These weeks are always
        // relative to now, not to beginDate.
        Date d = new Date();
        d.setTime(d.getTime() - 60L * 60 * 24 * 1000 * (i * 7 + d.getDay()));
        Date start = sdf2.parse(sdf1.format(d) + " 00:00:00");
        d.setTime(d.getTime() + 60L * 60 * 24 * 1000 * 6);
        Date end = sdf2.parse(sdf1.format(d) + " 23:59:59");
        DateRange dr = new DateRange();
        dr.setStartDate(start);
        dr.setEndDate(end);
        dr.setLabel(labels[i]);
        ranges.add(dr);
      }
      return ranges;
    }
    if ((this.reportType == 5) || (this.reportType == 6))
    {
      // Index 0 is the current month, 1 the previous month and 2 the month before that. Only the
      // main range gets the report type in its label.
      String[] labels = { "bpRecords_" + this.reportType, "prevMonth", "prev2Month" };
      for (int i = 0; i < 3; i++)
      {
        Calendar instance = Calendar.getInstance();
        // Setting the day to 1 before moving back i months avoids clamping on short months.
        instance.set(Calendar.DAY_OF_MONTH, 1);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        instance.add(Calendar.MONTH, 0 - i);
        Date start = instance.getTime();
        // The end is the first of the following month minus one day, set to 23:59:59.999, so it
        // lands on the month's last day whether that month has 28 or 31 days.
        instance.add(Calendar.MONTH, 1);
        instance.add(Calendar.DAY_OF_MONTH, -1);
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.SECOND, 59);
        instance.set(Calendar.MILLISECOND, 999);
        Date end = instance.getTime();
        DateRange dr = new DateRange();
        dr.setStartDate(start);
        dr.setEndDate(end);
        dr.setLabel(labels[i]);
        ranges.add(dr);
      }
      return ranges;
    }
    // The whole current calendar year is loaded as a single range. No earlier year is queried, so
    // the yearly branch in run() compares months within this year only.
    if (this.reportType == 7)
    {
      Calendar instance = Calendar.getInstance();
      // Parsing accepts the single-digit month and day.
      Date start = sdf2.parse(instance.get(Calendar.YEAR) + "-1-1" + " 00:00:00");
      Date end = sdf2.parse(instance.get(Calendar.YEAR) + "-12-31" + " 23:59:59");
      DateRange dr = new DateRange();
      dr.setStartDate(start);
      dr.setEndDate(end);
      dr.setLabel("bpRecords_" + this.reportType);
      ranges.add(dr);
    }
    else if (this.reportType == 8)
    {
      // The start is midnight dayCount − 1 days back and the end is the close of today, so
      // dayCount 7 covers today plus six earlier days.
      if (this.dayCount > 0)
      {
        String key = sdf1.format(new Date());
        Date start = sdf2.parse(key + " 00:00:00");
        start.setTime(start.getTime() - 60L * 60 * 24 * 1000 * (this.dayCount - 1));
        Date end = sdf2.parse(key + " 23:59:59");
        DateRange dr = new DateRange();
        dr.setStartDate(start);
        dr.setEndDate(end);
        dr.setLabel("bpRecords_" + this.reportType + "_" + this.dayCount);
        ranges.add(dr);
      }
      else
      {
        // A custom range uses beginDate and endDate exactly as given, with no rounding to day
        // bounds, and its label carries both dates as yyyy-MM-dd.
        DateRange dr = new DateRange();
        dr.setStartDate(this.beginDate);
        dr.setEndDate(this.endDate);
        dr.setLabel("bpRecords_" + this.reportType + "_" + sdf1.format(this.beginDate) + "_" + sdf1.format(this.endDate));
        
        ranges.add(dr);
      }
    }
    return ranges;
  }
  
  /**
   * Collapses each day's list into one record holding only its mean PTT and passes the three
   * records to appendThreeDayTrend. Because their SBP stays 0, that method always takes the PTT
   * path, and the average placeholders become empty strings. All three lists must be non-empty;
   * otherwise nothing is appended.
   */
  private void appendThreeDayAverageTrend(StringBuffer reportTextBuf)
  {
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    String key1 = sdf1.format(this.beginDate == null ? new Date() : this.beginDate);
    List yestodayList = (List)this.activity.extras.get("yestoday_" + key1);
    List prev2Day = (List)this.activity.extras.get("prev2Day_" + key1);
    List todayList = (List)this.activity.extras.get(recordsKey());
    
    if ((yestodayList == null) || (yestodayList.size() == 0) || (prev2Day == null) || (prev2Day.size() == 0) || (todayList.size() == 0)) {
      return;
    }
    float sum = 0.0F;
    float countToday = 0.0F;
    for (Object obj : todayList)
    {
      sum += ((Record)obj).getPtt();
      countToday += 1.0F;
    }
    float sumOfPrevious = 0.0F;
    float countPrevious = 0.0F;
    for (Object obj : yestodayList)
    {
      sumOfPrevious += ((Record)obj).getPtt();
      countPrevious += 1.0F;
    }
    float sumPrev2Day = 0.0F;
    float countPrev2 = 0.0F;
    for (Object obj : prev2Day)
    {
      sumPrev2Day += ((Record)obj).getPtt();
      countPrev2 += 1.0F;
    }
    // Only PTT is set on these averaged records.
    Record rd1 = new Record();
    // The divisions are free of zero counts, because the guard above already returned for any
    // empty list.
    rd1.setPtt(sum / countToday);
    Record rd2 = new Record();
    rd2.setPtt(sumOfPrevious / countPrevious);
    Record rd3 = new Record();
    rd3.setPtt(sumPrev2Day / countPrev2);
    appendThreeDayTrend(rd1, rd2, rd3, reportTextBuf);
  }
  
  /**
   * Groups the main list by the hour of each check time (Date.getHours(), 0 to 23) and averages
   * PTT per hour. It needs readings in at least 3 distinct hours. After sorting with
   * HourAverageComparator, the first entry fills the high hours and the last fills the low hours.
   */
  private void appendHourlyExtremes(StringBuffer reportTextBuf)
  {
    List rds = (List)this.activity.extras.get(recordsKey());
    
    Map sumBmi = new HashMap();
    Map countBmi = new HashMap();
    for (Record bpRecord : (List<Record>)rds)
    {
      int h = bpRecord.getCheckDate().getHours();
      Float sum = (Float)sumBmi.get(Integer.valueOf(h));
      Integer count = (Integer)countBmi.get(Integer.valueOf(h));
      // Sum and count are always put together, so a missing sum also means a missing count, and
      // both start at zero here.
      if (sum == null)
      {
        sum = new Float(0.0F);
        count = new Integer(0);
      }
      sum = Float.valueOf(sum.floatValue() + bpRecord.getPtt());
      count = Integer.valueOf(count.intValue() + 1);
      sumBmi.put(Integer.valueOf(h), sum);
      countBmi.put(Integer.valueOf(h), count);
    }
    // HashMap order does not matter here, because the list is sorted right after it is built.
    Iterator iter = sumBmi.keySet().iterator();
    List highlowHours = new ArrayList();
    while (iter.hasNext())
    {
      Integer hour = (Integer)iter.next();
      // The hourly mean PTT is multiplied by 1000 and truncated to an int. For example, a sum of
      // 0.36 over 3 records gives 120.
      highlowHours.add(new Integer[] { hour, Integer.valueOf((int)(1000.0F * (((Float)sumBmi.get(hour)).floatValue() / ((Integer)countBmi.get(hour)).intValue()))) });
    }
    if (highlowHours.size() < 3) {
      return;
    }
    Collections.sort(highlowHours, new HourAverageComparator(this));
    String strLow = null;
    String strHigh = null;
    // With fewer than 8 distinct hours, one hour is named on each side. With 8 or more, the two
    // outermost hours on each side are named, joined by the separator string.
    if (highlowHours.size() < 8)
    {
      strLow = ((Integer[])highlowHours.get(highlowHours.size() - 1))[0] + this.activity.getResources().getString(R.string.lbl_hour);
      strHigh = ((Integer[])highlowHours.get(0))[0] + this.activity.getResources().getString(R.string.lbl_hour);
    }
    else
    {
      strLow = ((Integer[])highlowHours.get(highlowHours.size() - 1))[0] + this.activity.getResources().getString(R.string.lbl_hour) + this.activity.getResources().getString(R.string.color_vision_result_spliter) + ((Integer[])highlowHours.get(highlowHours.size() - 2))[0] + this.activity.getResources().getString(R.string.lbl_hour);
      strHigh = ((Integer[])highlowHours.get(0))[0] + this.activity.getResources().getString(R.string.lbl_hour) + this.activity.getResources().getString(R.string.color_vision_result_spliter) + ((Integer[])highlowHours.get(1))[0] + this.activity.getResources().getString(R.string.lbl_hour);
    }
    String str = this.activity.getResources().getString(R.string.bp_rpt_higt_or_low_hours);
    SimpleLineTabView vwSimpleTab = (SimpleLineTabView)this.activity.findViewById(R.id.vw_simple_line_tab);
    String currentPeriod = vwSimpleTab.getTabTitles()[vwSimpleTab.getSelectedIndex()];
    
    // For types 1 and 2 with a beginDate, the period is the month and day of that date. getMonth()
    // is zero-based, so the 1 is added before concatenation, and a getMonth() of 2 shows as "3".
    // Every other case uses the title of the tab currently selected in vw_simple_line_tab.
    str = str.replace("${PERIOD}", ((this.reportType == 1) || (this.reportType == 2)) && (this.beginDate != null) ? this.beginDate.getMonth() + 1 + this.activity.getResources().getString(R.string.lbl_month) + this.beginDate.getDate() + this.activity.getResources().getString(R.string.lbl_date) : currentPeriod);
    
    str = str.replace("${HIGH_HOURS}", "<font color=" + this.valueColorTag + ">" + strHigh + "</font>").replace("${LOW_HOURS}", "<font color=" + this.valueColorTag + ">" + strLow + "</font>");
    
    reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<BR>");
  }
  
  /**
   * Compares the current week's merged entries from dataMap with the previous week's raw records
   * from extras. Both lists must be non-empty; otherwise nothing is appended. It is called only
   * from the weekly branch in run().
   */
  private void appendWeekComparison(StringBuffer reportTextBuf)
  {
    List todayRecords = (List)this.activity.dataMap.get("merged");
    List yestodayRecords = (List)this.activity.extras.get("prevWeek");
    if ((todayRecords == null) || (todayRecords.size() == 0) || (yestodayRecords == null) || (yestodayRecords.size() == 0)) {
      return;
    }
    float sum = 0.0F;
    float countToday = 0.0F;
    float sumWeight = 0.0F;
    float sumHeight = 0.0F;
    float countToday2 = 0.0F;
    // The countToday2 and countPrevious2 counts include only records whose SBP and DBP are both
    // positive, so the SBP means below ignore PTT-only records.
    for (Object obj : todayRecords)
    {
      sum += ((Record)obj).getPtt();
      countToday += 1.0F;
      sumWeight += ((Record)obj).getSbp();
      sumHeight += ((Record)obj).getDbp();
      if ((((Record)obj).getSbp() > 0.0F) && (((Record)obj).getDbp() > 0.0F)) {
        countToday2 += 1.0F;
      }
    }
    float sumOfPrevious = 0.0F;
    float weightPrevious = 0.0F;
    float heightPrevious = 0.0F;
    float countPrevious = 0.0F;
    float countPrevious2 = 0.0F;
    for (Object obj : yestodayRecords)
    {
      sumOfPrevious += ((Record)obj).getPtt();
      countPrevious += 1.0F;
      weightPrevious += ((Record)obj).getSbp();
      heightPrevious += ((Record)obj).getDbp();
      if ((((Record)obj).getSbp() > 0.0F) && (((Record)obj).getDbp() > 0.0F)) {
        countPrevious2 += 1.0F;
      }
    }
    // The PTT-based default is replaced by the difference of SBP means when both weeks have
    // records with positive SBP and height.
    float countChange = 0.0F - (sum / countToday - sumOfPrevious / countPrevious) * 1000.0F / this.pressureScale;
    if ((countToday2 > 0.0F) && (countPrevious2 > 0.0F)) {
      countChange = sumWeight / countToday2 - weightPrevious / countPrevious2;
    }
    String template;
    if (countChange >= 15.0F) {
      template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period_raise);
    } else {
      template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period);
    }
    String shareContentSufix;
    // A change of exactly 1.0 is reported as smooth here. In appendSamePeriodComparison, the test
    // below 1 makes the same value a rise or a drop.
    if (Math.abs(countChange) > 1.0F)
    {
      if (countChange < 0.0F) {
        shareContentSufix = template.replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>");
      } else {
        shareContentSufix = template.replace("${TREND}", "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>");
      }
    }
    else {
      shareContentSufix = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period_smooth).replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_smooth) + "</font>");
    }
    // ${PREV_PERIOD} uses the previous-week label with its ${INDEX} placeholder removed. ${MMHG}
    // shows the absolute change rounded to one decimal.
    shareContentSufix = shareContentSufix.replace("${CUR_PERIOD}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.lbl_cur_week) + "</font>").replace("${PREV_PERIOD}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.lbl_prev_week_n).replace("${INDEX}", "") + "</font>").replace("${CUR_AVG_VALUE}", formatValuePair(sumWeight / (countToday2 == 0.0F ? 1.0F : countToday2), sumHeight / (countToday2 == 0.0F ? 1.0F : countToday2))).replace("${PREV_AVG_VALUE}", formatValuePair(weightPrevious / (countPrevious2 == 0.0F ? 1.0F : countPrevious2), heightPrevious / (countPrevious2 == 0.0F ? 1.0F : countPrevious2))).replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(Math.abs(countChange) * 10.0F) / 10.0F + "</font>");
    
    reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(shareContentSufix).append("<br>");
  }
  
  /**
   * Types 5 and 8 reuse the merged list in dataMap, and other types re-merge the main list with
   * mode 5 into a local map. At least 3 entries are needed. After sorting with
   * DayRecordComparator, the first entry is reported as the high day and the last as the low day,
   * each shown as a day of the month.
   */
  private void appendWeeklyExtremes(StringBuffer reportTextBuf)
  {
    List sorted = new ArrayList();
    if ((this.reportType == 5) || (this.reportType == 8))
    {
      sorted.addAll((List)this.activity.dataMap.get("merged"));
    }
    else
    {
      List records = (List)this.activity.extras.get(recordsKey());
      
      Map mergedDataMap = new HashMap();
      BpReportCache.mergeRecords(records, mergedDataMap, 5, this.groupSize, this.dayCount, this.beginDate);
      
      List rds = (List)mergedDataMap.get("merged");
      sorted.addAll(rds);
    }
    if (sorted.size() < 3) {
      return;
    }
    Collections.sort(sorted, new DayRecordComparator(this));
    
    String str = this.activity.getResources().getString(R.string.bp_rpt_weekly_low_high_day);
    SimpleLineTabView vwSimpleTab = (SimpleLineTabView)this.activity.findViewById(R.id.vw_simple_line_tab);
    String currentPeriod = vwSimpleTab.getTabTitles()[vwSimpleTab.getSelectedIndex()];
    
    // Type 8 replaces the tab title with either the "N days" wording or the begin and end dates
    // formatted with the short report-list format and joined by "~".
    if (this.reportType == 8) {
      if (this.dayCount > 0)
      {
        currentPeriod = this.activity.getResources().getString(R.string.bp_trend_chart_days_option).replace("${DAY}", this.dayCount + "");
      }
      else
      {
        SimpleDateFormat sdf3 = new SimpleDateFormat(this.activity.getResources().getString(R.string.report_list_date_short_format));
        
        currentPeriod = sdf3.format(this.beginDate) + "~" + sdf3.format(this.endDate);
      }
    }
    str = str.replace("${CUR_PERIOD}", currentPeriod);
    str = str.replace("${HIGH_DAY}", "<font color=" + this.goodColorTag + ">" + ((Record)sorted.get(0)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date) + "</font>").replace("${LOW_DAY}", "<font color=" + this.goodColorTag + ">" + ((Record)sorted.get(sorted.size() - 1)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date) + "</font>");
    
    Record maxRd = (Record)sorted.get(0);
    Record minRd = (Record)sorted.get(sorted.size() - 1);
    // The PTT gap is taken as an absolute value; the SBP gap replaces it when both SBP values are
    // positive.
    float countChange = 1000.0F * Math.abs(maxRd.getPtt() - minRd.getPtt()) / this.pressureScale;
    if ((minRd.getSbp() > 0.0F) && (maxRd.getSbp() > 0.0F)) {
      countChange = maxRd.getSbp() - minRd.getSbp();
    }
    str = str.replace("${HIGH_VALUE}", formatValuePair(maxRd.getSbp(), maxRd.getDbp())).replace("${LOW_VALUE}", formatValuePair(minRd.getSbp(), minRd.getDbp()));
    
    // ${MMHG} is not wrapped in Math.abs on this path, so an SBP gap where the low entry has the
    // larger SBP prints as a negative number.
    str = str.replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(countChange * 10.0F) / 10.0F + "</font>");
    
    reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<BR>");
  }
  
  /**
   * Compares the mean PTT of the first three merged entries with the mean of the last three. Type
   * 5 uses dataMap's list, and other types re-merge the main list with mode 5. With fewer than 6
   * entries, nothing is appended.
   */
  private void appendMonthStartEnd(StringBuffer reportTextBuf)
  {
    List mergedDatas = new ArrayList();
    if (this.reportType == 5)
    {
      mergedDatas.addAll((List)this.activity.dataMap.get("merged"));
    }
    else
    {
      List todayList = (List)this.activity.extras.get(recordsKey());
      
      Map mergedDataMap = new HashMap();
      BpReportCache.mergeRecords(todayList, mergedDataMap, 5, this.groupSize, this.dayCount, this.beginDate);
      
      List rds = (List)mergedDataMap.get("merged");
      mergedDatas.addAll(rds);
    }
    if (mergedDatas.size() < 6) {
      return;
    }
    float startSum = 0.0F;
    for (int i = 0; i < 3; i++) {
      startSum += ((Record)mergedDatas.get(i)).getPtt();
    }
    float endSum = 0.0F;
    for (int i = mergedDatas.size() - 3; i < mergedDatas.size(); i++) {
      endSum += ((Record)mergedDatas.get(i)).getPtt();
    }
    // Like the same-period comparison, this PTT-based change is not multiplied by 1000.
    float countChange = 0.0F - (endSum / 3.0F - startSum / 3.0F) / this.pressureScale;
    String str;
    String change;
    // Below 1 in size is smooth, 15 or more uses the raise template, and other values use the
    // comparison template with a rise or a drop chosen by sign. ${MMHG} keeps its sign here.
    if (Math.abs(countChange) < 1.0F)
    {
      str = this.activity.getResources().getString(R.string.bp_rpt_monthly_start_end_smooth);
      change = "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_smooth) + "</font>";
    }
    else if (countChange >= 15.0F)
    {
      str = this.activity.getResources().getString(R.string.bp_rpt_monthly_start_end_raise);
      change = "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>";
    }
    else if (countChange > 0.0F)
    {
      str = this.activity.getResources().getString(R.string.bp_rpt_monthly_start_end_comp);
      change = "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>";
    }
    else
    {
      str = this.activity.getResources().getString(R.string.bp_rpt_monthly_start_end_comp);
      change = "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>";
    }
    if (this.dayCount > 0) {
      str = str.replace("${RECENT_DAYS}", this.activity.getResources().getString(R.string.bp_word_recent_days));
    } else {
      // With 10 entries, the recent span shown runs from entry 6 to entry 9. Only the day of the
      // month is printed, so spans across a month boundary show just the two day numbers.
      str = str.replace("${RECENT_DAYS}", ((Record)mergedDatas.get(mergedDatas.size() - 3 - 1)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date) + "~" + ((Record)mergedDatas.get(mergedDatas.size() - 1)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date));
    }
    // ${DATE} spans the day of the month of entry 0 and entry 3.
    str = str.replace("${DATE}", ((Record)mergedDatas.get(0)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date) + "~" + ((Record)mergedDatas.get(3)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date)).replace("${TREND}", change).replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(countChange * 10.0F) / 10.0F + "</font>");
    
    reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<br>");
  }
  
  /**
   * Compares mean PTT across three calendar months: the main list, then the lists labelled
   * "prevMonth" and "prev2Month". All three must be non-empty. It uses the three-day thresholds,
   * with no SBP path, and only ${TREND} is substituted.
   */
  private void appendThreeMonthTrend(StringBuffer reportTextBuf)
  {
    List currentMonth = (List)this.activity.extras.get(recordsKey());
    List lastMonth = (List)this.activity.extras.get("prevMonth");
    List beforeMonth = (List)this.activity.extras.get("prev2Month");
    
    if ((currentMonth == null) || (currentMonth.size() == 0) || (lastMonth == null) || (lastMonth.size() == 0) || (beforeMonth == null) || (beforeMonth.size() == 0)) {
      return;
    }
    float sum = 0.0F;
    float countYestoday = 0.0F;
    for (Object obj : currentMonth)
    {
      sum += ((Record)obj).getPtt();
      countYestoday += 1.0F;
    }
    float sumOfPrevious = 0.0F;
    float countPrevious = 0.0F;
    for (Object obj : lastMonth)
    {
      sumOfPrevious += ((Record)obj).getPtt();
      countPrevious += 1.0F;
    }
    float sumPrev2Month = 0.0F;
    float countPrevious2 = 0.0F;
    for (Object obj : beforeMonth)
    {
      sumPrev2Month += ((Record)obj).getPtt();
      countPrevious2 += 1.0F;
    }
    // Both month-over-month changes are negated PTT mean differences scaled by 1000 /
    // pressureScale. The thresholds below match the three-day trend.
    float todayValue = 0.0F - (sum / countYestoday - sumOfPrevious / countPrevious) * 1000.0F / this.pressureScale;
    float yestodayValue = 0.0F - (sumOfPrevious / countPrevious - sumPrev2Month / countPrevious2) * 1000.0F / this.pressureScale;
    
    String shareContentSufix = null;
    if ((todayValue > 0.5D) && (yestodayValue > 0.5D)) {
      shareContentSufix = (todayValue + yestodayValue >= 8.0F ? this.activity.getResources().getString(R.string.bp_rpt_recent_3_month_raise_2) : this.activity.getResources().getString(R.string.bp_rpt_recent_3_month_raise)).replace("${TREND}", "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>");
    } else if ((yestodayValue > 3.0F) && (todayValue < -1.0F)) {
      shareContentSufix = this.activity.getResources().getString(R.string.bp_rpt_recent_3_month_raise_drop);
    } else if ((todayValue < -0.5D) && (yestodayValue < -0.5D)) {
      shareContentSufix = this.activity.getResources().getString(R.string.bp_rpt_recent_3_month_raise).replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>");
    }
    if (shareContentSufix != null) {
      reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(shareContentSufix).append("<BR>");
    }
  }
  
  /**
   * Does the same start-versus-end comparison as appendMonthStartEnd, but always uses dataMap's
   * merged list, and ${DATE} spans entries 0 to 2. run() calls it only for type 8, after checking
   * that the list has at least 3 entries.
   */
  private void appendMergedMonthTrend(StringBuffer reportTextBuf)
  {
    List mergedDatas = (List)this.activity.dataMap.get("merged");
    if (mergedDatas.size() < 6) {
      return;
    }
    float startSum = 0.0F;
    for (int i = 0; i < 3; i++) {
      startSum += ((Record)mergedDatas.get(i)).getPtt();
    }
    float endSum = 0.0F;
    for (int i = mergedDatas.size() - 3; i < mergedDatas.size(); i++) {
      endSum += ((Record)mergedDatas.get(i)).getPtt();
    }
    float countChange = 0.0F - (endSum / 3.0F - startSum / 3.0F) / this.pressureScale;
    String str;
    String change;
    if (Math.abs(countChange) < 1.0F)
    {
      str = this.activity.getResources().getString(R.string.bp_rpt_monthly_start_end_smooth);
      change = "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_smooth) + "</font>";
    }
    else if (countChange >= 15.0F)
    {
      str = this.activity.getResources().getString(R.string.bp_rpt_monthly_start_end_raise);
      change = "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>";
    }
    else if (countChange > 0.0F)
    {
      str = this.activity.getResources().getString(R.string.bp_rpt_monthly_start_end_comp);
      change = "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>";
    }
    else
    {
      str = this.activity.getResources().getString(R.string.bp_rpt_monthly_start_end_comp);
      change = "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>";
    }
    if (this.dayCount > 0) {
      str = str.replace("${RECENT_DAYS}", this.activity.getResources().getString(R.string.bp_word_recent_days));
    } else {
      str = str.replace("${RECENT_DAYS}", ((Record)mergedDatas.get(mergedDatas.size() - 3 - 1)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date) + "~" + ((Record)mergedDatas.get(mergedDatas.size() - 1)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date));
    }
    str = str.replace("${DATE}", ((Record)mergedDatas.get(0)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date) + "~" + ((Record)mergedDatas.get(2)).getCheckDate().getDate() + this.activity.getResources().getString(R.string.lbl_date)).replace("${TREND}", change).replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(countChange * 10.0F) / 10.0F + "</font>");
    
    reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<br>");
  }
  
  /**
   * Makes the same local-or-remote decision as run() without loading anything. The result is true
   * when CheckDataHolder's getAge() is 0. Otherwise, when the activity has valid data, it is true
   * only if every range starts at or after the first locally cached date. In all other cases,
   * including any exception, it is false.
   */
  public final boolean isLocalDataAvailable()
  {
    boolean localData;
    try
    {
      // The first BP date is looked up even on paths that return without using it, so a failure in
      // that lookup also produces false.
      localData = CheckDataHolder.getInstance().getAge() == 0;
      List ranges = buildQueryRanges();
      long firstBpDate = BpReportCache.getFirstBpDate(this.activity.getApplicationContext(), CheckDataHolder.getInstance().getReport().getUser().getId());
      if ((this.activity.hasValidData()) && (!localData))
      {
        // every range has to start within the locally cached data
        for (Object dr : ranges) {
          if (((DateRange)dr).getStartDate().getTime() < firstBpDate) {
            return false;
          }
        }
        return true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      localData = false;
    }
    return localData;
  }
  
  @Override
  public final void run()
  {
    // The helper is created inside the try and closed on both the success path and the error path.
    // The null check in the catch covers a failure in the constructor itself.
    DatabaseHelper dbHelper = null;
    try
    {
      dbHelper = new DatabaseHelper(this.activity.getApplicationContext());
      boolean useLocalData = CheckDataHolder.getInstance().getAge() == 0;
      
      List ranges = buildQueryRanges();
      
      UserInfo info = CheckDataHolder.getInstance().getReport().getUser();
      long firstBpDate = BpReportCache.getFirstBpDate(this.activity.getApplicationContext(), info.getId());
      
      long maxClearCacheDate;
      long clearCacheDate;
      if ((this.activity.hasValidData()) && (!useLocalData))
      {
        // clearCacheDate ends up as the earliest start among ranges that begin before the cache.
        // maxClearCacheDate is the latest end of any range. For example, ranges starting two days
        // before and on the first cached day make useLocalData false and pull clearCacheDate back
        // two days. Outside this branch, -1 disables the later cache write.
        clearCacheDate = firstBpDate;
        useLocalData = true;
        maxClearCacheDate = -1L;
        for (Object obj : ranges)
        {
          DateRange dr = (DateRange)obj;
          // ranges starting before the cached data have to be loaded from the server
          if (dr.getStartDate().getTime() < firstBpDate)
          {
            useLocalData = false;
            clearCacheDate = Math.min(clearCacheDate, dr.getStartDate().getTime());
          }
          if (dr.getEndDate().getTime() > maxClearCacheDate) {
            maxClearCacheDate = Math.max(dr.getEndDate().getTime(), maxClearCacheDate);
          }
        }
      }
      else
      {
        maxClearCacheDate = -1L;
        clearCacheDate = firstBpDate;
      }
      if (!useLocalData)
      {
        // Ranges whose labels already hold non-empty lists in extras are dropped. The index is
        // stepped back after each removal so the element that slid into its place is tested too.
        // The shortened list is also what the final cache step checks.
        for (int i = 0; i < ranges.size(); i++)
        {
          List rs = (List)this.activity.extras.get(((DateRange)ranges.get(i)).getLabel());
          if ((rs != null) && (rs.size() > 0))
          {
            ranges.remove(i);
            i--;
          }
        }
        if (ranges.size() > 0)
        {
          BPSyncClient client = new BPSyncClient();
          List dateList = new ArrayList();
          
          SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          for (Object obj : ranges)
          {
            DateRange dr = (DateRange)obj;
            // Each remaining range is sent as a begin and end timestamp plus its label as
            // "daysFlag". The returned map is merged into extras, where the helpers look up lists
            // by those same labels.
            Map dt = new HashMap();
            dt.put("beginDate", sdf2.format(dr.getStartDate()));
            dt.put("endDate", sdf2.format(dr.getEndDate()));
            
            dt.put("daysFlag", dr.getLabel());
            dateList.add(dt);
          }
          Map bpRcdMap = client.queryBPRecordsByDays(info.getRemoteUserId(), dateList);
          
          this.activity.extras.putAll(bpRcdMap);
        }
      }
      else
      {
        // The local path passes the full range list at once, and the grouped result is merged into
        // extras, overwriting lists already stored under the same labels.
        Map bpMap = dbHelper.loadBpRecordsByGroup(info.getId(), ranges);
        
        this.activity.extras.putAll(bpMap);
      }
      // The main list must exist at this point, because every branch below reads its size without
      // a null check.
      List records = (List)this.activity.extras.get(recordsKey());
      List cache = null;
      // When the ranges reach the current time or later, every list in extras is gathered,
      // including lists left by earlier tasks. This requires every value in extras to be a List.
      if (maxClearCacheDate >= new Date().getTime())
      {
        cache = new ArrayList();
        for (Iterator iter = this.activity.extras.keySet().iterator(); iter.hasNext();)
        {
          Object key = iter.next();
          cache.addAll((List)this.activity.extras.get(key));
        }
      }
      // mergeRecords fills the activity's dataMap. The code below reads its "merged" list and its
      // "indexes" map, and the chart uses the same map.
      BpReportCache.mergeRecords(records, this.activity.dataMap, this.reportType, this.groupSize, this.dayCount, this.beginDate);
      
      List mergedDatas = (List)this.activity.dataMap.get("merged");
      
      StringBuffer reportTextBuf = new StringBuffer();
      if ((this.reportType != 1) && (this.reportType != 2))
      {
        if ((this.reportType != 3) && (this.reportType != 4))
        {
          if ((this.reportType == 5) || (this.reportType == 6))
          {
            // The monthly branch checks the raw record count, not the merged count, before adding
            // the start-end, extremes and three-month lines.
            if (records.size() >= 3)
            {
              appendMonthStartEnd(reportTextBuf);
              appendWeeklyExtremes(reportTextBuf);
              appendThreeMonthTrend(reportTextBuf);
            }
          }
          else if (this.reportType == 7)
          {
            if (mergedDatas.size() >= 3)
            {
              List sorted = (List)this.activity.dataMap.get("merged");
              List sorted1 = new ArrayList();
              sorted1.addAll(sorted);
              // The yearly branch sorts a copy with MonthRecordComparator so dataMap's merged
              // order stays as it is for the chart. High and low are shown as month numbers, with
              // getMonth() + 1.
              Collections.sort(sorted1, new MonthRecordComparator(this));
              
              String str = this.activity.getResources().getString(R.string.bp_rpt_weekly_low_high_day);
              SimpleLineTabView vwSimpleTab = (SimpleLineTabView)this.activity.findViewById(R.id.vw_simple_line_tab);
              String currentPeriod = vwSimpleTab.getTabTitles()[vwSimpleTab.getSelectedIndex()];
              
              str = str.replace("${CUR_PERIOD}", currentPeriod);
              
              Record maxRd = (Record)sorted1.get(0);
              Record minRd = (Record)sorted1.get(sorted1.size() - 1);
              
              str = str.replace("${HIGH_DAY}", "<font color=" + this.goodColorTag + ">" + (maxRd.getCheckDate().getMonth() + 1) + this.activity.getResources().getString(R.string.lbl_month) + "</font>").replace("${LOW_DAY}", "<font color=" + this.goodColorTag + ">" + (minRd.getCheckDate().getMonth() + 1) + this.activity.getResources().getString(R.string.lbl_month) + "</font>");
              
              float countChange = 1000.0F * Math.abs(maxRd.getPtt() - minRd.getPtt()) / this.pressureScale;
              if ((minRd.getSbp() > 0.0F) && (maxRd.getSbp() > 0.0F)) {
                countChange = maxRd.getSbp() - minRd.getSbp();
              }
              str = str.replace("${HIGH_VALUE}", formatValuePair(maxRd.getSbp(), maxRd.getDbp())).replace("${LOW_VALUE}", formatValuePair(minRd.getSbp(), minRd.getDbp()));
              
              str = str.replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(countChange * 10.0F) / 10.0F + "</font>");
              
              reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<BR>");
            }
          }
          else if (this.reportType == 8)
          {
            if (mergedDatas.size() >= 2)
            {
              List sorted = (List)this.activity.dataMap.get("merged");
              Map indexMap = (Map)this.activity.dataMap.get("indexes");
              // The "index_" keys count days from the start of the range, so with dayCount 7 the
              // last three days are index_6, index_5 and index_4. The index map must be present.
              Integer todayIndex = (Integer)indexMap.get("index_" + (this.dayCount - 1));
              Integer lastIndex = (Integer)indexMap.get("index_" + (this.dayCount - 2));
              Integer prev2Index = (Integer)indexMap.get("index_" + (this.dayCount - 3));
              if ((todayIndex != null) && (lastIndex != null))
              {
                Record todayRecord = (Record)sorted.get(todayIndex.intValue());
                Record lastRecord = (Record)sorted.get(lastIndex.intValue());
                float countChange = 0.0F - 1000.0F * (todayRecord.getPtt() - lastRecord.getPtt()) / this.pressureScale;
                if ((todayRecord.getSbp() > 0.0F) && (lastRecord.getSbp() > 0.0F)) {
                  countChange = todayRecord.getSbp() - lastRecord.getSbp();
                }
                String template;
                if (countChange >= 15.0F) {
                  template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period_raise);
                } else {
                  template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period);
                }
                String str;
                if (Math.abs(countChange) > 1.0F)
                {
                  if (countChange < 0.0F) {
                    str = template.replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>");
                  } else {
                    str = template.replace("${TREND}", "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>");
                  }
                }
                else {
                  str = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period_smooth).replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_smooth) + "</font>");
                }
                // The type 8 branch fills fixed today and yesterday wording rather than period
                // names. ${MMHG} is the absolute change to one decimal.
                str = str.replace("${CUR_PERIOD}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_today) + "</font>").replace("${PREV_PERIOD}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_yestoday) + "</font>").replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(Math.abs(countChange) * 10.0F) / 10.0F + "</font>").replace("${CUR_AVG_VALUE}", formatValuePair(todayRecord.getSbp(), todayRecord.getDbp())).replace("${PREV_AVG_VALUE}", formatValuePair(lastRecord.getSbp(), lastRecord.getDbp()));
                
                reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<br>");
                if (prev2Index != null)
                {
                  Record prev2Record = (Record)sorted.get(prev2Index.intValue());
                  appendThreeDayTrend(todayRecord, lastRecord, prev2Record, reportTextBuf);
                }
              }
            }
            // The month trend and the extremes need at least 3 merged entries, one more than the
            // day-over-day comparison above.
            if (mergedDatas.size() >= 3)
            {
              appendMergedMonthTrend(reportTextBuf);
              appendWeeklyExtremes(reportTextBuf);
            }
          }
        }
        else if (mergedDatas.size() >= 2)
        {
          // The weekly branch sorts a copy with WeekRecordComparator, so dataMap's merged order
          // stays unchanged. High and low days are shown as weekday names via dataSet.formatDay.
          List sorted = new ArrayList();
          sorted.addAll((List)this.activity.dataMap.get("merged"));
          if (sorted.size() >= 3)
          {
            Collections.sort(sorted, new WeekRecordComparator(this));
            
            String str = this.activity.getResources().getString(R.string.bp_rpt_weekly_low_high_day);
            SimpleLineTabView vwSimpleTab = (SimpleLineTabView)this.activity.findViewById(R.id.vw_simple_line_tab);
            String currentPeriod = vwSimpleTab.getTabTitles()[vwSimpleTab.getSelectedIndex()];
            
            str = str.replace("${CUR_PERIOD}", currentPeriod).replace("${HIGH_DAY}", this.activity.dataSet.formatDay(((Record)sorted.get(0)).getCheckDate().getDay())).replace("${LOW_DAY}", this.activity.dataSet.formatDay(((Record)sorted.get(sorted.size() - 1)).getCheckDate().getDay()));
            Record maxRd = (Record)sorted.get(0);
            Record minRd = (Record)sorted.get(sorted.size() - 1);
            
            float countChange = 1000.0F * Math.abs(maxRd.getPtt() - minRd.getPtt()) / this.pressureScale;
            if ((minRd.getSbp() > 0.0F) && (maxRd.getSbp() > 0.0F)) {
              countChange = maxRd.getSbp() - minRd.getSbp();
            }
            str = str.replace("${HIGH_VALUE}", formatValuePair(maxRd.getSbp(), maxRd.getDbp())).replace("${LOW_VALUE}", formatValuePair(minRd.getSbp(), minRd.getDbp()));
            
            str = str.replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(countChange * 10.0F) / 10.0F + "</font>");
            
            reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<BR>");
          }
          List mergedDatas2 = (List)this.activity.dataMap.get("merged");
          Map indexMap = (Map)this.activity.dataMap.get("indexes");
          // The "day_" keys subtract from Date.getDay(), where Sunday is 0, so on a Monday the key
          // for two days back is "day_-1". All three indexes must be found before the trend is
          // added.
          Integer todayIndex = (Integer)indexMap.get("day_" + new Date().getDay());
          Integer yestodayIndex = (Integer)indexMap.get("day_" + (new Date().getDay() - 1));
          Integer prev2Index = (Integer)indexMap.get("day_" + (new Date().getDay() - 2));
          if ((todayIndex != null) && (yestodayIndex != null) && (prev2Index != null))
          {
            Record today = (Record)mergedDatas2.get(todayIndex.intValue());
            Record yestoday = (Record)mergedDatas2.get(yestodayIndex.intValue());
            Record prev2Day = (Record)mergedDatas2.get(prev2Index.intValue());
            
            appendThreeDayTrend(today, yestoday, prev2Day, reportTextBuf);
          }
          appendWeekComparison(reportTextBuf);
          appendHourlyExtremes(reportTextBuf);
        }
      }
      else
      {
        if (this.beginDate != null)
        {
          // The date header is added only when beginDate is set, so a daily report for the current
          // day starts directly with the comparison lines.
          SimpleDateFormat sdf3 = new SimpleDateFormat(this.activity.getResources().getString(R.string.report_list_date_short_format2));
          
          reportTextBuf.append(this.activity.getResources().getString(R.string.bp_trend_chart_date)).append(sdf3.format(this.beginDate == null ? new Date() : this.beginDate)).append("<br>");
        }
        if ((records.size() >= 2) && (mergedDatas.size() >= 2))
        {
          List todayList = (List)this.activity.extras.get(recordsKey());
          // The comparison takes the last two records of the raw day list, and both guards ensure
          // at least two exist. ${MMHG} is rounded to a whole number here, not to one decimal.
          Record today = (Record)todayList.get(todayList.size() - 1);
          Record yestoday = (Record)todayList.get(todayList.size() - 2);
          
          float countChange = 0.0F - 1000.0F * (today.getPtt() - yestoday.getPtt()) / this.pressureScale;
          if ((today.getSbp() > 0.0F) && (yestoday.getSbp() > 0.0F)) {
            countChange = today.getSbp() - yestoday.getSbp();
          }
          String template;
          if (Math.abs(countChange) >= 1.0F) {
            template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_time);
          } else {
            template = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_time_smooth);
          }
          String str;
          if (Math.abs(countChange) < 1.0F) {
            str = template.replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_smooth) + "</font>");
          }
          else {
            if (countChange < 0.0F) {
              str = template.replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>");
            } else {
              str = template.replace("${TREND}", "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>");
            }
          }
          // ${TEST_TIME} uses the "this test" wording only when the activity's class is exactly
          // BPTrendReportActivity. Subclasses get the "last test" wording.
          str = str.replace("${TEST_TIME}", this.activity.getResources().getString(this.activity.getClass().getName().equals(BPTrendReportActivity.class.getName()) ? R.string.bp_word_this_test : R.string.bp_word_last_test)).replace("${CUR_VALUE}", formatValuePair(today.getSbp(), today.getDbp())).replace("${PREV_VALUE}", formatValuePair(yestoday.getSbp(), yestoday.getDbp()));
          
          str = str.replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(Math.abs(countChange)) + "</font>");
          
          reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str).append("<br>");
          
          appendRecentHighNotice(reportTextBuf);
          
          List scaleredRecords = (List)this.activity.extras.get(recordsKey());
          List mergedRecords = (List)this.activity.dataMap.get("merged");
          int lastPeriod = BpReportCache.periodOf(new Date());
          // Period 1 has no earlier period on the same day, so the period-to-period line needs
          // lastPeriod of 2 or more. That also keeps the index lastPeriod − 2 into the period
          // names valid.
          if (lastPeriod > 1)
          {
            Record recordToday;
            Record recordYestoday;
            if (this.reportType == 1)
            {
              Map mergedDataMap = new HashMap();
              // Type 1 re-merges the raw day with mode 2, group size 6 and day count -1 to get
              // per-period entries. Type 2 uses the indexes already in dataMap. A missing index or
              // an index of -1 means that period has no entry, and then the line is skipped.
              BpReportCache.mergeRecords(scaleredRecords, mergedDataMap, 2, 6, -1, this.beginDate);
              
              Map indexes = (Map)mergedDataMap.get("indexes");
              List merged = (List)mergedDataMap.get("merged");
              Integer todayIndex = (Integer)indexes.get("period_" + lastPeriod);
              Integer yestodayIndex = (Integer)indexes.get("period_" + (lastPeriod - 1));
              if ((todayIndex == null) || (yestodayIndex == null) || (todayIndex.intValue() == -1) || (yestodayIndex.intValue() == -1))
              {
                recordYestoday = recordToday = null;
              }
              else
              {
                recordToday = (Record)merged.get(todayIndex.intValue());
                recordYestoday = (Record)merged.get(yestodayIndex.intValue());
              }
            }
            else
            {
              Map indexes = (Map)this.activity.dataMap.get("indexes");
              Integer todayIndex1 = (Integer)indexes.get("period_" + lastPeriod);
              Integer yestodayIndex1 = (Integer)indexes.get("period_" + (lastPeriod - 1));
              
              if ((todayIndex1 == null) || (yestodayIndex1 == null) || (todayIndex1.intValue() == -1) || (yestodayIndex1.intValue() == -1))
              {
                recordYestoday = recordToday = null;
              }
              else
              {
                recordToday = (Record)mergedRecords.get(todayIndex1.intValue());
                recordYestoday = (Record)mergedRecords.get(yestodayIndex1.intValue());
              }
            }
            if ((recordToday != null) && (recordYestoday != null))
            {
              // Follows the same rule as the other comparisons: the negated PTT change × 1000 /
              // pressureScale, replaced by the SBP difference when both entries have SBP.
              float countBaijilei = 0.0F - 1000.0F * (recordToday.getPtt() - recordYestoday.getPtt()) / this.pressureScale;
              if ((recordToday.getSbp() > 0.0F) && (recordYestoday.getSbp() > 0.0F)) {
                countBaijilei = recordToday.getSbp() - recordYestoday.getSbp();
              }
              String template1;
              if (countBaijilei >= 15.0F) {
                template1 = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period_raise);
              } else {
                template1 = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period);
              }
              String str1;
              if (Math.abs(countBaijilei) > 1.0F)
              {
                if (countBaijilei < 0.0F) {
                  str1 = template1.replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_drop) + "</font>");
                } else {
                  str1 = template1.replace("${TREND}", "<font color=" + this.raiseColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_raise) + "</font>");
                }
              }
              else {
                str1 = this.activity.getResources().getString(R.string.bp_rpt_daily_last_comp_period_smooth).replace("${TREND}", "<font color=" + this.goodColorTag + ">" + this.activity.getResources().getString(R.string.bp_word_smooth) + "</font>");
              }
              String[] stringArray2 = this.activity.getResources().getStringArray(R.array.bp_trend_periods);
              
              str1 = str1.replace("${CUR_PERIOD}", "<font color=" + this.goodColorTag + ">" + stringArray2[(lastPeriod - 1)] + "</font>").replace("${PREV_PERIOD}", "<font color=" + this.goodColorTag + ">" + stringArray2[(lastPeriod - 2)] + "</font>").replace("${CUR_AVG_VALUE}", formatValuePair(recordToday.getSbp(), recordToday.getDbp())).replace("${PREV_AVG_VALUE}", formatValuePair(recordYestoday.getSbp(), recordYestoday.getDbp()));
              
              str1 = str1.replace("${MMHG}", "<font color=" + this.valueColorTag + ">" + Math.round(Math.abs(countBaijilei) * 10.0F) / 10.0F + "</font>");
              
              reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(str1).append("<br>");
            }
          }
          // These three helpers run after the period comparison, each adding a line only when its
          // own data checks pass.
          appendSamePeriodComparison(reportTextBuf);
          appendThreeDayAverageTrend(reportTextBuf);
          appendHourlyExtremes(reportTextBuf);
        }
      }
      // With no text produced, a single "data less" line is stored, and the medical-history
      // setting is not looked up at all.
      if (reportTextBuf.length() == 0) {
        reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(this.activity.getResources().getString(R.string.bp_rpt_daily_data_less));
      } else {
        // The setting is read locally first. On a miss it is fetched by remote user id and saved
        // with id 0 and the local user id, so the next run finds it in the database.
        TimeSpan timeSpan = dbHelper.loadBpSetting(info.getId());
        if (timeSpan == null)
        {
          BPSyncClient client = new BPSyncClient();
          timeSpan = client.queryBPSetting(info.getRemoteUserId());
          if (timeSpan != null)
          {
            timeSpan.setUserId(info.getId());
            timeSpan.setId(0L);
            dbHelper.saveBpSetting(timeSpan);
          }
        }
        if ((timeSpan != null) && (timeSpan.getMedicalHistory() > 0)) {
          // The exact-class check picks between two remark texts. A subclass of
          // BPReportPTTChartActivity gets the second one.
          if (this.activity.getClass().equals(BPReportPTTChartActivity.class)) {
            reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(this.activity.getResources().getString(R.string.bp_trend_mediacl_remark));
          } else {
            reportTextBuf.append("--------&nbsp;<img src=bp_info_icon align=baseline>&nbsp;").append(this.activity.getResources().getString(R.string.bp_trend_mediacl_remark2));
          }
        }
      }
      // The UI is notified before the cache write below, so a failure there still sends message 2
      // after message 1 has already gone out.
      this.activity.dataMap.put("reportText", reportTextBuf.toString());
      this.activity.uiHandler.sendEmptyMessage(1);
      // store the downloaded records that are older than the local cache
      if ((clearCacheDate > 0L) && (this.activity.hasValidData()) && (maxClearCacheDate >= new Date().getTime()) && (ranges.size() > 0))
      {
        boolean deleteSuccess = true;
        for (Object obj : cache)
        {
          Record bpRecord = (Record)obj;
          if (bpRecord.getCheckDate().getTime() < firstBpDate) {
            try
            {
              // Any row with the same user and check time in seconds is deleted first, so saving
              // cannot leave a duplicate. The record is saved with the local user id and id 0,
              // then its id and remote user id are restored so the copy held in extras is
              // unchanged.
              dbHelper.execSql("delete from bp_record where user_id=? and check_date=?", new Object[] { Integer.valueOf(info.getId()), Long.valueOf(DatabaseHelper.dateToSeconds(bpRecord.getCheckDate())) });
              
              long updateTime = bpRecord.getId();
              bpRecord.setUserId(info.getId());
              bpRecord.setId(0L);
              dbHelper.saveBpRecord(bpRecord);
              bpRecord.setId(updateTime);
              bpRecord.setUserId(info.getRemoteUserId());
            }
            catch (Exception e)
            {
              deleteSuccess = false;
              e.printStackTrace();
            }
          }
        }
        if (deleteSuccess) {
          // The cache start is moved back to clearCacheDate only if every write succeeded. After
          // any failure, the old first date stays in place and those ranges keep being fetched
          // from the server.
          BpReportCache.resetBpCache(this.activity.getApplicationContext(), info.getId(), clearCacheDate, false);
        }
      }
      dbHelper.close();
    } catch (Exception e) {
      e.printStackTrace();
      if (dbHelper != null) {
        dbHelper.close();
      }
      // Any exception, including a ParseException from the range building, ends the task with
      // message 2. reportText is not updated on this path.
      this.activity.uiHandler.sendEmptyMessage(2);
    }
  }
}
