/*
 * Groups stored blood-pressure records for reports and keeps a per-user start date in the
 * "bpReport" preferences. mergeRecords removes adjacent exact duplicates, can keep only one
 * time-of-day period, and then collapses runs of records that share a bucket (period, day, week,
 * month or day offset) into averaged records. It fills the caller's map with "merged", "indexes"
 * and one "details_<id>" list per group. putIndexEntry labels each merged position, and periodOf
 * supplies the five time-of-day buckets that both use. resetBpCache rewrites the stored start date
 * and deletes the user's bp_record rows checked before it.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BpReportCache {
    /**
     * Maps the hour to a period: before 07:00 is 1, 07–10 is 2, 11–13 is 3, 14–17 is 4, and 18
     * onward is 5. For example, 13:59 gives 3 and 14:00 gives 4. The deprecated Date.getHours
     * reads the hour in the default time zone.
     */
    public static int periodOf(Date date) {
        int hours = date.getHours();
        if (hours < 7)
            return 1;
        if (hours < 11)
            return 2;
        if (hours < 14)
            return 3;
        if (hours < 18)
            return 4;
        return 5;
    }

    /**
     * Returns the stored first-measurement time in epoch milliseconds. When nothing is stored (0),
     * it stores the current time first and returns the current time.
     */
    public static long getFirstBpDate(Context context, int user_id) {
        SharedPreferences sp = context.getSharedPreferences("bpReport", 0);
        long date = sp.getLong("firstBpDate_" + user_id, 0L);
        if (date == 0L) {
            Editor editor = sp.edit();
            editor.putLong("firstBpDate_" + user_id, (new Date()).getTime());
            editor.commit();
            date = (new Date()).getTime();
        }
        return date;
    }

    /**
     * Records under a label key which merged position (size) belongs to the group that ends with
     * last. The label is the day of month for item 5, the weekday for 3 and 4, the period for 2,
     * the week of month for 6, the month 1–12 for 7 and yyyyMMdd for 8. Any other item, 1
     * included, adds nothing. A later group with the same label overwrites the earlier position.
     */
    private static void putIndexEntry(int item, Record last, Map hashmap, int size) {
        if (item == 5) {
            hashmap.put("date_" + last.getCheckDate().getDate(), Integer.valueOf(size));
        } else if (item == 3 || item == 4) {
            // Date.getDay gives 0 for Sunday through 6 for Saturday.
            hashmap.put("day_" + last.getCheckDate().getDay(), Integer.valueOf(size));
        } else if (item == 2) {
            hashmap.put("period_" + periodOf(last.getCheckDate()), Integer.valueOf(size));
        } else {
            Calendar calendar;
            if (item == 6) {
                calendar = Calendar.getInstance();
                calendar.setTime(last.getCheckDate());
                // WEEK_OF_MONTH depends on the default locale's first day of the week.
                hashmap.put("week_" + calendar.get(Calendar.WEEK_OF_MONTH), Integer.valueOf(size));
            } else if (item == 8) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                hashmap.put("index_" + sdf.format(last.getCheckDate()), Integer.valueOf(size));
            } else if (item == 7) {
                hashmap.put("month_" + (last.getCheckDate().getMonth() + 1), Integer.valueOf(size));
            }
        }
    }

    /**
     * Acts only when the stored first date is not later than date, or when flag forces it. With
     * nothing stored (0), a positive date therefore needs flag. check_date is compared in seconds
     * through DatabaseHelper.dateToSeconds, while date is in milliseconds.
     */
    public static void resetBpCache(Context context, int userId, long date, boolean flag) {
        SharedPreferences sp = context.getSharedPreferences("bpReport", 0);
        if (sp.getLong("firstBpDate_" + userId, 0L) >= date || flag) {
            Editor editor = sp.edit();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.i("BP", "setBpCacheDate=" + sdf.format(new Date(date)));
            editor.putLong("firstBpDate_" + userId, date);
            editor.commit();
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            databaseHelper.execSql("delete from bp_record where user_id=? and check_date<?", new Object[]{
                        Integer.valueOf(userId), Long.valueOf(DatabaseHelper.dateToSeconds(new Date(date)))
                    });
            databaseHelper.close();
        }
    }

    /**
     * Groups only adjacent records, so a list ordered by check date gives one group per bucket.
     * The list is changed in place: duplicates are removed, and when offset is not 6 it is
     * filtered. reportItem 1 returns this list as "merged" with no grouping, indexes or details.
     * datediff and date are used only for reportItem 8.
     */
    public static void mergeRecords(List list, Map result, int reportItem,
            int offset, int datediff, Date date) {
        // A record goes when it matches its predecessor's check time, SBP and DBP. The i--
        // re-tests the same position after the shift, so a run of three or more duplicates
        // collapses to one.
        for (int i = 1; i < list.size(); i++)
            if (((Record) list.get(i)).getCheckDate().getTime() == ((Record) list.get(i - 1)).getCheckDate().getTime() && ((Record) list.get(i)).getSbp() == ((Record) list.get(i - 1)).getSbp() && ((Record) list.get(i)).getDbp() == ((Record) list.get(i - 1)).getDbp()) {
                list.remove(i);
                i--;
            }

        if (reportItem == 1) {
            result.put("merged", list);
        } else {
            List merged = new ArrayList();
            HashMap indexes = new HashMap();
            int lastIndex = -1;
            float total_bmi = 0.0F;
            float avgBmi = 0.0F;
            float total_weight = 0.0F;
            float avgWeight = 0.0F;
            float total_height = 0.0F;
            float avgHeight = 0.0F;
            Record last = null;
            List details = new ArrayList();
            List listData = new ArrayList();
            // offset 6 keeps every period. Any other value keeps only records whose periodOf
            // equals it, so a value outside 1–5 empties the list.
            if (offset != 6) {
                for (int k = 0; k < list.size(); k++) {
                    Record record = (Record) list.get(k);
                    if (offset == periodOf(record.getCheckDate()))
                        listData.add(record);
                }

                list.clear();
                list.addAll(listData);
            }
            // Consecutive records with the same index are collapsed into one record holding their
            // average PTT, SBP and DBP. The avg* variables hold counts.
            for (int i = 0; i < list.size(); i++) {
                Record record = (Record) list.get(i);
                Date record_date = record.getCheckDate();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(record_date);
                // index names the bucket: the period for item 2, and YYYY*10000 + zero-based
                // month*100 + day for items 3–5. It is YYYY*100 + WEEK_OF_YEAR for 6, YYYY*100 +
                // month for 7, a day offset for 8, and 0 for anything else, which puts every
                // record in one group.
                int index;
                if (reportItem == 2) {
                    index = periodOf(record_date);
                } else {
                    if (reportItem == 3 || reportItem == 4 || reportItem == 5)
                        index = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
                    else if (reportItem == 6)
                        index = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.WEEK_OF_YEAR);
                    else if (reportItem == 7)
                        index = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH);
                    else if (reportItem == 8) {
                        int thisDateIndex = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
                        Calendar current = Calendar.getInstance();
                        // With datediff > 0, index = datediff - (packed today - packed record day)
                        // - 1. With datediff 7, a record from today gets 6, and one from the day
                        // before in the same month gets 5.
                        if (datediff > 0)
                            index = datediff - (current.get(Calendar.YEAR) * 10000 + current.get(Calendar.MONTH) * 100 + current.get(Calendar.DAY_OF_MONTH) - thisDateIndex) - 1;
                        else {
                            // Without datediff, the offset is counted from the packed value of the
                            // given date instead of today.
                            current.setTime(date);
                            index = thisDateIndex - (current.get(Calendar.YEAR) * 10000 + current.get(Calendar.MONTH) * 100 + current.get(Calendar.DAY_OF_MONTH));
                        }
                    } else
                        index = 0;
                }
                // A change of bucket closes the group collected so far.
                if (index != lastIndex) {
                    // A null last record marks that no group is open yet. The previous group is
                    // flushed before a new one starts.
                    if (last != null) {
                        // The averaged record takes the id and check date of the group's last
                        // record. Each group holds at least one record, so the counts used as
                        // divisors are never zero.
                        Record new_record = new Record();
                        new_record.setId(last.getId());
                        new_record.setPtt(total_bmi / avgBmi);
                        new_record.setSbp(total_weight / avgWeight);
                        new_record.setDbp(total_height / avgHeight);
                        new_record.setCheckDate(last.getCheckDate());
                        merged.add(new_record);
                        result.put("details_" + last.getId(), details);
                        // merged.size() - 1 is the position of the record just added, which is the
                        // position that indexes maps the label to.
                        putIndexEntry(reportItem, last, indexes, merged.size() - 1);
                    }
                    // The sums and counts are reset, and a new details list is started; the
                    // previous list stays in result under its key.
                    total_bmi = 0.0F;
                    avgBmi = 0.0F;
                    total_weight = 0.0F;
                    avgWeight = 0.0F;
                    total_height = 0.0F;
                    avgHeight = 0.0F;
                    details = new ArrayList();
                } else {
                    index = lastIndex;
                }
                total_bmi += record.getPtt();
                avgBmi += 1.0F;
                total_weight += record.getSbp();
                avgWeight += 1.0F;
                total_height += record.getDbp();
                avgHeight += 1.0F;
                details.add(record);
                // The last record closes its own group here, because no later change of index will
                // flush it. Without this step the final group would be lost. For a single-record
                // list this is the only flush.
                if (i == list.size() - 1) {
                    Record new_record = new Record();
                    new_record.setId(record.getId());
                    new_record.setPtt(total_bmi / avgBmi);
                    new_record.setSbp(total_weight / avgWeight);
                    new_record.setDbp(total_height / avgHeight);
                    new_record.setCheckDate(record.getCheckDate());
                    merged.add(new_record);
                    result.put("details_" + record.getId(), details);
                    putIndexEntry(reportItem, record, indexes, merged.size() - 1);
                }
                // last and lastIndex are updated after the flush checks, so the next iteration
                // compares against this record's bucket.
                last = record;
                lastIndex = index;
            }

            // When filtering left nothing, "indexes" and "merged" are still stored, empty.
            result.put("indexes", indexes);
            result.put("merged", merged);
        }
    }

}
