/*
 * Draws a line chart of blood-pressure report records, with two series per record: the getOxygen
 * values and the getHeartRate values, on an mmHg scale. The axes, grid, points, connecting lines
 * and date labels are painted once into a cached bitmap in onDraw, which then reuses it on every
 * later frame. While painting, onDraw writes each point's screen position back into its
 * ReportRecord. onTouch reads those positions to find a tapped record, and onDraw rings the
 * selected record. Set data, mode and chart height before the first draw; after that, changes show
 * only once releaseBitmap drops the cache.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BPLineChartReportView extends View
    implements android.view.View.OnTouchListener
{

    /**
     * Full chart image, created on the first onDraw while it is null and reused afterwards;
     * createSnapshot also reads it.
     */
    private Bitmap background;
    private int chartHeight;
    /**
     * Raw list of ReportRecord; onDraw overwrites four float fields of each record with screen
     * coordinates, which onTouch and the selection ring depend on.
     */
    private List dataPoints;
    private String mode;
    private RecordListener recordListener;
    /**
     * Id of the record to ring in onDraw; clearSelection resets it to 0.
     */
    private long selectedId;

    /**
     * Starts in "day" mode and listens to its own touches so taps reach onTouch.
     */
    public BPLineChartReportView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        background = null;
        mode = "day";
        setOnTouchListener(this);
    }

    // margin: vertical margin; scaleMax, scaleMin: top and bottom of the scale
    private float valueToY(float value, float margin, float scaleMax, float scaleMin)
    {
        // Maps scaleMin to the bottom edge (height - margin) and scaleMax to the top edge (margin),
        // so scaleMax must differ from scaleMin. Example: height 500, margin 20, scale 60..140,
        // value 100 gives (1 - 0.5) * 460 + 20 = 250.
        return (1.0F - (value - scaleMin) / (scaleMax - scaleMin)) * (getHeight() - 2.0F * margin) + margin;
    }

    /**
     * Width of one record's column. The first record with a health level above 0 sets a minimum:
     * its short label width plus half a character. If all columns fit into the screen width minus
     * the six-character y-axis band, they are stretched to fill it. Example: screen 1080, char 20,
     * free 960, four records with 150-px labels: 600 < 960, so each column is 240. With no such
     * record the minimum stays 0, so the free width is simply divided.
     */
    private float computeColumnWidth()
    {
        Paint paint = new Paint();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        paint.setTextSize(16F * metrics.density);
        float charWidth = paint.measureText("A");
        if(dataPoints == null || dataPoints.size() == 0)
            return metrics.widthPixels - 6F * charWidth;
        float columnWidth = 0.0F;
        for(int i = 0; i < dataPoints.size(); i++)
            if(((ReportRecord)dataPoints.get(i)).getHealthLevel() > 0)
            {
                columnWidth = Math.max(0.0F, paint.measureText(formatLabel((ReportRecord)dataPoints.get(i), false)) + charWidth / 2.0F);
                break;
            }

        float freeWidth = metrics.widthPixels - 6F * charWidth;
        if(dataPoints == null || dataPoints.size() == 0)
            return freeWidth / 2.0F;
        if(dataPoints.size() * columnWidth < freeWidth)
            columnWidth = freeWidth / dataPoints.size();
        return columnWidth;
    }

    public final int getChartHeight()
    {
        return chartHeight;
    }

    public final String formatLabel(ReportRecord record, boolean useLongFormat)
    {
        SimpleDateFormat shortFormat;
        SimpleDateFormat longFormat;
        String label;
        shortFormat = new SimpleDateFormat(getResources().getString(R.string.report_list_date_short_format));
        longFormat = new SimpleDateFormat(getResources().getString(R.string.report_list_date_format));
        // In "record" and "point" modes useLongFormat picks the long date format. The short label adds
        // the health level plus one in brackets when the level is above 0.
        if(mode.equals("record") || mode.equals("point")) {
            if (useLongFormat){
                label=longFormat.format(record.getCheckDate());
            }
            else{
                if(record.getHealthLevel() > 0){
                    label = new StringBuilder(String.valueOf(shortFormat.format(record.getCheckDate()))).append("(").append(record.getHealthLevel() + 1).append(")").toString();
                } else {
                    label = shortFormat.format(record.getCheckDate());
                }
                
            }
        } else if(mode.equals("week")) {
            // Steps back getDay() whole days (Sunday is 0 in java.util.Date), keeping the time of
            // day. The int product is at most 6 days of milliseconds, 518,400,000, so it does not
            // overflow.
            Date weekStart = new Date(record.getCheckDate().getTime() - (long)(record.getCheckDate().getDay() * 24 * 60 * 60 * 1000));
            // last day of the week, six days later
            Date weekEnd = new Date(weekStart.getTime() + 518400000L);
            label = (new StringBuilder(String.valueOf(shortFormat.format(weekStart)))).append("~").append(shortFormat.format(weekEnd)).toString();
        } else if(mode.equals("month")) {
            // Date.getMonth is 0-based, so January becomes "1" followed by the month suffix
            // resource.
            label = (new StringBuilder(String.valueOf(record.getCheckDate().getMonth() + 1))).append(getResources().getString(R.string.lbl_month)).toString();
        } else {
            // "day" and any unknown mode fall back to the short date.
            label = shortFormat.format(record.getCheckDate());
        }
        return label;

    }

    public final void setChartHeight(int height)
    {
        chartHeight = height;
    }

    public final void setSelectionListener(RecordListener listener)
    {
        recordListener = listener;
    }

    public final void setMode(String s)
    {
        mode = s;
    }

    public final void setData(List records)
    {
        dataPoints = records;
    }

    public final void clearSelection()
    {
        selectedId = 0L;
    }

    /**
     * Tiles the cached chart bitmap, which is null before the first onDraw and after
     * releaseBitmap.
     */
    public final Bitmap createSnapshot()
    {
        return ChartUtils.tileBackground(getContext(), background);
    }

    /**
     * Clearing the field is what makes the next onDraw rebuild the chart from the current data and
     * mode.
     */
    public final void releaseBitmap()
    {
        if(background != null){
            try {
                background.recycle();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            background = null;
        }
    }

    /**
     * Width is the column count times the column width plus six characters for the y-axis band,
     * and an empty list counts as one column. Example: three 240-px columns and a 20-px character
     * give 840. Height is chartHeight, or the screen height minus 110 dp when chartHeight is 0.
     */
    public final int[] computeMeasuredSize()
    {
        Paint paint = new Paint();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        paint.setTextSize(16F * metrics.density);
        float charWidth = paint.measureText("A");
        float width = computeColumnWidth();
        int columns  = dataPoints!=null&&dataPoints.size()!=0 ? dataPoints.size():1;
        width = columns * width + 6F * charWidth;
        int height = 0;
        if(chartHeight == 0){
            height = (int)(metrics.heightPixels - 110F * metrics.density);
        }  else{
            height = chartHeight;
        } 
        return (new int[] {
                (int)width, height
            });
    }

    /**
     * Builds the cached bitmap if needed (axes, scale, series, labels), blits it, then draws the
     * selection rings live. Because of this split, a selection change only needs an invalidate.
     */
    protected void onDraw(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float density = getResources().getDisplayMetrics().density;
        if(background == null)
        {
            background = Bitmap.createBitmap(getWidth(), getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(background);
            paint.setTextSize(16F * getResources().getDisplayMetrics().density);
            // One text line height serves as the top margin and the bottom margin; the x axis sits
            // one line above the bottom, leaving room for the labels.
            float lineHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
            float charWidth = paint.measureText("A");
            paint.setColor(0xffffffff);
            paint.setStrokeWidth(2F * density);
            bitmapCanvas.drawLine(charWidth * 6F, lineHeight, charWidth * 6F, getHeight() - 1.0F * lineHeight, paint);
            bitmapCanvas.drawLine(charWidth * 6F, getHeight() - 1.0F * lineHeight, getWidth() - charWidth, getHeight() - 1.0F * lineHeight, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            // Filled triangle at the right end of the x axis pointing right, 18 dp long and 12 dp
            // tall.
            Path xArrow = new Path();
            xArrow.moveTo(getWidth() - 1.5F * charWidth, getHeight() - 1.0F * lineHeight);
            xArrow.lineTo(getWidth() - 1.5F * charWidth, (getHeight() - 1.0F * lineHeight) - 6F * density);
            xArrow.lineTo((getWidth() - 1.5F * charWidth) + 18F * density, getHeight() - 1.0F * lineHeight);
            xArrow.lineTo(getWidth() - 1.5F * charWidth, (getHeight() - 1.0F * lineHeight) + 6F * density);
            xArrow.lineTo(getWidth() - 1.5F * charWidth, getHeight() - 1.0F * lineHeight);
            bitmapCanvas.drawPath(xArrow, paint);
            // Matching upward triangle on top of the y axis.
            Path yArrow = new Path();
            yArrow.moveTo(charWidth * 6F, lineHeight);
            yArrow.lineTo(charWidth * 6F - 6F * density, lineHeight);
            yArrow.lineTo(charWidth * 6F, lineHeight - 18F * density);
            yArrow.lineTo(6F * charWidth + 6F * density, lineHeight);
            yArrow.lineTo(charWidth * 6F, lineHeight);
            bitmapCanvas.drawPath(yArrow, paint);
            paint.setTextAlign(android.graphics.Paint.Align.RIGHT);
            ChartUtils.drawAlignedText(bitmapCanvas, paint, "mmHg", charWidth * 5.5F, lineHeight * 8F / 9F, 3);
            paint.setStrokeWidth(1.0F * density);
            float scaleMin;
            float scaleMax;
            if(dataPoints == null || dataPoints.size() == 0)
            {
                scaleMin = 60F;
                scaleMax = 140F;
            } else
            {
                // The top of the scale comes from the largest getOxygen value and the bottom from
                // the smallest getHeartRate value. Both are padded by 5 and then rounded to tens.
                // Example: max 132 and min 78 become 137 and 73, giving a scale of 70 to 140.
                float maxValue = 0.0F;
                float minValue = Float.MAX_VALUE;
                for(int i = 0; i < dataPoints.size(); i++)
                {
                	//取得最高值和最低值
                    if(maxValue < ((ReportRecord)dataPoints.get(i)).getOxygen())
                    {
                        maxValue = ((ReportRecord)dataPoints.get(i)).getOxygen();
                    }
                    if(minValue > ((ReportRecord)dataPoints.get(i)).getHeartRate())
                    {
                    	minValue = ((ReportRecord)dataPoints.get(i)).getHeartRate();
                    }
                }

                maxValue = maxValue + 5F;
                minValue = minValue - 5F;
                scaleMin = minValue - minValue % 10F;
                scaleMax = 10F + (maxValue - maxValue % 10F);
            }
            float columnWidth = computeColumnWidth();
            // Ranges of 90 or more use 15-unit grid lines to keep labels apart. For 60..150 that
            // gives ticks at 60, 75, up to 150.
            float step = 10F;
            if(scaleMax - scaleMin >= 90F){
                step = 15F;
            }
            for(float tick = scaleMin; tick <= scaleMax; tick += step)
            {   //分数线
                float tickY = valueToY(tick, lineHeight, scaleMax, scaleMin);
                bitmapCanvas.drawLine(charWidth * 6F, tickY, getWidth() - 1.5F * charWidth, tickY, paint);
                ChartUtils.drawAlignedText(bitmapCanvas, paint, ChartUtils.floatToString(tick), charWidth * 5F, tickY, 2);
            }

            // Previous points start at 0, so the first record draws only a dot. After it, x is
            // always above 0, so later records are joined.
            float prevOxygenX = 0.0F;
            float prevOxygenY = 0.0F;
            float prevHeartRateX = 0.0F;
            float prevHeartRateY = 0.0F;
            // Each entry starts with a color string before its first comma; a level past the end
            // of the array uses the last entry.
            String levels[] = getResources().getStringArray(R.array.bp_ext_report_levels);
            int index = 0;
            for(; dataPoints != null && index < dataPoints.size(); index++)
            {
                // Each point sits 0.4 of a column into its column. Example: char 20, column 240,
                // index 1 gives 120 + 1.4 * 240 = 456.
                float x = charWidth * 6F + (0.4F + index) * columnWidth;
                float oxygenY = valueToY(((ReportRecord)dataPoints.get(index)).getOxygen(), lineHeight, scaleMax, scaleMin);
                int level = ((ReportRecord)dataPoints.get(index)).getTemperatureLevel();
                if(level >= levels.length){
                    level = levels.length - 1;
                }
                int color = Color.parseColor(levels[level].substring(0, levels[level].indexOf(',')));
                paint.setColor(color);
                
                //描点画线
                if(prevOxygenX > 0.0F && prevOxygenY > 0.0F)
                {
                    paint.setStyle(android.graphics.Paint.Style.STROKE);
                    paint.setStrokeWidth(1.5F * density);
                    bitmapCanvas.drawLine(prevOxygenX, prevOxygenY, x, oxygenY, paint);
                }
                paint.setStyle(android.graphics.Paint.Style.FILL);
                // The dot's center is saved through setBodyTemperature and setBloodSugar as x and
                // y, and read back by onTouch and the selection ring.
                bitmapCanvas.drawCircle(x, oxygenY, 5F * density, paint);
                ((ReportRecord)dataPoints.get(index)).setBodyTemperature(x);
                ((ReportRecord)dataPoints.get(index)).setBloodSugar(oxygenY);

				// The second series shares the x position and color; its center is saved through
				// setRespiration and setBloodPressure.
				float heartRateY = valueToY(((ReportRecord)dataPoints.get(index)).getHeartRate(), lineHeight, scaleMax, scaleMin);
					
				paint.setColor(color);
	            if(prevHeartRateX > 0.0F && prevHeartRateY > 0.0F)
	            {
	                paint.setStyle(android.graphics.Paint.Style.STROKE);
	                paint.setStrokeWidth(1.5F * density);
	                bitmapCanvas.drawLine(prevHeartRateX, prevHeartRateY, x, heartRateY, paint);
	            }
	            paint.setStyle(android.graphics.Paint.Style.FILL);
	            bitmapCanvas.drawCircle(x, heartRateY, 5F * density, paint);
	            ((ReportRecord)dataPoints.get(index)).setRespiration(x);
	            ((ReportRecord)dataPoints.get(index)).setBloodPressure(heartRateY);
         
                //画各矩形中线
                paint.setColor(0xffffffff);
                paint.setStrokeWidth(1.0F * density);
                // A vertical line marks each column from the top margin down to the x axis, with
                // the record's short label centered below it.
                bitmapCanvas.drawLine(x, lineHeight, x, getHeight() - 1.0F * lineHeight, paint);
                paint.setTextAlign(android.graphics.Paint.Align.CENTER);
                
                ChartUtils.drawAlignedText(bitmapCanvas, paint, formatLabel((ReportRecord)dataPoints.get(index), false), x, getHeight(), 3);
                prevOxygenX = x;
                prevOxygenY = oxygenY;
                prevHeartRateX = x;
                prevHeartRateY = heartRateY;
            }

        }
        // The cached chart is drawn first so the rings below stay on top of it.
        if(background != null){
            canvas.drawBitmap(background, 0.0F, 0.0F, paint);
        }
        
        //这里是你点中的散点
        for(int i = 0; dataPoints != null && i < dataPoints.size(); i++)
        {
            if(selectedId == ((ReportRecord)dataPoints.get(i)).getId())
            {
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setColor(0xffffffff);
                canvas.drawCircle(((ReportRecord)dataPoints.get(i)).getBodyTemperature(), ((ReportRecord)dataPoints.get(i)).getBloodSugar(), 8F * density, paint);
                canvas.drawCircle(((ReportRecord)dataPoints.get(i)).getBodyTemperature(), ((ReportRecord)dataPoints.get(i)).getBloodPressure(), 8F * density, paint);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Ignores the parent's measure specs and always takes the size computed from the data.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int size[] = computeMeasuredSize();
        setMeasuredDimension(size[0], size[1]);
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        // A point counts as hit within one text line height in both x and y, and the first hit in
        // list order wins. Returning false leaves the event to other handlers.
        if(event.getAction() == MotionEvent.ACTION_DOWN && dataPoints != null)
        {
            Paint paint = new Paint();
            paint.setTextSize(16F * getResources().getDisplayMetrics().density);
            float hitRadius = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
            Iterator iterator = dataPoints.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ReportRecord record = (ReportRecord)iterator.next();
                if(
                		( Math.abs(record.getBodyTemperature() - event.getX()) <= hitRadius && Math.abs(record.getBloodSugar() - event.getY()) <= hitRadius)
                		|| 
                		(Math.abs(record.getRespiration() - event.getX()) <= hitRadius && Math.abs(record.getBloodPressure() - event.getY()) <= hitRadius)
                )
                {
                    if(recordListener != null){
                        recordListener.onRecordSelected(record);
                    }
                    // postInvalidate only repaints, so the cached chart is reused and just the
                    // ring moves.
                    selectedId = record.getId();
                    postInvalidate();
                    break;
                }
            } while(true);
        }
        return false;
    }
}
