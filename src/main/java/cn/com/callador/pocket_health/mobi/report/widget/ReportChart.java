/*
 * Draws a line chart of per-group average readings (oxygen, heart rate or body temperature, picked
 * by the data type string) from a list of Measurement records, and reports taps on its points to a
 * Handler. Callers set the data type and mode first, then the records: setRecords groups them and
 * counts groups and abnormal groups, and that count drives the measured width. onDraw repeats the
 * same grouping twice, once to find the value range and once to plot. It renders everything into a
 * cached bitmap and fills the points list. onTouch maps a tap back to a point using the spacing
 * and points left by the last draw, posts its details, and drops the bitmap when the selection
 * changes.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportChart extends View implements View.OnTouchListener {

    /**
     * Static map from rule kind to the color value found for it, shared by every ReportChart;
     * isAbnormal fills it on the first lookup of a kind and nothing in this class clears it.
     */
    private static Map colorCache = new HashMap();

    private List records;

    private String dataType;

    /**
     * Number of non-empty groups found by setRecords; getPreferredSize and onDraw size the columns
     * from it.
     */
    private int pointCount = 0;

    /**
     * Groups with at least one valid reading judged abnormal; recomputed on each setRecords.
     */
    private int abnormalCount;

    /**
     * Incremented on the same condition as the group count, so it equals pointCount after
     * setRecords.
     */
    private int dayCount;

    /**
     * Grouping mode: 1 gives each record its own point, 2 merges consecutive records sharing a
     * month-day, and any other value merges all remaining records into one group.
     */
    private int mode;

    /**
     * ChartPoint objects for the plotted groups in drawing order, rebuilt only when the bitmap is
     * regenerated; onTouch indexes into it.
     */
    private List points = new ArrayList();

    /**
     * Horizontal distance between points, computed in onDraw and reused by onTouch, so it is zero
     * until the first draw.
     */
    private float columnSpacing;

    private Handler handler;

    /**
     * Index into points of the tapped point, or -1 for none.
     */
    private int selectedIndex = -1;

    /**
     * Cached rendering of the whole chart; it is rebuilt only while null, so data or mode changes
     * appear only after recycleBitmap.
     */
    private Bitmap chartBitmap = null;

    /**
     * Requested height in pixels; zero means derive it from the screen height.
     */
    private int chartHeight;

    public final int getChartHeight() {
        return chartHeight;
    }

    public final void setChartHeight(int chartHeight) {
        this.chartHeight = chartHeight;
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Needs mode and dataType set beforehand, since the grouping reads mode and getMinValue
     * dereferences dataType. Example in mode 2 with dates 03-01, 03-01, 03-02: groups are records
     * 0–1 and record 2, so pointCount is 2 if both have valid readings.
     */
    public final void setRecords(List records) {
        this.records = records;
        int startIndex = 0;
        int endIndex = 0;
        SimpleDateFormat format = new SimpleDateFormat("MM-dd");
        abnormalCount = 0;
        dayCount = 0;
        int groupCount = 0;
        String previous = "";
        // Each pass finds the group starting at startIndex; setting startIndex to endIndex before
        // the loop increment makes the next group begin right after this one.
        for (; startIndex < this.records.size(); startIndex++) {
            String current = format.format(((Measurement) this.records.get(startIndex)).getCheckDate());
            endIndex = startIndex;
            // Looks ahead for the group end: in mode 1 the first look-ahead breaks at once,
            // leaving endIndex at startIndex; in mode 2 it stops before the first record whose
            // month-day differs; otherwise it runs to the last record. The year is not part of the
            // key.
            for (int i = startIndex + 1; i < this.records.size(); i++) {
                previous = format.format(((Measurement) this.records.get(i)).getCheckDate());
                if (mode == 1 || (mode == 2 && !previous.equals(current))) {
                    endIndex = i - 1;
                    break;
                }
                if (i == this.records.size() - 1) {
                    endIndex = i;
                    break;
                }
            }
            float totalValue = 0;
            float count = 0;
            boolean isAbnormal = false;
            // Only readings at or above the type's minimum count toward the average and the
            // abnormal flag.
            for (int i = startIndex; i <= endIndex; i++) {
                float v = this.getRecordValue((Measurement) this.records.get(i));
                if (v >= this.getMinValue()) {
                    totalValue += v;
                    count++;
                    if (isAbnormal((Measurement) this.records.get(i))) {
                        isAbnormal = true;
                    }
                }
            }
            float avgValue = count == 0 ? 0 : totalValue / count;

            // A zero average means no valid reading in the group; the group is not counted and
            // scanning restarts at the record after startIndex.
            if (avgValue != 0) {
                dayCount++;
                if (isAbnormal) {
                    abnormalCount++;
                }
                groupCount++;
            } else {
                endIndex = startIndex;
            }
            startIndex = endIndex;
        }
        pointCount = groupCount;
    }

    public final List getRecords() {
        return records;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Wraps the cached chart bitmap with ChartUtils.tileBackground; before the first draw, or
     * after recycleBitmap, the bitmap passed is null.
     */
    public final Bitmap exportBitmap() {
        Bitmap bitmap = ChartUtils.tileBackground(getContext(), chartBitmap);
        return bitmap;
    }

    /**
     * Recycles and forgets the cached bitmap so the next onDraw regenerates it from the current
     * records, mode and selection; exceptions from recycle are only printed.
     */
    public final void recycleBitmap() {
        if (chartBitmap != null) {
            try {
                chartBitmap.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        chartBitmap = null;
    }

    public final int getAbnormalCount() {
        return abnormalCount;
    }

    public final int getDayCount() {
        return dayCount;
    }

    /**
     * Each constructor registers the view as its own touch listener, so taps reach onTouch.
     */
    public ReportChart(Context context) {
        super(context);
        this.setOnTouchListener(this);
    }

    public ReportChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    public ReportChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnTouchListener(this);
    }


    /**
     * Width allows 2 text heights for the axis labels plus pointCount + 2 columns of 1.8 text
     * heights, but never less than the screen width. Example: with a text height of 40 px and 10
     * points, 80 + 12 × 72 = 944 px, so a 1080 px screen gives 1080. Height is chartHeight, or the
     * screen height less 110 dp when that is zero.
     */
    public final int[] getPreferredSize() {
        Paint paint = new Paint();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        paint.setTextSize(16 * dm.density);

        // Text height at 16 dp; the same unit is recomputed in onDraw and onTouch so all three
        // agree on the layout.
        float height = paint.getFontMetrics().bottom - paint.getFontMetrics().top;

        float width = 2 * height + (pointCount + 2) * 1.8f * height;
        if (width < dm.widthPixels) {
            width = getResources().getDisplayMetrics().widthPixels;
        } else {
            width = (int) (2 * height + (pointCount + 2) * 1.8f * height);
        }

        height = chartHeight == 0 ? (dm.heightPixels - 110 * dm.density) : chartHeight;
        return new int[] { (int) width, (int) height };
    }

    /**
     * Lowest accepted reading per data type; readings below it are dropped from averages, and it
     * is also the floor of the plotted range. Unknown types give 0.
     */
    private float getMinValue() {
        return dataType.equals("oxygen") ? 70
                : dataType.equals("heart_rate") ? 40
                        : dataType.equals("body_temperature") ? 36 : 0;
    }

    /**
     * Ceiling of the plotted range per data type, and the upper bound sent with a tap; unknown
     * types give 0.
     */
    private float getMaxValue() {
        return dataType.equals("oxygen") ? 100
                : dataType.equals("heart_rate") ? 250
                        : dataType.equals("body_temperature") ? 42 : 0;
    }

    private float getRecordValue(Measurement record) {
        return dataType.equals("oxygen") ? record.getOxygen()
                : dataType.equals("heart_rate") ? record.getHeartRate()
                        : dataType.equals("body_temperature") ? record.getBodyTemperature() : 0;
    }

    /**
     * Builds the y-axis tick values for the padded range, with rules per data type; an unknown
     * type yields an empty list.
     */
    private List getTickValues(float min, float max) {
        List dist = new ArrayList();
        if (dataType.equals("oxygen")) {
            // Oxygen ticks are multiples of 5 from 70 inside min to max; for example min 85 and
            // max 100 give 85, 90, 95, 100.
            for (float i = 70; i <= max + 10; i += 5) {
                if (i >= min && i <= max) {
                    dist.add(i);
                }
            }
            // When the range lies within 90 to 100 the ticks switch to every integer from 90 to
            // 99. Since onDraw forces the oxygen min to at most 90 and the max to 100, this
            // happens only when min is exactly 90.
            if (min >= 90 && max <= 100) {
                dist.clear();

                for (float i = 90; i < 100; i += 1) {
                    dist.add(i);
                }
            }
        } else if (dataType.equals("heart_rate")) {
            // The step depends on the span: up to 10 gives 1, 50 to 75 gives 10, over 75 gives 25,
            // anything else 5. Example: a range of 71.9 to 73.1 spans 1.2, so step 1 and ticks 72
            // and 73.
            int step = 5;
            if (max - min <= 10) {
                step = 1;
            } else if (max - min >= 50 && max - min <= 75) {
                step = 10;
            } else if (max - min > 75) {
                step = 25;
            }
            // Ticks start at 40 and step upward; the i < max + step test always holds inside this
            // loop, so only the i >= min test filters.
            for (float i = 40; i <= max; i += step) {
                if (i >= min && i < max + step) {
                    dist.add(i);
                }
            }
        } else if (dataType.equals("body_temperature")) {
            // Temperature ticks go in 0.5 steps from 36 up to the smaller of 42 and max + 2,
            // keeping only those no more than half a degree above max.
            float start = 36f;
            for (float i = start; i <= Math.min(42, max + 2); i += 0.5f) {
                if (i <= max + 0.5) {
                    dist.add(i);
                }
            }
        }
        return dist;
    }

    /**
     * Judges a reading by its rule kind for the current data type: the kind's color is the
     * getSortOrder value of the last matching rule in CheckDataHolder, or good_color if none
     * matches, and anything other than good_color counts as abnormal. Results are cached per kind
     * in colorCache.
     */
    private boolean isAbnormal(Measurement dataValue) {
        boolean abnormal = false;

        int kind = 0;
        if (dataType.equals("oxygen")) {
            kind = dataValue.getOxygenRuleId();
        } else if (dataType.equals("heart_rate")) {
            kind = dataValue.getHeartRateRuleId();
        } else if (dataType.equals("body_temperature")) {
            kind = dataValue.getTemperatureRuleId();
        }
        Object colorCacheValue = colorCache.get(kind);
        int color = 0;
        if (colorCacheValue == null) {
            color = getResources().getColor(R.color.good_color);
            // Every rule is scanned without breaking, so when several share a kind the last one
            // wins.
            for (int i = 0; i < CheckDataHolder.getInstance().getRules().size(); i++) {
                if (((CheckData) CheckDataHolder.getInstance().getRules().get(i)).getKind() == kind) {
                    color = ((CheckData) CheckDataHolder.getInstance().getRules().get(i)).getSortOrder();
                }
            }
            colorCache.put(kind, color);
        } else {
            color = (Integer) colorCacheValue;
        }

        if (color != getResources().getColor(R.color.good_color)) {
            abnormal = true;
        }
        return abnormal;
    }

    @SuppressWarnings("static-access")
    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            super.onDraw(canvas);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // All chart content goes into chartBitmap, built once and then drawn; points is
            // cleared here so it is rebuilt in step with the bitmap.
            if (chartBitmap == null) {
                chartBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(chartBitmap);
                points.clear();
                DisplayMetrics dm = getResources().getDisplayMetrics();

                paint.setStrokeWidth(3);

                paint.setColor(getResources().getColor(R.color.report_chart_mark_color));
                paint.setTextSize(16 * dm.density);
                paint.setStyle(Paint.Style.STROKE);
                float height = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
                // The y axis runs from one text height below the top to two above the bottom; the
                // x axis runs along that bottom line, leaving room for the day and month labels
                // below it.
                bitmapCanvas.drawLine(2 * height, height, 2 * height, getHeight() - 2 * height, paint);
                bitmapCanvas.drawLine(2 * height, getHeight() - 2 * height, getWidth() - 10, getHeight() - 2 * height,
                        paint);

                SimpleDateFormat format = new SimpleDateFormat("MM-dd");
                // These are start values for the min/max search; left unchanged, they mean no
                // group had a valid reading and are replaced by the type limits below.
                float minValue = 65536;
                float maxValue = 0;

                int index = 0;
                int startIndex = 0;
                int endIndex = 0;
                // Default column width is 1.8 text heights; when all columns would not fill the
                // view, the width past the y axis is divided into pointCount + 1 parts. Example:
                // text height 40, 5 points, width 1080: 72 × 6 + 80 = 512 < 1080, so the spacing
                // becomes 1000 / 6 ≈ 166.7.
                columnSpacing = 1.8f * height;
                if (columnSpacing * (pointCount + 1) + 2 * height < getWidth()) {
                    columnSpacing = (getWidth() - 2 * height) / (pointCount + 1);
                }
                // First pass repeats the grouping of setRecords only to find the lowest and
                // highest group average.
                for (; startIndex < records.size(); startIndex++) {
                    String current = format.format(((Measurement) records.get(startIndex)).getCheckDate());
                    endIndex = startIndex;
                    for (int i = startIndex + 1; i < records.size(); i++) {
                        String previous = format.format(((Measurement) records.get(i)).getCheckDate());
                        if (mode == 1 || (mode == 2 && !previous.equals(current))) {
                            endIndex = i - 1;
                            break;
                        }
                        if (i == records.size() - 1) {
                            endIndex = i;
                            break;
                        }
                    }

                    float totalValue = 0;
                    float count = 0;
                    for (int i = startIndex; i <= endIndex; i++) {
                        float v = this.getRecordValue((Measurement) records.get(i));
                        if (v >= this.getMinValue()) {
                            totalValue += v;
                            count++;
                        }
                    }
                    float avgValue = count == 0 ? 0 : totalValue / count;

                    if (avgValue != 0) {
                        minValue = avgValue < minValue ? avgValue : minValue;
                        maxValue = avgValue > maxValue ? avgValue : maxValue;
                    } else {
                        endIndex = startIndex;
                    }
                    startIndex = endIndex;
                }

                // Widens a flat range by one so the later divisions by maxValue - minValue are not
                // by zero.
                if (minValue == maxValue) {
                    maxValue++;
                }

                // Clamps the range into the type's limits.
                if (minValue == 65536 || minValue < this.getMinValue()) {
                    minValue = this.getMinValue();
                }

                if (maxValue == 0 || maxValue > this.getMaxValue()) {
                    maxValue = this.getMaxValue();
                }

                // Pads each end by 10% of the range. Example: one heart-rate point of 72 gives 72
                // to 73, then 71.9 to 73.1.
                float d = (maxValue - minValue) * 0.1f;
                minValue -= d;
                maxValue += d;

                // Oxygen always shows up to 100 and down to at least 90; temperature always starts
                // at 36 and reaches at least 39.
                if (dataType.equals("oxygen")) {
                    minValue = Math.min(90, minValue);
                    maxValue = 100;
                } else if (dataType.equals("body_temperature")) {
                    maxValue = Math.max(39, maxValue);
                    minValue = 36;
                }
                List ticks = getTickValues(minValue, maxValue);

                // Plot height between the top margin and the x axis; values map linearly so
                // minValue lands on the x axis and maxValue one text height below the top.
                float h = getHeight() - 3 * height;

                for (int i = 0; i < ticks.size(); i++) {
                    float tick = (Float) ticks.get(i);
                    float baseY = height + h - (tick - minValue) * h / (maxValue - minValue);

                    paint.setColor(getResources().getColor(R.color.report_chart_mark_color));

                    // Grid lines are skipped for ticks at or below the x axis, but their labels
                    // are still drawn.
                    if (baseY < getHeight() - 2 * height) {
                        paint.setStrokeWidth(1);
                        bitmapCanvas.drawLine(2 * height + 1, baseY, getWidth() - 20, baseY, paint);
                    }
                    paint.setStrokeWidth(1);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setColor(getResources().getColor(R.color.report_chart_label_color));
                    float x2 = 2 * height - 3;
                    float y2 = baseY;
                    ChartUtils.drawAlignedText(bitmapCanvas, paint, ChartUtils.floatToString(tick), x2, y2, 2);
                }

                // Unit label at the top of the y axis; an unknown type gets an empty string.
                String unit = dataType.equals("oxygen") ? "%"
                        : dataType.equals("heart_rate") ? "bpm"
                                : dataType.equals("body_temperature") ? getResources().getString(
                                        R.string.temp_unit) : "";
                paint.setTextAlign(Paint.Align.RIGHT);
                ChartUtils.drawAlignedText(bitmapCanvas, paint, unit, 2 * height - 5, height, 3);
                paint.setStyle(Paint.Style.FILL);

                // Filled triangle heads on the top of the y axis and the right end of the x axis.
                Path p = new Path();
                p.moveTo(2 * height - 6, height);
                p.lineTo(2 * height + 6, height);
                p.lineTo(2 * height + 6, height);
                p.lineTo(2 * height, height - 18);
                p.lineTo(2 * height - 6, height);
                bitmapCanvas.drawPath(p, paint);

                p = new Path();
                p.moveTo(getWidth() - 18, getHeight() - 2 * height - 6);
                p.lineTo(getWidth() - 18, getHeight() - 2 * height + 6);
                p.lineTo(getWidth(), getHeight() - 2 * height);
                p.lineTo(getWidth() - 18, getHeight() - 2 * height - 6);
                bitmapCanvas.drawPath(p, paint);

                // lastX and lastY of -1 mean no point has been drawn yet, so the first point gets
                // no connecting line; lastMonth of -1 forces a month label on the first point.
                float lastX = -1;
                float lastY = -1;
                int lastMonth = -1;
                float baseX = 0;
                float baseY = 0;
                index = 0;

                SimpleDateFormat dayFormat = new SimpleDateFormat("dd"
                        + getResources().getString(R.string.lbl_date));
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                startIndex = 0;
                endIndex = 0;
                // Second pass over the same groups draws each point, records it in points and
                // labels the x axis; the label uses the date of the group's first record.
                for (; startIndex < records.size(); startIndex++) {
                    Date myDate = ((Measurement) records.get(startIndex)).getCheckDate();
                    String current = format.format(myDate);
                    endIndex = startIndex;
                    for (int i = startIndex + 1; i < records.size(); i++) {
                        String previous = format.format(((Measurement) records.get(i)).getCheckDate());
                        if (mode == 1 || (mode == 2 && !previous.equals(current))) {
                            endIndex = i - 1;
                            break;
                        }
                        if (i == records.size() - 1) {
                            endIndex = i;
                            break;
                        }
                    }

                    float totalValue = 0;
                    float count = 0;
                    String indices = "";
                    boolean isAbnormal = false;
                    for (int i = startIndex; i <= endIndex; i++) {
                        float v = this.getRecordValue((Measurement) records.get(i));
                        if (v >= this.getMinValue()) {
                            totalValue += v;
                            count++;
                            // Collects the record positions of the valid readings as a
                            // comma-separated string, such as "3,4,6", which onTouch passes on to
                            // the handler.
                            indices += (indices.length() == 0 ? "" : ",") + i;

                            isAbnormal = isAbnormal || isAbnormal((Measurement) records.get(i));
                        }
                    }
                    // Dividing by 1 when no reading is valid still yields 0, so the empty-group
                    // branch below is taken.
                    float avgValue = totalValue / (count == 0 ? 1 : count);

                    if (avgValue != 0) {
                        // Point k sits at 2 text heights plus k + 1 columns; onTouch inverts this
                        // formula.
                        baseX = 2 * height + (index + 1) * columnSpacing;
                        baseY = height + h - (avgValue - minValue) * h / (maxValue - minValue);

                        paint.setColor(getResources().getColor(R.color.report_chart_line_color));

                        ChartPoint mPoint = new ChartPoint();
                        mPoint.setX(baseX);
                        mPoint.setY(baseY);
                        mPoint.setIndices(indices);
                        mPoint.setValue(avgValue);
                        mPoint.setValueCount(count);
                        points.add(mPoint);

                        if (lastX > 0 && lastY > 0) {
                            paint.setStrokeWidth(2);
                            bitmapCanvas.drawLine(lastX, lastY, baseX, baseY, paint);
                        }

                        // The red ring for the selected point is baked into the bitmap, which is
                        // why onTouch drops the bitmap when the selection changes.
                        if (index == selectedIndex) {
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.RED);
                            bitmapCanvas.drawCircle(baseX, baseY, 8 * dm.density, paint);
                        }

                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(isAbnormal ? getResources().getColor(R.color.red_color) : getResources()
                                .getColor(R.color.good_color));

                        bitmapCanvas.drawCircle(baseX, baseY, 5 * dm.density, paint);

                        paint.setColor(getResources().getColor(R.color.report_chart_mark_color));

                        paint.setStrokeWidth(1);
                        bitmapCanvas.drawLine(baseX, height, baseX, getHeight() - 2 * height, paint);

                        paint.setColor(getResources().getColor(R.color.report_chart_label_color));
                        // A day label such as "05" plus the date suffix loses its leading zero.
                        String text = dayFormat.format(myDate);
                        if (text.startsWith("0")) text = text.substring(1);
                        // 画X轴上的时间Text
                        int month = myDate.getMonth();
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setStrokeWidth(1);
                        paint.setColor(getResources().getColor(R.color.report_chart_label_color));
                        ChartUtils.drawAlignedText(bitmapCanvas, paint, text, baseX, getHeight() - 2 * height, 1);

                        // The month (getMonth is zero-based, hence + 1) is shown under the first
                        // point and wherever it changes; otherwise, in mode 1, the record's time
                        // of day is shown instead.
                        if (month != lastMonth) {
                            ChartUtils.drawAlignedText(bitmapCanvas, paint, month
                                    + 1 + getResources().getString(R.string.lbl_month), baseX, getHeight() - 1 * height,
                                    1);
                        } else if (mode == 1) {
                            ChartUtils.drawAlignedText(bitmapCanvas, paint, timeFormat.format(myDate), baseX,
                                    getHeight() - 1 * height, 1);
                        }

                        index++;
                        lastMonth = month;
                        lastX = baseX;
                        lastY = baseY;
                    } else {
                        endIndex = startIndex;
                    }
                    startIndex = endIndex;
                }

                // Fills the rest of the width with empty column lines at the same spacing.
                baseX = 2 * height + (index + 1) * columnSpacing;
                while (baseX < getWidth()) {
                    paint.setStrokeWidth(1);
                    paint.setColor(getResources().getColor(R.color.report_chart_mark_color));

                    bitmapCanvas.drawLine(baseX, height, baseX, getHeight() - 2 * height, paint);

                    index++;
                    baseX = 2 * height + (index + 1) * columnSpacing;
                }
            }

            // The selected point gets a white ring drawn directly on the screen canvas, outside
            // the bitmap, with a larger radius than the red one.
            if (chartBitmap != null) canvas.drawBitmap(chartBitmap, 0, 0, paint);
            if (selectedIndex >= 0 && selectedIndex < points.size()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(1.5f * getResources().getDisplayMetrics().density);
                ChartPoint mPoint = (ChartPoint) points.get(selectedIndex);
                canvas.drawCircle(mPoint.getX(), mPoint.getY(), 9 * getResources().getDisplayMetrics().density, paint);
            }
        }
    }

    /**
     * Ignores the parent's measure specs and always takes the preferred size, so the view can be
     * wider than the screen.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = getPreferredSize();
        setMeasuredDimension(size[0], size[1]);
    }

    /**
     * On a down event, picks the nearest column and accepts it only if the tap is within one text
     * height vertically of that point; it then sends message what 1 with the point's data to
     * handler, which must be set first. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Paint paint = new Paint();
            float density = getResources().getDisplayMetrics().density;
            paint.setTextSize(16 * density);
            float height = paint.getFontMetrics().bottom - paint.getFontMetrics().top;

            // Inverts the x formula from onDraw so taps within half a column of point k give k.
            // Example: text height 40, spacing 100, point 0 at x 180; a tap at 150 gives (150 − 80
            // − 50) / 100 = 0.2, so 0. The int cast truncates toward zero, so results between −1
            // and 0 also become 0.
            int index = (int) ((event.getX() - 2 * height - 0.5f * columnSpacing) / columnSpacing);
            if (index >= 0 && index < points.size()) {
                ChartPoint mPoint = (ChartPoint) points.get(index);
                float distance = Math.abs(mPoint.getY() - event.getY());
                if (distance <= height) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    message.what = 1;

                    bundle.putInt("point_index", index);
                    bundle.putString("index", mPoint.getIndices());
                    bundle.putFloat("x", mPoint.getX());
                    bundle.putFloat("y", mPoint.getY());
                    bundle.putFloat("value", mPoint.getValue());
                    bundle.putFloat("valueCount", mPoint.getValueCount());
                    bundle.putFloat("avail_min_value", this.getMinValue());
                    bundle.putFloat("avail_max_value", this.getMaxValue());

                    message.setData(bundle);
                    handler.sendMessage(message);
                    // A changed selection needs a fresh bitmap because the red ring lives in it; a
                    // repeated tap only repaints the white overlay.
                    if (index != selectedIndex) {
                        recycleBitmap();
                    }
                    selectedIndex = index;
                    this.postInvalidate();
                }
            }
        }
        return false;
    }
}
