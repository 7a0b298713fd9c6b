/*
 * Draws a line chart of daily health values. setData merges progress, user and blood pressure
 * records into one DayBucket per local midnight in dayMap. extractValues turns a bucket into one
 * or two plotted numbers according to dataType, and isInRange judges them against the targets list
 * or, for blood pressure, the BpRangeConfig levels. onDraw scales the Y axis to the data and
 * targets, plots one column per day of the current page and records TouchPoint hit areas that
 * findPoint later searches. setDataType and setData must run before drawing, because the scale,
 * colours and day counts all read them.
 */
package cn.com.callador.pocket_health.mobi.sports.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SportsLineChart extends View
{
	/**
	 * Target values boxed as Float. isInRange treats one target as a ±10% band and two as an
	 * inclusive range in either order, and any other count lets every day pass.
	 */
	private List targets = new ArrayList();
	/**
	 * Keys are Long millisecond times of a local midnight, and values are that day's DayBucket.
	 * onDraw finds a column's bucket only when its timestamp equals a key exactly.
	 */
	private Map dayMap = new HashMap();
	private boolean showTargets; //是否显示目标线
	/**
	 * Midnight of the first progress record in the list, not of the earliest one. Without a
	 * session list, columns count whole days from here.
	 */
	private long startTime;
	/**
	 * Timestamp and series index of the point findPoint last hit; onDraw rings the dot that
	 * matches both.
	 */
	private long selectedTime;
	private int selectedIndex;
	private int pageIndex = 0;
	private int viewMode = 1; //视图模式
	/**
	 * TouchPoints rebuilt by every onDraw in drawing order and searched by findPoint.
	 */
	private List points = new ArrayList();
	/**
	 * Frame drawn by the first onDraw after creation or recycleBitmap. Later draws go straight to
	 * the screen, so this bitmap keeps that first frame.
	 */
	private Bitmap cacheBitmap = null;
	/**
	 * Built by setData only when userRecords is non-null; isInRange reads it for dataType 9.
	 */
	private BpRangeConfig bpLoader;
	/**
	 * Session list from setData. When it is non-null, column index n takes its timestamp from
	 * element n instead of counting days from startTime.
	 */
	private List records;
	
	//数据类型：1 卡路里，2 心率，3 体重（由卡路里换算），4 时长（分钟），5 步数，6 距离，7 体重，8 心率（用户记录），9 血压
	private int dataType = 1;	
	
	public SportsLineChart(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		setLongClickable(true);
	}
	
	//是否达标日（在目标范围内）
	private boolean isInRange(float[] values)
	{
		// Type 8 always passes. Type 9 passes only when both the systolic and diastolic means map
		// to ranges whose confidence is 1. Other types test values[0] against the targets, and
		// with no targets they pass.
		boolean inRange = true;
		
		if(dataType != 8)
		{
			if(dataType == 9)
			{
				Reading sbpLevel = bpLoader.findRangeByValue(values[0], 1);
				Reading dbpLevel = bpLoader.findRangeByValue(values[1], 2);
				
				if(sbpLevel == null || sbpLevel.getConfidence() != 1 || dbpLevel == null || dbpLevel.getConfidence() != 1)
				{
					inRange = false;
				}
			}
			else
			{
				float value = values[0];
		
				if(targets.size() == 1)
				{
					// Strict band of 10% around the target: with 10000, only values strictly
					// between 9000 and 11000 pass.
					float target = ((Float)targets.get(0)).floatValue();
					if(!(Math.abs(value - target) < 0.1F * target))
						inRange = false;
				}
				else if(targets.size() == 2)
				{
					float target0 = ((Float)targets.get(0)).floatValue();
					float target1 = ((Float)targets.get(1)).floatValue();
					// Inclusive and accepted in either order, so targets added as 50, 60 or as 60,
					// 50 behave alike.
					if(!((value >= target0 && value <= target1) || (value >= target1 && value <= target0)))
						inRange = false;
				}
			}
		}
		
		return inRange;
	}
	
	/**
	 * Returns the plotted values for dataType. Every type gives one value except 9, which gives
	 * the systolic then the diastolic daily mean, and any other type returns null. Buckets from
	 * setData always have summary, user record and stats set, so these getters have objects to
	 * read.
	 */
	private float[] extractValues(DayBucket daybucket)
	{
		float values[] = null;
		
		if(dataType == 1)
		{
			values = new float[1];
			values[0] = daybucket.getSummary().getCalories();
		}
		else if(dataType == 3)
		{
			values = new float[1];
			// Calories divided by 7700 keep their fraction, e.g. 3850 gives 0.5.
			values[0] = (float)daybucket.getSummary().getCalories() / 7700f;
		}
		else if(dataType == 5)
		{
			values = new float[1];
			values[0] = daybucket.getSummary().getStepCount();
		}
		else if(dataType == 6)
		{
			values = new float[1];
			values[0] = daybucket.getSummary().getDistance();
		}
		else if(dataType == 4)
		{
			values = new float[1];
			values[0] = daybucket.getSummary().getDurationSeconds() / 60L;
		}
		else if(dataType == 2)
		{
			values = new float[1];

			// Mean over records with a positive heart rate, since setData counts only those: 70,
			// 80 and 0 sum to 150 over a count of 2, giving 75. A zero count is replaced by 1 to
			// avoid dividing by zero.
			values[0] = Math.round(daybucket.getSummary().getHeartRate() / (daybucket.getHeartRateCount() == 0 ? 1 : daybucket.getHeartRateCount()));
		}
		else if(dataType == 9)
		{
			values = new float[2];

			// level holds the day's number of blood pressure records, so the sums become rounded
			// means, e.g. a systolic sum of 250 over 2 records gives 125. Zero is replaced by 1.
			values[0] = Math.round(daybucket.getStats().getSbp() / (daybucket.getStats().getLevel() == 0 ? 1 : daybucket.getStats().getLevel()));
			values[1] = Math.round(daybucket.getStats().getDbp() / (daybucket.getStats().getLevel() == 0 ? 1 : daybucket.getStats().getLevel()));
		}
		else if(dataType == 7)
		{
			values = new float[1];
			// The last user record of the day wins, because setData overwrites these fields rather
			// than summing them.
			values[0] = daybucket.getUserRecord().getWeight();
		}
		else if(dataType == 8)
		{
			values = new float[1];
			values[0] = daybucket.getUserRecord().getMorningHeartRate();
		}
		
		return values;
	}
	
	/**
	 * Unit text for the Y axis and the tooltips. Types 2 and 8 use a fixed "BPM", the others read
	 * string resources, and an unknown type yields an empty string.
	 */
	private String getUnitLabel()
	{
		String label = "";
		
		if(dataType == 1)
		{
			label = getResources().getString(R.string.lbl_calories_unit);
		}
		else if(dataType == 2)
		{
			label = "BPM";
		}
		else if(dataType == 5)
		{
			label = getResources().getString(R.string.lbl_step_unit);
		}
		else if(dataType == 6)
		{
			label = getResources().getString(R.string.lbl_meter_unit);
		}
		else if(dataType == 3)
		{
			label = getResources().getString(R.string.lbl_user_weight_unit);
		}
		else if(dataType == 4)
		{
			label = getResources().getString(R.string.lbl_minutes);
		}
		else if(dataType == 7)
		{
			label = getResources().getString(R.string.lbl_user_weight_unit);
		}
		else if(dataType == 8)
		{
			label = "BPM";
		}
		else if(dataType == 9)
		{
			label = getResources().getString(R.string.lbl_bp_en_unit);
		}
		
		return label;
	}
	
	public final int getPageIndex()
	{
		return pageIndex;
	}
	
	/**
	 * A point matches when the touch lies within two widths of a 16dp "A" on both axes, and the
	 * first match in drawing order becomes the selection. Nothing here redraws, so the ring shows
	 * on the next onDraw. On a miss it returns null and keeps the old selection.
	 */
	public final TouchPoint findPoint(float x, float y)
	{
		TouchPoint point;
		
		Paint paint = new Paint();
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		float charWidth = paint.measureText("A");		
		
		for(Iterator iterator = points.iterator(); iterator.hasNext();)
		{
			point = (TouchPoint)iterator.next();
			
			if(Math.abs(point.getX() - x) < 2 * charWidth && Math.abs(point.getY() - y) < 2 * charWidth)
			{
				selectedTime = point.getTime();	
				selectedIndex = point.getIndex();				
				return point;
			}
		}		
		
		return null;
	}
	
	public final void addTarget(float target)
	{
		// Non-positive targets are dropped, so they never count toward the one- or two-target
		// rules in isInRange.
		if(target > 0)
		{
			targets.add(target);
		}
	}
	
	public final void setPageIndex(int index)
	{
		pageIndex = index;
	}
	
	/**
	 * Rebuilds dayMap from scratch by snapping each record to its local midnight and merging it
	 * into that day's bucket. A day named in any list gets a bucket, so other data types see zeros
	 * there. progressRecords must be non-null, the other two lists may be null, and startTime
	 * keeps its old value when progressRecords is empty.
	 */
	public final void setData(List progressRecords, List userRecords, List sessions, List bpRecords)
	{		
		records = sessions;
		
		dayMap.clear();
		
		//进度
		if(progressRecords.size() > 0)
		{
			Date date = ((ProgressRecord)progressRecords.get(0)).getBeginTime();
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			// Drops the milliseconds left after zeroing the hours, minutes and seconds, e.g.
			// 10:15:30.250 becomes 00:00:00.000, so every record of that day yields the same key.
			date.setTime(date.getTime() / 1000L * 1000L);
			startTime = date.getTime();
		}
		
		for(Iterator iterator1 = progressRecords.iterator(); iterator1.hasNext();)
		{
			ProgressRecord progressrecord = (ProgressRecord)iterator1.next();
			
			Date date = progressrecord.getBeginTime();
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			date.setTime(date.getTime() / 1000L * 1000L);
			
			// The long is autoboxed to Long, matching the keys stored by put below.
			DayBucket daybucket = (DayBucket)dayMap.get(date.getTime());
			if(daybucket == null)
			{			
				// All three parts are created together, so extractValues can read any data type
				// from any bucket.
				daybucket = new DayBucket(this, (byte)0);
				daybucket.setSummary(new ProgressRecord());
				daybucket.setUserRecord(new UserSyncInfo());
				daybucket.setStats(new DayStats(this, (byte)0));
			}
			
			daybucket.getSummary().setBeginTime(date);
			daybucket.getSummary().setCalories(daybucket.getSummary().getCalories() + progressrecord.getCalories());
			daybucket.getSummary().setStepCount(daybucket.getSummary().getStepCount() + progressrecord.getStepCount());
			daybucket.getSummary().setDistance(daybucket.getSummary().getDistance() + progressrecord.getDistance());
			daybucket.getSummary().setDurationSeconds(daybucket.getSummary().getDurationSeconds() + progressrecord.getDurationSeconds());
			daybucket.getSummary().setHeartRate(daybucket.getSummary().getHeartRate() + progressrecord.getHeartRate());
			// Only positive heart rates are counted, which makes type 2 an average over the
			// records that measured it.
			if(progressrecord.getHeartRate() > 0)
			{
				daybucket.setHeartRateCount(daybucket.getHeartRateCount() + 1);
			}
			
			dayMap.put(date.getTime(), daybucket);
		}
		
		//用户
		if(userRecords != null)
		{
			// This is the only place bpLoader is assigned, so type 9 range checks need a non-null
			// userRecords list here.
			bpLoader = new BpRangeConfig(getContext());
			
			for(Iterator iterator = userRecords.iterator(); iterator.hasNext();)
			{
				UserSyncInfo userRecord = (UserSyncInfo)iterator.next();
				
				Date date = userRecord.getCheckDate();
				date.setHours(0);
				date.setMinutes(0);
				date.setSeconds(0);
				date.setTime(date.getTime() / 1000L * 1000L);
				
				DayBucket daybucket = (DayBucket)dayMap.get(date.getTime());
				if(daybucket == null)
				{			
					daybucket = new DayBucket(this, (byte)0);
					daybucket.setSummary(new ProgressRecord());
					daybucket.setUserRecord(new UserSyncInfo());
					daybucket.setStats(new DayStats(this, (byte)0));
				}
				
				daybucket.getUserRecord().setWeight(userRecord.getWeight());
				daybucket.getUserRecord().setMorningHeartRate(userRecord.getMorningHeartRate());
				
				dayMap.put(date.getTime(), daybucket);
			}
		}
		
		//血压
		if(bpRecords != null)
		{
			for(Iterator iterator = bpRecords.iterator(); iterator.hasNext();)
			{
				Record bpRecord = (Record)iterator.next();
				
				Date date = bpRecord.getCheckDate();
				date.setHours(0);
				date.setMinutes(0);
				date.setSeconds(0);
				date.setTime(date.getTime() / 1000L * 1000L);
				
				DayBucket daybucket = (DayBucket)dayMap.get(date.getTime());
				if(daybucket == null)
				{			
					daybucket = new DayBucket(this, (byte)0);
					daybucket.setSummary(new ProgressRecord());
					daybucket.setUserRecord(new UserSyncInfo());
					daybucket.setStats(new DayStats(this, (byte)0));
				}
				
				daybucket.getStats().setSbp(daybucket.getStats().getSbp() + bpRecord.getSbp());
				daybucket.getStats().setDbp(daybucket.getStats().getDbp() + bpRecord.getDbp());
				// level counts the day's readings, and extractValues divides the sums by it.
				daybucket.getStats().setLevel(daybucket.getStats().getLevel() + 1);
				
				dayMap.put(date.getTime(), daybucket);
			}		
		}
	}
	
	public final void setShowTargets(boolean value)
	{
		showTargets = value;
	}
	
	public final void resetViewMode()
	{
		viewMode = 1;
	}
	
	public final void setDataType(int type)
	{
		dataType = type;
	}
	
	public final int getDataType()
	{
		return dataType;
	}
	
	/**
	 * 是否显示目标线
	 */
	public final boolean isShowTargets()
	{
		return showTargets;
	}
	
	public final void clearTargets()
	{
		targets.clear();
	}
	
	/**
	 * 取SportsLineChart图片
	 */
	public final Bitmap getChartBitmap()
	{
		// Hands over the frame cached at the first draw; cacheBitmap is null before that and after
		// recycleBitmap.
		return ChartUtils.tileBackground(getContext(), cacheBitmap);
	}
	
	public final void recycleBitmap()
	{
		if(cacheBitmap != null)
		{
			cacheBitmap.recycle();
			// Nulling the field makes the next onDraw create a new bitmap and cache that frame.
			cacheBitmap = null;
		}
	}
	
	public final int getDayCount()
	{
		// Counts every day that any of the three lists touched, whatever dataType is.
		return dayMap.size();
	}
	
	/**
	 * 达标日
	 */
	public final int countValidDays()
	{
		// Types 7 and 8 count every bucket, even days that only had progress or blood pressure
		// data. Other types count the days whose values pass isInRange.
		int count = 0;
		
		if(dataType == 7 || dataType == 8)
		{
			count = getDayCount();
		}
		else
		{
			for(Iterator iterator = dayMap.values().iterator(); iterator.hasNext();)
			{
				DayBucket daybucket = (DayBucket)iterator.next();
				float values[] = extractValues(daybucket);
	            if(isInRange(values))
	            {
	            	count++;	            	
	            }
			}
		}
		
		return count;
	}
	
	/**
	 * 有数据日
	 */
	public final int countDaysWithData()
	{
		// Counts days whose first value is positive, so type 9 checks only the systolic mean.
		// Buckets created by another list's records hold zero for this type and are skipped, and a
		// null result from extractValues is skipped too.
		int count = 0;
		
		for(Iterator iterator = dayMap.values().iterator(); iterator.hasNext();)
		{
			DayBucket daybucket = (DayBucket)iterator.next();
			float[] values = extractValues(daybucket);
			if(values != null && values.length > 0 && values[0] > 0)
            {
            	count++;
            }
		}
		
		return count;
	}
	
	/**
	 * Draws the axes, a scaled grid, the current page of day columns and the target lines while
	 * holding the view's monitor. The first call after creation or recycleBitmap draws into a new
	 * bitmap of the view's size and then copies it to the screen. Later calls draw straight onto
	 * the view canvas.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		synchronized(this)
		{
			super.onDraw(canvas);
			
			//首次绘制先画到缓存位图，最后再贴到视图上
			Canvas viewCanvas = canvas;
			boolean isCache = false;
			
			if(cacheBitmap == null)
			{
				cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas newcanvas = new Canvas(cacheBitmap);
				// From here on every drawing call goes into the bitmap, and viewCanvas keeps the
				// screen canvas for the final copy.
				canvas = newcanvas;
				
				isCache = true;
			}
						
			Paint paint = new Paint();
			paint.setTextSize(16 * getResources().getDisplayMetrics().density);
			//字符宽高
			float charHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
			float charWidth = paint.measureText("A");
			float density = getResources().getDisplayMetrics().density;
			
			int multiple = 1;
			int columnCount = 0;
			float columnWidth = 1;
			
			// Mode 1 gives 30 columns, each two text heights wide. Mode 2 fits 7 columns into the
			// current width.
			if(viewMode == 1)
			{
				multiple = 1;
				columnCount = 30;
				columnWidth = multiple * 2 * charHeight;
			}
			else if(viewMode == 2)
			{
				columnCount = 7;
				columnWidth = getWidth() / columnCount;
			}
			
			//计算数据范围
			float maxY = Float.MIN_VALUE;
			float minY = Float.MAX_VALUE;
			for(Iterator iterator = dayMap.values().iterator(); iterator.hasNext();)
			{
				DayBucket daybucket = (DayBucket)iterator.next();
				float values[] = extractValues(daybucket);
				
				for(int i = 0; i < values.length; i++)
				{
					float value = values[i];
					
					if(maxY < value && value > 0)
						maxY = value;
					
					if(minY > value && value > 0)
						minY = value;
				}
			}
			if(showTargets)
			{
				for(Iterator iterator1 = targets.iterator(); iterator1.hasNext();)
				{
					float target = ((Float)iterator1.next()).floatValue();
					if(maxY < target && target > 0)
						maxY = target;
					
					if(minY > target && target > 0)
						minY = target;
				}
			}
			
			// A single distinct value would give a zero-height scale, so it is widened, e.g. 100
			// becomes 80 to 110.
			if(maxY == minY)
			{
				maxY = maxY * 1.1F;
				if(maxY == 0)
					maxY = 1;
				
				minY = minY * 0.8F;
			}
			// With no positive data and no shown targets, the scale falls back to 0 to 100.
			if(maxY == Float.MIN_VALUE || minY == Float.MAX_VALUE)
			{
				maxY = 100F;
				minY = 0F;
			}
			
			//调整寻找范围为整数
			float tempStep = (maxY - minY) / 15F;
			minY = (float)Math.floor(minY - tempStep);
			if(minY < 0)
				minY = 0;
			maxY = (float)Math.ceil(maxY + tempStep);	
	
			//Y轴
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			// The Y axis stands 6 character widths in, which leaves a gutter for the tick labels.
			// It ends two text heights above the bottom, leaving rows for the day number and date.
			canvas.drawLine(6 * charWidth, charHeight, 6 * charWidth, 
					getHeight() - 2 * charHeight, paint);
			//X轴
			canvas.drawLine(6 * charWidth, getHeight() - 2 * charHeight, 
					getWidth() - charWidth, getHeight() - 2 * charHeight, paint);
			
			// 画轴向箭头
			paint.setStyle(Paint.Style.FILL);
			// X轴
			Path arrowPath = new Path();
			// Arrowhead with its base across the axis end, 12dp tall and pointing right by 18dp.
			// The last lineTo returns to the start to close the shape.
			arrowPath.moveTo(getWidth() - 1.5F * charWidth, getHeight() - 2 * charHeight);
			arrowPath.lineTo(getWidth() - 1.5F * charWidth, getHeight() - 2 * charHeight - 6 * density);
			arrowPath.lineTo(getWidth() - 1.5F * charWidth + 18 * density, getHeight() - 2 * charHeight);
			arrowPath.lineTo(getWidth() - 1.5F * charWidth, getHeight() - 2 * charHeight + 6 * density);
			arrowPath.lineTo(getWidth() - 1.5F * charWidth, getHeight() - 2 * charHeight);//使path闭合
			canvas.drawPath(arrowPath, paint);
			
			// Y轴
			arrowPath = new Path();
			arrowPath.moveTo(6 * charWidth, charHeight);
			arrowPath.lineTo(6 * charWidth - 6 * density, charHeight);
			arrowPath.lineTo(6 * charWidth, charHeight - 18 * density);
			arrowPath.lineTo(6 * charWidth + 6 * density, charHeight);
			arrowPath.lineTo(6 * charWidth, charHeight);
			canvas.drawPath(arrowPath, paint);
			
			paint.setTextAlign(Paint.Align.RIGHT);
			ChartUtils.drawAlignedText(canvas, paint, getUnitLabel(), 5.5F * charWidth, 8 * charHeight / 9F, 3);
			
			//画Y轴刻度
			float step = (maxY - minY) / 10F;
			if(dataType == 5 || dataType == 2 
					|| dataType == 4 || dataType == 8)
			{
				if (step < 0.5f) {
					step = 0.5f;
					maxY = minY + 5;
				}

			}
			// The loop breaks once tick passes maxY, so a top line is drawn only when a tick lands
			// on or below maxY.
			for(float tick = minY + step; tick < maxY + step; tick += step)
			{
				if(tick > maxY)
					break;
				
				if(dataType == 5 || dataType == 2 
						|| dataType == 4 || dataType == 8 || dataType == 9)
				{
					// The rounded value is written back to tick, so the next step starts from it:
					// from 78 with a step of 3.4, the lines fall at 81, 84, 87, 90 and so on.
					tick = Math.round(tick);
				}
				
				paint.setColor(getResources().getColor(R.color.report_chart_bg_line_color));
				paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
				// Maps a value to pixels. minY lands on the X axis, two text heights above the
				// bottom, and maxY lands at the top of the Y axis, one text height down.
				float lineY = charHeight + (getHeight() - 3 * charHeight) * (1 - (tick - minY) / (maxY - minY)); 
				canvas.drawLine(6 * charWidth, lineY, 6 * charWidth 
						+ columnCount * columnWidth, lineY, paint);
				
				boolean showLabel = true;
				if(showTargets)
				{
					//与目标线太接近时不显示刻度值
					for(Iterator iterator = targets.iterator(); iterator.hasNext();)
					{
						float target = ((Float)iterator.next()).floatValue();
						// Only the first target within one step of this tick is checked. The
						// tick's label is hidden when that target's line is less than half a text
						// height away, so it cannot overlap the target's own label drawn later.
						if((tick + step >= target && tick <= target) || (tick - step <= target && tick >= target))
						{
							float targetY = charHeight + (getHeight() - 3 * charHeight) * (1 - (target - minY) / (maxY - minY));
							if(Math.abs(targetY - lineY) < charHeight / 2f)
								showLabel = false;
							break;
						}
					}
				}
				
				if(showLabel)
				{
					paint.setColor(getResources().getColor(R.color.text_color));
					paint.setTextAlign(Paint.Align.RIGHT);
					ChartUtils.drawAlignedText(canvas, paint, ChartUtils.floatToString(Math.round(tick * 10F) / 10F), 5.5f * charWidth, lineY, 2);
				}
			}
			
			//绘制聚焦点准备数据
			float lastX[] = new float[2];
			float lastY[] = new float[2];
			for(int i = 0; i < lastX.length; i++)
			{ 
				lastX[i] = 0F;
				lastY[i] = 0F;
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.report_list_date_short_format));
			
			points.clear();
			
			for(int i = 1; i <= columnCount; i++)
			{	
				// Absolute day index of this column: page 1 with 30 columns starts at index 30,
				// and the label below shows index + 1.
				int index = pageIndex * columnCount + i - 1;				
				long timestamp = 0;				
				if(records != null)
				{
					// With a session list, element index must exist, and its execute date must
					// equal a dayMap key exactly for this column to show data.
					timestamp = ((SessionRecord)records.get(index)).getExecuteDate().getTime();
				}
				else
				{
					// Without sessions, columns step by whole days of 86,400,000 ms from
					// startTime.
					timestamp = startTime + index * 1000L * 60L * 60L * 24L;
				}
				
			    DayBucket daybucket = (DayBucket)dayMap.get(timestamp);
				
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(1 * density);			
				// Column i sits i column widths right of the Y axis, so column 1 is one width in.
				float lineX = 6 * charWidth + i * columnWidth;
				float lineY;
				
				if(daybucket != null)
				{
					float values[] = extractValues(daybucket);					
					
					for(int j = 0; j < values.length; j++)
					{
				        float value = values[j];
				        
				        // Zero values are neither plotted nor added to points. lastX and lastY
				        // keep the previous dot, so the line bridges days without data.
				        if(value > 0)
				        {
							// The colour reflects the check on the whole day, so both blood
							// pressure dots turn red if either reading fails.
							if(isInRange(values))
							{
								paint.setColor(getResources().getColor(R.color.text_color));
							}
							else
							{
								paint.setColor(getResources().getColor(R.color.red_color));
							}
							
				    		lineY = charHeight + (getHeight() - 3 * charHeight) * (1 - (value - minY) / (maxY - minY));
				    		
				        	paint.setStyle(Paint.Style.FILL);
				        	canvas.drawCircle(lineX, lineY, 4 * density, paint);
				        	
				        	if(lastX[j] > 0 && lastY[j] > 0)
				        	{				        		
				        		paint.setStrokeWidth(2 * density);
				        		canvas.drawLine(lastX[j], lastY[j], lineX, lineY, paint);
				        	}
				        	
				        	//触屏响应
				        	TouchPoint p = new TouchPoint(this);
				        	p.setX(lineX);
				        	p.setY(lineY);
				        	p.setTime(timestamp);
				        	// Series index is 0 for the single or systolic value and 1 for
				        	// diastolic; findPoint copies it into selectedIndex.
				        	p.setIndex(j);
				        	String lbl = "";
				        	if(dataType == 9)
				        	{
				        		if(j == 0)
				        		{
				        			lbl = "[" + getResources().getString(R.string.lbl_sbp2) + "]";
				        		}
				        		else
				        		{
				        			lbl = "[" + getResources().getString(R.string.lbl_dbp2) + "]";
				        		}
				        	}				      
				        	
				        	// Tooltip text made of the blood pressure tag when there is one, the
				        	// short date, the value rounded to two decimals, and the unit.
				        	p.setLabel(lbl + sdf.format(new Date(timestamp)) + ":" + ChartUtils.floatToString(Math.round(value * 100F) / 100F) + "(" + getUnitLabel() + ")");
				        	points.add(p);
				    		
				    		//选中显示大点
				    		if(selectedTime == timestamp && selectedIndex == j)
				    		{
				    			// An outlined 6dp ring around the 4dp dot marks the point
				    			// findPoint last selected.
				    			paint.setStyle(Paint.Style.STROKE);
				    			paint.setColor(getResources().getColor(R.color.level_1_color));
				    			canvas.drawCircle(lineX, lineY, 6 * density, paint);
				    		}
				    		
				    		lastX[j] = lineX;
							lastY[j] = lineY;
							
				        }
					}			    	
				}
				
				paint.setColor(getResources().getColor(R.color.report_chart_bg_line_color));
				canvas.drawLine(lineX, charHeight, lineX, getHeight() - 2 * charHeight, paint);
				
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(getResources().getColor(R.color.text_color));
				// The bottom two rows hold the 1-based day number and then month/day, adding 1
				// because Date counts months from 0.
				ChartUtils.drawAlignedText(canvas, paint, "" + (pageIndex * columnCount + i), lineX, 
						getHeight() - charHeight, 3);
				
				Date date = new Date(timestamp);
				ChartUtils.drawAlignedText(canvas, paint, (date.getMonth() + 1) + "/" + date.getDate(), 
						lineX, getHeight(), 3);
			}
			
			if(showTargets)
			{
				for(Iterator iterator = targets.iterator(); iterator.hasNext();)
				{
					float target = ((Float)iterator.next()).floatValue();
					float y = charHeight + (getHeight() - 3 * charHeight) * (1 - (target - minY) / (maxY - minY));
					
					// Dashes of 12 px on and 6 px off with phase 2. The effect is cleared right
					// after the line so later strokes stay solid.
					PathEffect effect = new DashPathEffect(new float[] { 12, 6 }, 2); 
		    		paint.setAntiAlias(true);  			
			        paint.setPathEffect(effect);
			        paint.setColor(getResources().getColor(R.color.good_color));
		    		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);  
					canvas.drawLine(6 * charWidth, y, 6 * charWidth + columnCount * columnWidth, y, paint);	
					paint.setPathEffect(null);
					
					paint.setTextAlign(Paint.Align.RIGHT);
					ChartUtils.drawAlignedText(canvas, paint, ChartUtils.floatToString(Math.round(target * 10F) / 10F), 5.5f * charWidth, y, 2);
				}
			}		
			
			// Copies the bitmap only when this call drew into it; later calls have already drawn
			// on the screen canvas.
			if(isCache && cacheBitmap != null)
			{
				viewCanvas.drawBitmap(cacheBitmap, 0F, 0F, paint);
			}					
		}
	}
		
	/**
	 * The measure specs are not read. The width fits all columns plus 8 character widths: 6 for
	 * the gutter left of the Y axis and 2 past the last column. The height is the display height
	 * minus 110dp.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Paint paint = new Paint();
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		//字符宽高
		float charHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
		float charWidth = paint.measureText("A");
		
		int multiple = 1;
		int columnCount = 0;
		float columnWidth = 1;
		
		if(viewMode == 1)
		{
			multiple = 1;
			columnCount = 30;
			columnWidth = multiple * 2 * charHeight;
		}
		else if(viewMode == 2)
		{
			columnCount = 7;
			columnWidth = getWidth() / columnCount;
		}
		
		setMeasuredDimension((int)(columnCount * columnWidth + 8 * charWidth), 
			(int)(getResources().getDisplayMetrics().heightPixels - 110 * getResources().getDisplayMetrics().density));
	}	
}
