/*
 * Loads blood-pressure classification ranges from the bp_config XML resource, looks them up by
 * value or level, and builds remark views for a record. Each range element becomes a Reading with
 * its fields reused: systolic holds 1 for sbp and 2 for anything else, confidence the level,
 * diastolic the inclusive min, pulse the exclusive max and label the colour text. showRemarks
 * merges the systolic and diastolic lookups into one level, writes it to the record and appends
 * text views chosen by that level.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BpRangeConfig {

    /**
     * Kept in document order, which decides which range each lookup fallback returns.
     */
    private List ranges = new ArrayList();

    public BpRangeConfig(Context context) {
        XmlResourceParser xPull = context.getResources()
                .getXml(R.xml.bp_config);

        try {
            // Each event is checked before next() advances, and the loop ends at END_DOCUMENT.
            while (xPull.getEventType() != XmlPullParser.END_DOCUMENT) {

                if (xPull.getEventType() == XmlPullParser.START_TAG) {

                    if (xPull.getName().equals("range")) {
                        Reading range = new Reading();
                        range.setSystolic("sbp".equals(xPull.getAttributeValue(
                                null, "for")) ? 1 : 2);
                        // A missing or non-numeric level, min or max makes parseInt throw; the
                        // catch then stops parsing but keeps the ranges already added.
                        range.setConfidence(Integer.parseInt(xPull
                                .getAttributeValue(null, "level")));
                        range.setDiastolic(Integer.parseInt(xPull
                                .getAttributeValue(null, "min")));
                        range.setPulse(Integer.parseInt(xPull
                                .getAttributeValue(null, "max")));
                        range.setLabel(xPull.getAttributeValue(null, "color"));
                        ranges.add(range);
                    }
                }
                xPull.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            xPull.close();
        }
    }

    /**
     * Rounds the value to a whole number, then tries three passes within one series (1 systolic, 2
     * diastolic). The first pass wants min <= value < max. The second takes the first range in
     * list order whose min is at or above the value, covering values below or between ranges. The
     * third takes the last range of the series, covering values past every max. With sbp ranges
     * 90-120 then 120-140, 119.6 rounds to 120 and gets the second, 80 gets the first and 150 the
     * second. Null means the series has no ranges.
     */
    public Reading findRangeByValue(float value, int systolic) {

        float value1 = Math.round(value);

        for (Iterator iterator = ranges.iterator(); iterator.hasNext(); ) {
            Reading range = (Reading) iterator.next();
            if (range.getSystolic() == systolic &&
                    value1 >= range.getDiastolic() &&
                    value1 < range.getPulse())
                return range;
        }

        for (Iterator iterator = ranges.iterator(); iterator.hasNext(); ) {
            Reading range = (Reading) iterator.next();
            if (range.getSystolic() == systolic && value1 <= range.getDiastolic())
                return range;
        }

        for (int i = ranges.size() - 1; i >= 0; i--) {
            Reading range = (Reading) ranges.get(i);
            if (range.getSystolic() == systolic)
                return range;
        }

        return null;
    }

    public Reading findRangeByLevel(int level, int systolic) {
        for (Iterator iterator = ranges.iterator(); iterator.hasNext(); ) {
            Reading range = (Reading) iterator.next();
            if (range.getSystolic() == systolic && range.getConfidence() == level)
                return range;
        }
        return null;
    }

    /**
     * Returns the same list object, so changes made by a caller affect later lookups.
     */
    public List getRanges() {
        return ranges;
    }

    /**
     * Adds one white 17sp line rendered from HTML, with images loaded by the ChartUtils image
     * getter. Every line after the first is preceded by a 1dp divider with 5dp margins.
     */
    private static void appendRemarkView(LinearLayout ll, String remark) {

        if (ll.getChildCount() > 0) {

            LinearLayout ll1 = new LinearLayout(ll.getContext());

            ll1.setBackgroundColor(ll.getContext().getResources().getColor(
                    R.color.disease_list_item_divider));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, (int) (1 * ll
                    .getContext().getResources().getDisplayMetrics().density));
            int margin = (int) (5 * ll.getContext().getResources()
                    .getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin);
            ll1.setLayoutParams(params);
            ll.addView(ll1);
        }
        TextView title = new TextView(ll.getContext());
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setText(Html.fromHtml(remark, ChartUtils.createHtmlImageGetter(ll.getContext()), null));
        ll.addView(title);
    }

    /**
     * Classifies sbp in series 1 and dbp in series 2. The level stored on the record is the higher
     * of the two, or 0 if either is 0, so levels 2 and 1 give 2 while 3 and 0 give 0. A zero
     * reading shows only the not-initialised text instead of remarks.
     */
    public void showRemarks(LinearLayout ll, Record record) {
        // 动态生成评述控件和内容
        Reading r1 = findRangeByValue(record.getSbp(), 1);
        Reading r2 = findRangeByValue(record.getDbp(), 2);

        int max = Math.max(r1.getConfidence(), r2.getConfidence());
        if (r1.getConfidence() == 0 || r2.getConfidence() == 0)
            max = 0;

        record.setLevel(max); // 设置脉象正常度

        Context context = ll.getContext();

        if (record.getSbp() == 0 || record.getDbp() == 0)
            appendRemarkView(ll, context.getResources().getString(
                    R.string.bp_report_not_init));
        else {
            // In the range remark each placeholder becomes the reading minus or plus 5, rounded,
            // so sbp 128.4 gives 123 and 133.
            String remarks[] = context.getResources().getStringArray(
                    R.array.arr_bp_level_remark);

            // Levels beyond the remark array reuse its last entry.
            if (max >= remarks.length)
                max = remarks.length - 1;

            // 范围评述
            appendRemarkView(
                    ll,
                    "&nbsp;<img src=\"assets://images/info_icon.png?width=20&height=20\">&nbsp;"
                            + context.getResources().getString(
                            R.string.bp_record_remark)
                            .replace("${SBP1}", "<big>" + ChartUtils.floatToString((float) Math.round(record.getSbp() - 5)) + "</big>")
                            .replace("${SBP2}", "<big>" + ChartUtils.floatToString((float) Math.round(record.getSbp() + 5)) + "</big>")
                            .replace("${DBP1}", "<big>" + ChartUtils.floatToString((float) Math.round(record.getDbp() - 5)) + "</big>")
                            .replace("${DBP2}", "<big>" + ChartUtils.floatToString((float) Math.round(record.getDbp() + 5)) + "</big>"));

            appendRemarkView(ll,
                    "&nbsp;<img src=\"assets://images/info_icon.png?width=20&height=20\">&nbsp;" + remarks[max]);

            // 高级提示
            if (record.getLevel() == 2) {
                appendRemarkView(ll,
                        "&nbsp;<img src=\"assets://images/info_icon.png?width=20&height=20\">&nbsp;"
                                + context.getResources().getString(R.string.bp_level_remark_2));
            }

            if (record.getLevel() == 3) {
                appendRemarkView(ll,
                        "&nbsp;<img src=\"assets://images/info_icon.png?width=20&height=20\">&nbsp;"
                                + context.getResources().getString(R.string.bp_level_remark_3));
            }

            // Level 0, or 3 and above, also loads the user's setting, and the clinical note is
            // added only when its medical history value is positive.
            if (record.getLevel() == 0 || record.getLevel() >= 3) {
                // 临床建议
                DatabaseHelper helper = new DatabaseHelper(context);
                if (helper.loadBpSetting(CheckDataHolder.getInstance().getReport().getUser().getId()).getMedicalHistory() > 0) {
                    appendRemarkView(
                            ll,
                            "&nbsp;<img src=\"assets://images/info_icon.png?width=20&height=20\">&nbsp;"
                                    + context.getResources().getString(
                                    R.string.bp_trend_mediacl_remark2));
                }
                helper.close();
            }
        }
    }

}
