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

/**
 * Plots two series per record, the getOxygen and getHeartRate values, on one shared scale, one
 * column per record. Axes, grid, series and labels are painted once into a cached bitmap; later
 * draws only copy it and add the selection rings.
 */
public class BPLineChartReportView extends View
    implements android.view.View.OnTouchListener
{

    private Bitmap background;
    private int chartHeight;
    private List dataPoints;
    private String mode;
    private RecordListener recordListener;
    private long selectedId;

    public BPLineChartReportView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        background = null;
        mode = "day";
        setOnTouchListener(this);
    }

    // f: value, f1: vertical margin, f2: top of the scale, f3: bottom of the scale
    private float valueToY(float f, float f1, float f2, float f3)
    {
        // Maps f3 to the bottom edge (height - f1) and f2 to the top edge (f1), so f2 must differ
        // from f3. Example: height 500, margin 20, scale 60..140, value 100 gives (1 - 0.5) * 460
        // + 20 = 250.
        return (1.0F - (f - f3) / (f2 - f3)) * ((float)getHeight() - 2.0F * f1) + f1;
    }

    /**
     * Width of one record column. The left 6 'A' widths are kept for the scale labels. Each column
     * is at least one label plus half a character, and columns are stretched to fill the screen
     * when there are few records.
     */
    private float computeColumnWidth()
    {
        Paint paint = new Paint();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        paint.setTextSize(16F * displaymetrics.density);
        float f = paint.measureText("A");
        if(dataPoints == null || dataPoints.size() == 0)
            return (float)(displaymetrics.widthPixels) - 6F * f;
        float f1 = 0.0F;
        // Only the first record with a health level above 0 sets the width, since its label
        // carries the "(n)" suffix. If there is none, the width stays 0 and the screen width is
        // simply divided.
        for(int i = 0; i < dataPoints.size(); i++)
            if(((ReportRecord)dataPoints.get(i)).getHealthLevel() > 0)
            {
                f1 = Math.max(0.0F, paint.measureText(formatLabel((ReportRecord)dataPoints.get(i), false)) + f / 2.0F);
                break;
            }

        float f2 = (float)(displaymetrics.widthPixels) - 6F * f;
        if(dataPoints == null || dataPoints.size() == 0)
            return f2 / 2.0F;
        // Example: screen 1080, 'A' 20 gives 960 free. With 8 records of label width 110, 880 <
        // 960, so each column becomes 120.
        if((float)(dataPoints.size()) * f1 < f2)
            f1 = f2 / dataPoints.size();
        return f1;
    }

    public final int getChartHeight()
    {
        return chartHeight;
    }

    public final String formatLabel(ReportRecord reportrecord, boolean flag)
    {
        SimpleDateFormat simpledateformat;
        SimpleDateFormat simpledateformat1;
        String s;
        simpledateformat = new SimpleDateFormat(getResources().getString(R.string.report_list_date_short_format));
        simpledateformat1 = new SimpleDateFormat(getResources().getString(R.string.report_list_date_format));
        // In "record" and "point" modes the flag picks the long date format. The short label adds
        // the health level plus one in brackets when the level is above 0.
        if(mode.equals("record") || mode.equals("point")) {
            if (flag){
                s=simpledateformat1.format(reportrecord.getCheckDate());
            }
            else{
                if(reportrecord.getHealthLevel() > 0){
                    s = new StringBuilder(String.valueOf(simpledateformat.format(reportrecord.getCheckDate()))).append("(").append(reportrecord.getHealthLevel() + 1).append(")").toString();
                } else {
                    s = simpledateformat.format(reportrecord.getCheckDate());
                }
                
            }
        } else if(mode.equals("week")) {
            // Steps back getDay() days (0 for Sunday) to the start of the week. The product is at
            // most 6 * 86400000, which still fits an int.
            Date date = new Date(reportrecord.getCheckDate().getTime() - (long)(reportrecord.getCheckDate().getDay() * 24 * 60 * 60 * 1000));
            // last day of the week, six days later
            Date date1 = new Date(date.getTime() + 518400000L);
            s = (new StringBuilder(String.valueOf(simpledateformat.format(date)))).append("~").append(simpledateformat.format(date1)).toString();
        } else if(mode.equals("month")) {
            // getMonth is zero-based, hence the + 1 before the month suffix.
            s = (new StringBuilder(String.valueOf(reportrecord.getCheckDate().getMonth() + 1))).append(getResources().getString(R.string.lbl_month)).toString();
        } else {
            s = simpledateformat.format(reportrecord.getCheckDate());
        }
        return s;

    }

    public final void setChartHeight(int i)
    {
        chartHeight = i;
    }

    public final void setSelectionListener(RecordListener recordlistener)
    {
        recordListener = recordlistener;
    }

    public final void setMode(String s)
    {
        mode = s;
    }

    public final void setData(List list)
    {
        dataPoints = list;
    }

    public final void clearSelection()
    {
        // Zero stands for no selection. onDraw rings any record whose id equals selectedId.
        selectedId = 0L;
    }

    public final Bitmap createSnapshot()
    {
        // Built from the cached bitmap, so the selection rings are not in it, and it is null
        // before the first onDraw.
        return ChartUtils.tileBackground(getContext(), background);
    }

    public final void releaseBitmap()
    {
        // onDraw rebuilds the bitmap only when it is null, so new data, mode or size appear only
        // after this has run.
        if(background != null){
            try {
                background.recycle();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            background = null;
        }
    }

    public final int[] computeMeasuredSize()
    {
        Paint paint = new Paint();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        paint.setTextSize(16F * displaymetrics.density);
        float f = paint.measureText("A");
        float f1 = computeColumnWidth();
        // An empty list still reserves one column.
        int i  = dataPoints!=null&&dataPoints.size()!=0 ? dataPoints.size():1;
        f1 = (float)i * f1 + 6F * f;
        int j = 0;
        // A chart height of 0 means the screen height minus 110dp.
        if(chartHeight == 0){
            j = (int)((float)displaymetrics.heightPixels - 110F * displaymetrics.density);
        }  else{
            j = chartHeight;
        } 
        return (new int[] {
                (int)f1, j
            });
    }

    protected void onDraw(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float f2 = getResources().getDisplayMetrics().density;
        if(background == null)
        {
            // Sized to the view at the first draw; a later size change keeps this size until
            // releaseBitmap.
            background = Bitmap.createBitmap(getWidth(), getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(background);
            paint.setTextSize(16F * getResources().getDisplayMetrics().density);
            float f6 = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
            float f7 = paint.measureText("A");
            paint.setColor(0xffffffff);
            paint.setStrokeWidth(2F * f2);
            // The y axis sits at 6 'A' widths from the left; both axes keep one text line height
            // free at top and bottom.
            canvas1.drawLine(f7 * 6F, f6, f7 * 6F, (float)getHeight() - 1.0F * f6, paint);
            canvas1.drawLine(f7 * 6F, (float)getHeight() - 1.0F * f6, (float)getWidth() - f7, (float)getHeight() - 1.0F * f6, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            Path path = new Path();
            // Arrowhead at the right end of the x axis, 18dp long and 12dp across.
            path.moveTo((float)getWidth() - 1.5F * f7, (float)getHeight() - 1.0F * f6);
            path.lineTo((float)getWidth() - 1.5F * f7, ((float)getHeight() - 1.0F * f6) - 6F * f2);
            path.lineTo(((float)getWidth() - 1.5F * f7) + 18F * f2, (float)getHeight() - 1.0F * f6);
            path.lineTo((float)getWidth() - 1.5F * f7, ((float)getHeight() - 1.0F * f6) + 6F * f2);
            path.lineTo((float)getWidth() - 1.5F * f7, (float)getHeight() - 1.0F * f6);
            canvas1.drawPath(path, paint);
            Path path1 = new Path();
            // Upward arrowhead at the top of the y axis.
            path1.moveTo(f7 * 6F, f6);
            path1.lineTo(f7 * 6F - 6F * f2, f6);
            path1.lineTo(f7 * 6F, f6 - 18F * f2);
            path1.lineTo(6F * f7 + 6F * f2, f6);
            path1.lineTo(f7 * 6F, f6);
            canvas1.drawPath(path1, paint);
            paint.setTextAlign(android.graphics.Paint.Align.RIGHT);
            ChartUtils.drawAlignedText(canvas1, paint, "mmHg", f7 * 5.5F, f6 * 8F / 9F, 3);
            paint.setStrokeWidth(1.0F * f2);
            float f;
            float f1;
            if(dataPoints == null || dataPoints.size() == 0)
            {
                // Default scale when there is nothing to plot.
                f = 60F;
                f1 = 140F;
            } else
            {
                // The top of the scale comes from the highest getOxygen value, the bottom from the
                // lowest getHeartRate value.
                float f23 = 0.0F;
                float f16 = Float.MAX_VALUE;
                for(int l = 0; l < dataPoints.size(); l++)
                {
                	//取得最高值和最低值
                    if(f23 < ((ReportRecord)dataPoints.get(l)).getOxygen())
                    {
                        f23 = ((ReportRecord)dataPoints.get(l)).getOxygen();
                    }
                    if(f16 > ((ReportRecord)dataPoints.get(l)).getHeartRate())
                    {
                    	f16 = ((ReportRecord)dataPoints.get(l)).getHeartRate();
                    }
                }

                // Pads by 5 and snaps outward to tens. Example: max 132 becomes 137, so the top is
                // 140; min 71 becomes 66, so the bottom is 60.
                f23 = f23 + 5F;
                f16 = f16 - 5F;
                f = f16 - f16 % 10F;
                f1 = 10F + (f23 - f23 % 10F);
            }
            float f17 = computeColumnWidth();
            float f24 = 10F;
            // Spans of 90 or more use steps of 15 to keep fewer grid lines; 60..140 keeps steps of
            // 10, giving nine lines.
            if(f1 - f >= 90F){
                f24 = 15F;
            }
            for(float f25 = f; f25 <= f1; f25 += f24)
            {   //分数线
                float f18 = valueToY(f25, f6, f1, f);
                canvas1.drawLine(f7 * 6F, f18, (float)getWidth() - 1.5F * f7, f18, paint);
                ChartUtils.drawAlignedText(canvas1, paint, ChartUtils.floatToString(f25), f7 * 5F, f18, 2);
            }

            float f19 = 0.0F;
            float f20 = 0.0F;
            float f21 = 0.0F;
            float f22 = 0.0F;
            String as[] = getResources().getStringArray(R.array.bp_ext_report_levels);
            int i1 = 0;
            for(; dataPoints != null && i1 < dataPoints.size(); i1++)
            {
                // Each point sits 0.4 of a column right of its column start.
                float f9 = f7 * 6F + (0.4F + (float)i1) * f17;
                float f10 = valueToY(((ReportRecord)dataPoints.get(i1)).getOxygen(), f6, f1, f);
                // The level indexes bp_ext_report_levels, clamped to the last entry. Each entry
                // must hold a comma; the text before it is parsed as the point colour.
                int j1 = ((ReportRecord)dataPoints.get(i1)).getTemperatureLevel();
                if(j1 >= as.length){
                    j1 = as.length - 1;
                }
                int k1 = Color.parseColor(as[j1].substring(0, as[j1].indexOf(',')));
                paint.setColor(k1);
                
                //描点画线
                if(f19 > 0.0F && f20 > 0.0F)
                {
                    paint.setStyle(android.graphics.Paint.Style.STROKE);
                    paint.setStrokeWidth(1.5F * f2);
                    canvas1.drawLine(f19, f20, f9, f10, paint);
                }
                paint.setStyle(android.graphics.Paint.Style.FILL);
                // The two calls after this store the drawn centre in the record. onTouch and the
                // selection ring read it back, so after a draw these fields hold screen pixels.
                canvas1.drawCircle(f9, f10, 5F * f2, paint);
                ((ReportRecord)dataPoints.get(i1)).setBodyTemperature(f9);
                ((ReportRecord)dataPoints.get(i1)).setBloodSugar(f10);

				// The second series shares the scale, the x position and the colour of the first.
				float f12 = valueToY(((ReportRecord)dataPoints.get(i1)).getHeartRate(), f6, f1, f);
					
				paint.setColor(k1);
	            if(f21 > 0.0F && f22 > 0.0F)
	            {
	                paint.setStyle(android.graphics.Paint.Style.STROKE);
	                paint.setStrokeWidth(1.5F * f2);
	                canvas1.drawLine(f21, f22, f9, f12, paint);
	            }
	            paint.setStyle(android.graphics.Paint.Style.FILL);
	            canvas1.drawCircle(f9, f12, 5F * f2, paint);
	            ((ReportRecord)dataPoints.get(i1)).setRespiration(f9);
	            ((ReportRecord)dataPoints.get(i1)).setBloodPressure(f12);
         
                //画各矩形中线
                paint.setColor(0xffffffff);
                paint.setStrokeWidth(1.0F * f2);
                canvas1.drawLine(f9, f6, f9, (float)getHeight() - 1.0F * f6, paint);
                paint.setTextAlign(android.graphics.Paint.Align.CENTER);
                
                ChartUtils.drawAlignedText(canvas1, paint, formatLabel((ReportRecord)dataPoints.get(i1), false), f9, getHeight(), 3);
                f19 = f9;
                f20 = f10;
                f21 = f9;
                f22 = f12;
            }

        }
        if(background != null){
            canvas.drawBitmap(background, 0.0F, 0.0F, paint);
        }
        
        //这里是你点中的散点
        for(int j = 0; dataPoints != null && j < dataPoints.size(); j++)
        {
            // Rings are drawn on the live canvas, not into the bitmap, so a new selection needs
            // only an invalidate.
            if(selectedId == ((ReportRecord)dataPoints.get(j)).getId())
            {
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setColor(0xffffffff);
                canvas.drawCircle(((ReportRecord)dataPoints.get(j)).getBodyTemperature(), ((ReportRecord)dataPoints.get(j)).getBloodSugar(), 8F * f2, paint);
                canvas.drawCircle(((ReportRecord)dataPoints.get(j)).getBodyTemperature(), ((ReportRecord)dataPoints.get(j)).getBloodPressure(), 8F * f2, paint);
            }
        }

        super.onDraw(canvas);
    }

    protected void onMeasure(int i, int j)
    {
        // Ignores the parent's limits; the width grows with the record count and can exceed the
        // screen.
        int ai[] = computeMeasuredSize();
        setMeasuredDimension(ai[0], ai[1]);
    }

    public boolean onTouch(View view, MotionEvent motionevent)
    {
        // Action 0 is ACTION_DOWN. A point counts as hit within one text line height in both x and
        // y, and the first hit in list order wins. Returning false leaves the event to other
        // handlers.
        if(motionevent.getAction() == 0 && dataPoints != null)
        {
            Paint paint = new Paint();
            paint.setTextSize(16F * getResources().getDisplayMetrics().density);
            float f = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
            Iterator iterator = dataPoints.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ReportRecord reportrecord = (ReportRecord)iterator.next();
                if(
                		( Math.abs(reportrecord.getBodyTemperature() - motionevent.getX()) <= f && Math.abs(reportrecord.getBloodSugar() - motionevent.getY()) <= f)
                		|| 
                		(Math.abs(reportrecord.getRespiration() - motionevent.getX()) <= f && Math.abs(reportrecord.getBloodPressure() - motionevent.getY()) <= f)
                )
                {
                    if(recordListener != null){
                        recordListener.onRecordSelected(reportrecord);
                    }
                    selectedId = reportrecord.getId();
                    postInvalidate();
                    break;
                }
            } while(true);
        }
        return false;
    }
}
