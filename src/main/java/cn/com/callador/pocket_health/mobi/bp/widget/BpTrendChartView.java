/*
 * Draws a blood pressure trend chart into a cached bitmap: a white baseline with an arrow at the
 * inherited average, horizontal grid lines, labelled column lines, and a curve through one record
 * per column. setData supplies the records and an optional map from column keys to record
 * positions. The inherited index picks how columns are counted, labelled and looked up, and mode 8
 * also reads rangeLength or startDate and endDate. The draw that fills the bitmap also fills the
 * point list with ChartPoint coordinates. findPointAt and selectRecord then choose from that list,
 * and every redraw rings the selection over the cached image.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 血压趋势图
 */
public final class BpTrendChartView extends TrendBaseView {
	/**
	 * Optional map from column keys (period_, day_, date_, week_, month_, or index_ plus a
	 * yyyyMMdd date) to positions in records; when null, column i shows record i.
	 */
	private Map indexMap;

	private List records;

	/**
	 * Point ringed on each redraw; findPointAt and selectRecord set it, and clearSelection empties
	 * it.
	 */
	private ChartPoint selected;

	/**
	 * One entry per column that has a record, filled during the draw that renders the cached
	 * bitmap; setData resets it to empty so a later such draw refills it.
	 */
	private List points;

	/**
	 * In mode 8, a positive value means the last rangeLength days ending today, one column per
	 * day; zero or less switches to the startDate to endDate span.
	 */
	private int rangeLength;

	private Date startDate;

	private Date endDate;

	public BpTrendChartView(Context context) {
		super(context);
	}

	/**
	 * Matches by record id against the drawn points, so it has an effect only after a draw has
	 * filled them; if several points match, the last one wins.
	 */
	public void selectRecord(Record record) {
		Iterator iterator = points.iterator();
		while (iterator.hasNext()) {
			ChartPoint point = (ChartPoint) iterator.next();
			if (record.getId() == point.getRecord().getId()) {
				selected = point;
				this.postInvalidate();
			}
		}
	}

	/**
	 * 记录数据表里开始日期
	 * 
	 * @param startDate
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setData(List records, Map indexMap) {
		this.records = records;
		this.indexMap = indexMap;
		this.points = new ArrayList();
	}

	/**
	 * Keeps points within 1.8 column widths horizontally and 3 vertically of the touch, then
	 * selects the one nearest in x, because DistanceComparator ignores y; returns null when points
	 * is null or nothing is close enough.
	 */
	public ChartPoint findPointAt(float x, float y) {
		// find the nearest point
		if (points != null) {
			// The window scales with the column width: a 60 px column gives 108 px horizontally
			// and 180 px vertically.
			float distanceX = this.columnWidth(this.getColumnCount());
			// find the total points that around the touch point
			List list = new ArrayList();

			Iterator iterator = points.iterator();
			while (iterator.hasNext()) {
				ChartPoint point = (ChartPoint) iterator.next();
				if (Math.abs(x - point.getX()) < distanceX * 1.8F
						&& Math.abs(y - point.getY()) < distanceX * 3) {
					list.add(point);

					// After the add, a size above 3 means four candidates, so the scan stops and
					// only those four, in list order, are ranked.
					if (list.size() > 3) {
						break;
					}
				}
			}

			if (list.size() > 0) {
				Collections.sort(list, new DistanceComparator(this, x));
				selected = ((ChartPoint) list.get(0));
				this.postInvalidate();
				return (ChartPoint) list.get(0);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public void setRangeLength(int rangeLength) {
		this.rangeLength = rangeLength;
	}

	/**
	 * 记录数据表里结束日期
	 * 
	 * @param endDate
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Starts at 3.5 widths of "A" at 16 dp; if count such columns would not fill the screen width
	 * left after 3.5 characters and getPlotWidth, each widens to share that space. Example: 10 px
	 * characters give 35 px; on a 1080 px screen with plot width 100, 945 px remain, and 9 columns
	 * become 105 px each.
	 */
	public float columnWidth(int count) {
		if (count == 0)
			count = 1;

		Paint paint = new Paint();
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		paint.setTextSize(16.0F * display.density);
		float charWidth = paint.measureText("A");
		float columnWidth = 3.5F * charWidth;
		if (columnWidth * count < display.widthPixels - 3.5F * charWidth
				- getPlotWidth()) {
			columnWidth = (display.widthPixels - 3.5F * charWidth - getPlotWidth())
					/ count;
		}

		return columnWidth;
	}

	/**
	 * The columnWidth argument is the column position from onDraw's loop; the inherited index
	 * picks the label style, and unknown modes give an empty string.
	 */
	public String labelFor(int columnWidth) {
		String display = "";
		if (index == 1) {
			display = (columnWidth + 1) + "";
		} else if (index == 2) {
			String[] timePeriord = this.getResources().getStringArray(
					R.array.bp_trend_periods);
			// Mode 2 has columns 0 to 4, so this array must hold at least five entries.
			display = timePeriord[columnWidth];
		} else if (index == 5) {
			display = (columnWidth + 1) + this.getResources().getString(R.string.lbl_date);
		} else if ((index == 3) || 
				(index == 4)){
			String[] weekdays = this.getResources().getStringArray(R.array.week_days2);
			if (columnWidth < weekdays.length) {
				display = weekdays[columnWidth];
			} else {
				display = "";
			}
		} else if (index == 6) {
			display = this.getResources().getString(R.string.bp_chart_week_label);
			display = display.replace("${INDEX}", (columnWidth + 1) + "");
		} else if (index == 7) {
			display = (columnWidth + 1) + this.getResources().getString(R.string.lbl_month);
		} else if (index == 8) {
			Calendar date = Calendar.getInstance();
			if (rangeLength > 0) { // 取前rangeLength-1天的记录
				// Counts back so the last column is today: with rangeLength 7, column 0 is six
				// days ago and column 6 is today.
				date.add(Calendar.DATE, 0 - (rangeLength - columnWidth - 1));
			} else { // 取startDate之后的记录
				// startDate must be set whenever rangeLength is not positive.
				date.setTime(startDate); // 从开始日期计算
				date.add(Calendar.DATE, columnWidth);
			}
			// Calendar months are 0-based, hence the +1.
			display = (date.get(Calendar.MONTH) + 1) + "/"
					+ date.get(Calendar.DATE);

		}
		return display;
	}

	public ChartPoint getSelected() {
		return selected;
	}

	public void clearSelection() {
		selected = null;

		this.postInvalidate();
	}

	/**
	 * Inherited label width less 6 dp; columnWidth subtracts this from the screen width.
	 */
	public float getPlotWidth() {
		DisplayMetrics display = this.getResources().getDisplayMetrics();

		float labelWidth = getLabelWidth();
		labelWidth = (labelWidth - 6.0F*display.density);
		return labelWidth;

	}

	/**
	 * 星期几的名称，day 取 Date.getDay()（0 为星期日）。
	 */
	public String formatDay(int day) {
		return this.getResources().getStringArray(R.array.week_days2)[day];
	}

	/**
	 * Returns the last column index, one less than the number of column lines, because onDraw
	 * loops from 0 through this value.
	 */
	public int getColumnCount() {
		int columnCount = 0;
		if (index == 1) {
			if (this.records != null) {
				// An empty list yields -1, so the drawing loops run zero times.
				columnCount = records.size() - 1;
			} else {
				columnCount = 0;
			}
		} else if (index == 2) {
			columnCount = 4;
		} else if ((index == 3) || (index == 4)){
			columnCount = 6;
		} else if (index == 5) {
			if (records != null && records.size() != 0) {
				Date recordFirstDate = ((Record) records.get(0)).getCheckDate();

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(recordFirstDate);
				// Finds the last day of the first record's month: day 1, forward a month, back a
				// day; a 28-day month gives 27, so 28 columns.
				calendar.set(Calendar.DATE, 1);
				calendar.add(Calendar.MONTH, 1);
				calendar.add(Calendar.DATE, -1);

				columnCount = calendar.get(Calendar.DATE) - 1;
			} else {
				// With no records, 31 columns are drawn.
				columnCount = 30;
			}
		} else if (index == 6) {

			// Mode 6 needs at least one record here.
			Date recordFirstDate = ((Record) records.get(0)).getCheckDate();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(recordFirstDate);
			calendar.set(Calendar.DATE, 1);
			calendar.add(Calendar.MONTH, 1);
			calendar.add(Calendar.DATE, -1);

			// WEEK_OF_MONTH of the month's last day counts the calendar weeks the month touches;
			// minus one gives the last column index.
			columnCount = calendar.get(Calendar.WEEK_OF_MONTH) - 1;
		} else if (this.getIndex() == 7) {
			columnCount = 11;
		} else if (index == 8) {
			if (rangeLength > 0) { // 取前rangeLength-1天的记录
				columnCount = rangeLength - 1;
			} else { // 取startDate之后的记录
				long span = endDate.getTime() - startDate.getTime();
				CheckDataHolder.getInstance();
				// Whole days, truncated: a 3.5-day span gives 3, so 4 columns.
				columnCount = (int) (span / 86400000L);
			}
		}

		return columnCount;
	}

	public List<ChartPoint> getPoints() {
		return points;
	}

	/**
	 * Renders into the inherited cachedBitmap only while it is null, so later calls just copy the
	 * bitmap and add the ring; new data, mode or size shows only after the bitmap is cleared.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		synchronized (this) {
			super.onDraw(canvas);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			DisplayMetrics display = getResources().getDisplayMetrics();
			float recordBpValue;
			boolean isHighValue = false;
			boolean isLastHighValue = false;
			float x;
			if (cachedBitmap == null) {
				cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas cachedCanvas = new Canvas(cachedBitmap);

				paint.setColor(Color.WHITE);
				paint.setTextSize(16.0F
						* display.density);
				float textHeight = paint.getFontMetrics().bottom
						- paint.getFontMetrics().top;
				float charWidth = paint.measureText("A");
				float average = super.valueToY(this.average, textHeight);
				
				//画出白色 X轴基线
				paint.setStrokeWidth(2.0F * display.density);
				cachedCanvas.drawLine(6.0F * display.density, average,
						getWidth() - charWidth, average, paint);

			
				paint.setStyle(Paint.Style.FILL);
				Path path = new Path();
				// Arrow head at the baseline's right end, 18 dp long and 12 dp tall.
				path.moveTo(getWidth() - 20*display.density, average);
				path.lineTo(getWidth() -  20*display.density, average - 6 * display.density);
				path.lineTo(getWidth() - 2*display.density, average);
				path.lineTo(getWidth() - 20*display.density, average + 6 * display.density);
				path.lineTo(getWidth() - 20*display.density, average );
				cachedCanvas.drawPath(path, paint);
				
				float rowHeight = getTimeScale();
				// 画出横行分界线
				for (float time = this.average - 8 * rowHeight; time < this.average + 8
						* rowHeight; time += rowHeight) {
					if (time < this.average - halfRange
							|| time > this.average + halfRange) {
						continue;
					}
					float y = super.valueToY(time, textHeight);
					if (Math.abs(getHeight() - y) < charWidth * 0.5f) {
						continue;
					}
					// The row's pressure offset as YAxisView prints it: with a factor of 100 and a
					// row 0.75 below the average, 1000 × 0.75 / 100 = 7.5, so it gets
					// level_1_color.
					recordBpValue = 1000f*(this.average - time)/BpRecordUtil.getCalcFactor();
					if(recordBpValue>=7.5f){
						paint.setColor(getResources().getColor(R.color.level_1_color));
					}else{
						paint.setColor(getResources().getColor(R.color.report_chart_line_color));
					}
					paint.setStrokeWidth(1.0F * display.density);
					cachedCanvas.drawLine(6.0F * display.density, y,getWidth() - 3.5F * charWidth, y, paint);
					paint.setColor(Color.WHITE);
				}
				// 画出竖行分界线
				// 画出X轴列标签
				int columns = getColumnCount();
				float columnWidth = columnWidth(columns);
				for (int i = 0; i < columns + 1; i++) {
					x = 6.0F * display.density + i * columnWidth;
					if (records == null || columns == 0) {
						// With no records or a single column line, every line and label stacks at
						// the view's center.
						x = getWidth() / 2;
					}
					paint.setStrokeWidth(1.0F * display.density);
					// Value whose offset from the average is exactly 7.5; each column line is
					// level_1_color from the top down to its y and grid-colored below.
					float averageBpValue = this.average - (7.5F * BpRecordUtil.getCalcFactor())/1000f;
					float bpMarkY = super.valueToY(averageBpValue, textHeight);
					paint.setColor(getResources().getColor(R.color.level_1_color));
					cachedCanvas.drawLine(x, textHeight, x, bpMarkY, paint);

					paint.setColor(getResources().getColor(R.color.report_chart_line_color));
					cachedCanvas.drawLine(x, bpMarkY, x, getHeight()
							- textHeight, paint);
					paint.setColor(Color.WHITE);
					String label = labelFor(i);

					// The first label is left-aligned and shifted 4 dp left so it stays inside the
					// view; the others are centered on their lines.
					if (i == 0) {
						paint.setTextAlign(Paint.Align.LEFT);
						x = x - 4.0F * display.density;
					} else
						paint.setTextAlign(Paint.Align.CENTER);

					ChartUtils.drawAlignedText(cachedCanvas, paint, label, x,
							this.getHeight(), 3);

				}

				// 画出监测曲线
				float lastX = -1;
				float lastY = -1;
				float y;

				boolean isCreatePoint = false;
				// Points are collected only in this pass and only into an empty list, so they
				// match the cached image.
				if (records != null && this.points.size() == 0) {
					isCreatePoint = true;
				}

				for (int i = 0; i < columns + 1; i++) {
					x = 6.0F * display.density + i * columnWidth;
					if (records == null || columns == 0) {
						x = getWidth() / 2;
					}

					Integer indexofRecord = null;

					int recordIndex = 0;

					if (indexMap == null) {
						recordIndex = i;
					} else {
						if (i > this.getColumnCount()) {
							recordIndex = -1;
						} else {
							if (index == 1) {
								recordIndex = i;
							} else if (index == 2) {
								indexofRecord = (Integer) indexMap.get("period_" + (i + 1));
							} else if ((index == 3) || 
									(index == 4)){
								indexofRecord = (Integer) indexMap.get("day_"
										+ i);
							} else if (index == 5) {
								indexofRecord = (Integer) indexMap.get("date_"
										+ (i + 1));
							} else if (index == 6) {
								indexofRecord = (Integer) indexMap.get("week_"
										+ i);
							} else if (index == 8) {
								Calendar date = Calendar.getInstance(); // 计算横坐标对应的日期
								if (rangeLength > 0) { // 取前rangeLength-1天的记录
									date.add(Calendar.DATE, 0 - (rangeLength - i - 1));
								} else { // 取startDate之后的记录
									date.setTime(startDate); // 从开始日期计算
									date.add(Calendar.DATE, i);
								}
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyyMMdd");
								indexofRecord = (Integer) indexMap.get("index_"
										+ dateFormat.format(date.getTime())); //按日期取值
								
							} else if ((index == 7)){
								indexofRecord = (Integer) indexMap.get("month_"
										+ (i + 1));
							}

							// A missing key leaves the column empty.
							if (indexofRecord == null) {
								recordIndex = -1;
							} else {
								recordIndex = indexofRecord.intValue();
							}
						}
					}

					Record record = null;

					if (recordIndex != -1 && records != null
							&& recordIndex < records.size()) {
						record = (Record) this.records.get(recordIndex);
					} else {
						record = null;
					}

					if (record != null) {
						y = super.valueToY(record.getPtt(), textHeight);
						recordBpValue = (1000f *(this.average-record.getPtt())/BpRecordUtil.getCalcFactor());
						isLastHighValue = recordBpValue>=7.5f ? true : false;
						if (isLastHighValue) {
							paint.setColor(getResources().getColor(R.color.level_1_color));
						} else {
							paint.setColor(Color.WHITE);
						}
						//画出数据点
						paint.setStyle(Paint.Style.FILL);
						cachedCanvas.drawCircle(x, y, 4.0F * display.density,paint);

						if (lastX > 0 && lastY > 0) {
							// isLastHighValue holds the current point and isHighValue the previous
							// one; a segment is red only when both are high, otherwise green.
							if (isLastHighValue && isHighValue) {
								paint.setColor(getResources().getColor(R.color.red_color));
							} else {
								paint.setColor(Color.GREEN);
							}
							paint.setStrokeWidth(2.0F * display.density);
							// 画出数据点之间的连接线
							cachedCanvas.drawLine(lastX, lastY, x, y, paint);
						}
						if (isCreatePoint) {
							ChartPoint point = new ChartPoint();
							point.setIndex(i);
							point.setX(x);
							point.setY(y);
							point.setRecord(record);

							this.points.add(point);
						}
					} else {
						// An empty column keeps the previous point as last, so the next record is
						// joined straight across the gap.
						x = lastX;
						y = lastY;
					}
					lastX = x;
					lastY = y;
					isHighValue = isLastHighValue;
				}
			}
			
			//将缓存的图表画到画布上
			if (cachedBitmap != null) {
				canvas.drawBitmap(cachedBitmap, 0.0F, 0.0F, paint);
			}
			//draw the selected point
			if (selected != null) {
				paint.setColor(getResources().getColor(R.color.level_1_color));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2.0F * display.density);
				
				canvas.drawCircle(selected.getX(), selected.getY(),7.0F * display.density, paint);
			}
		}
	}

	/**
	 * Width fits every column plus 3.5 character widths and 4 dp; height is chartHeight scaled by
	 * density. Example: 10 columns of 40 px, a 10 px character and density 2 give 400 + 35 + 8 =
	 * 443 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int columnCount = getColumnCount();
		float columnWidth = columnWidth(columnCount);

		Paint paint = new Paint();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		paint.setTextSize(16.0F * displayMetrics.density);

		float plotWidth;
		if (columnCount == 0)
		{
			// A count of 0 still reserves one column of width.
			columnCount = 1;
		}
		plotWidth = (columnWidth * columnCount) + paint.measureText("A")
				* 3.5F + 4.0F * displayMetrics.density;

		float h = chartHeight;
		this.setMeasuredDimension((int) plotWidth, (int) (h * displayMetrics.density));
	}

}
