/*
 * Draws a pie chart with a dropped shadow in the left half of the view and a legend of coloured
 * squares with percentages on the right. Each CheckResult slice's value is a percentage that
 * becomes a sweep of value*360/100 degrees, and its title holds a hex colour that resolveColor may
 * remap before it is parsed into count. Drawing goes in layers: darkened arcs shifted down by the
 * shadow, darkened side walls for the part between 0 and 180 degrees, the face arcs, then a white
 * leader line from the selected slice to its legend row. getSelectedSlice picks that slice by
 * matching the current level's colour against slice types.
 */
package cn.com.callador.pocket_health.mobi.base_check.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckResult;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

/**
 * 扇形统计图
 */
public class PieView extends View {
	private float value;
	private List slices;
	private List levels;
	private float spacing;
	private float scale;
	private CheckData selectedLevel;

	private CheckResult overrideSlice;

	public PieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final float getValue() {
		return this.value;
	}

	/**
	 * Adds a missing '#', then swaps three resource colours for the strings pie_green_color,
	 * pie_level2_color and pie_red_color; any other colour comes back only prefixed.
	 * Color.parseColor throws IllegalArgumentException on text it cannot parse.
	 */
	public final String resolveColor(String color) {
		String result = color;
		if (!result.startsWith("#")) {
			result = "#" + result;
		}
		if (Color.parseColor(result) == getResources().getColor(R.color.good_color)) {
			result = getResources().getString(R.string.pie_green_color);
		} else if (Color.parseColor(result) == getResources().getColor(R.color.level_2_color)) {
			result = getResources().getString(R.string.pie_level2_color);
		} else if (Color.parseColor(result) == getResources().getColor(R.color.level_3_color)) {
			result = getResources().getString(R.string.pie_red_color);
		}
		return result;
	}

	public final void setValue(float value) {
		this.value = value;
	}

	public final void setLevels(List levels) {
		this.levels = levels;
	}

	/**
	 * 更新选择的水平
	 */
	public final int updateSelectedLevel() {
		// Uses only the half-open range test, so values outside every range keep the previous
		// selection and return 0, unlike the end-snapping rule in getSelectedSlice.
		int result = 0;
		for (int i = 0; i < levels.size(); i++) {
			CheckData item = (CheckData) levels.get(i);
			if (value > 0 && value >= item.getMinRange() && value < item.getMaxRange()) {
				this.selectedLevel = item;
				// 对小数位处理
				result = item.getPrecision();
				break;
			}
		}
		return result;
	}

	public final void setSlices(List slices) {
		this.slices = slices;
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}

	public final CheckResult getSelectedSlice() {
		if (overrideSlice == null) {
			// The type stays 0 if no level matches, and because the loop has no break, the last
			// matching level wins.
			int type = 0;

			for (int i = 0; levels != null && i < levels.size(); i++) {
				CheckData item = (CheckData) levels.get(i);
				// 找到当前等级选项
				if (value > 0 && ((value >= item.getMinRange() && value < item.getMaxRange()) || (i == 0 && value < item.getMinRange()) || (i == levels.size() - 1 && value >= item.getMaxRange()))) {
					// 先记录一下颜色
					type = item.getColor();
				}
			}

			// 匹配对应的颜色
			for (int i = 0; i < slices.size(); i++) {
				// The first slice whose type equals that level's colour is returned; if there is
				// none, a default slice of type -1 labelled as not checked is returned instead.
				CheckResult p = (CheckResult) slices.get(i);
				if (p.getType() == type) {
					return p;
				}
			}
			return createDefaultSlice();
		} else {
			return overrideSlice;
		}
	}

	public final void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	public final CheckData getSelectedLevel() {
		if (selectedLevel == null) {
			return new CheckData();
		}
		return selectedLevel;
	}

	public final CheckResult createDefaultSlice() {
		CheckResult d = new CheckResult();
		d.setType(-1);
		d.setDescription(getResources().getString(R.string.lbl_not_check));
		return d;
	}

	/**
	 * Called when the view should render its visual elements.
	 */
	@Override
	public void onDraw(Canvas g) {
		super.onDraw(g);

		// 边距
		float margin = 18 * scale;
		// 阴影
		float shadow = 20 * scale;

		RectF bounds = new RectF();
		// The pie takes the left half of the width; at a scale of 1 in a 400 by 200 view, the
		// bounds are (18,18,182,164) and the shadow is (18,38,182,184), giving cx 100, cy 111, a
		// 82 and b 73.
		bounds.set(margin, margin, (getWidth() - (margin * 2)) / 2, getHeight() - margin * 2);
		RectF shadowBounds = new RectF();
		// 20是排版需要
		shadowBounds.set(bounds.left, bounds.top + shadow, bounds.right, bounds.bottom + shadow);

		float cx = (shadowBounds.left + shadowBounds.right) / 2;
		float cy = (shadowBounds.top + shadowBounds.bottom) / 2;
		float a = (shadowBounds.right - shadowBounds.left) / 2;
		float b = (shadowBounds.bottom - shadowBounds.top) / 2;
		Paint p = new Paint();
		p.setAntiAlias(true);

		// 数值文字显示大小
		p.setTextSize(26 * scale);

		// 设置字体高度
		float lineHeight = -p.getFontMetrics().top + p.getFontMetrics().bottom;

		// 控制右侧竖直居中位置
		float startHeight = (getHeight() - slices.size() * (lineHeight + 10 * spacing)) / 2;

		if (startHeight <= 0) {
			startHeight = 0;
		}

		// 部分区域颜色处理
		for (int i = 0; i < slices.size(); i++) {
			// Titles are rewritten in place on the caller's slice objects, and count is
			// overwritten with the parsed ARGB colour that the face and the legend square use; a
			// resolved title keeps its '#' on later draws.
			CheckResult s = (CheckResult) slices.get(i);
			// 颜色处理
			s.setTitle(resolveColor(s.getTitle()));
			// 用于更新颜色处理比较
			s.setCount(Color.parseColor(s.getTitle()));
		}
		// degrees is each slice's start angle, measured clockwise from three o'clock; values 50,
		// 30 and 20 sweep 180, 108 and 72 degrees, starting at 0, 180 and 288.
		float degrees = 0;
		// 第一次绘制扇形的深色部分(也就是阴影部分)
		for (int i = 0; i < slices.size(); i++) {
			p.setStrokeWidth(1);
			p.setStyle(Paint.Style.FILL);
			CheckResult s = (CheckResult) slices.get(i);

			// 颜色处理
			p.setColor(ChartUtils.darkenHexColor(s.getTitle(), 0.6f));

			float sweep = s.getValue() * 360 / 100;

			// Legend rows stack downward from startHeight plus the margin, lineHeight plus
			// 5*spacing apart, in a column just right of the centre.
			float x = getWidth() / 2 + margin + 10 * scale;
			float y = i * (lineHeight + 5 * spacing) + startHeight + margin;
			float rectSize = lineHeight * 0.8f;
			// 绘制扇形区域
			g.drawArc(shadowBounds, degrees, sweep, true, p);
			// 下一次绘制角度
			degrees += sweep;

			// 绘制右侧项目
			p.setColor(s.getCount());
			p.setStyle(Paint.Style.FILL);
			g.drawRect(x, y, x + rectSize, y + rectSize, p);
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.STROKE);
			g.drawRect(x, y, x + rectSize, y + rectSize, p);

			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.FILL);

			String str = s.getUnit() + "(" + ChartUtils.floatToString(s.getValue()) + "%)";
			ChartUtils.drawAlignedText(g, p, str, x + rectSize + 10 * scale, y, 1);
		}

		// 绘制扇区拖尾部分
		degrees = 0;
		for (int i = 0; i < slices.size(); i++) {
			p.setStrokeWidth(1);
			p.setStyle(Paint.Style.FILL);
			CheckResult s = (CheckResult) slices.get(i);
			p.setColor(ChartUtils.darkenHexColor(s.getTitle(), 0.6f));

			float sweep = s.getValue() * 360 / 100;
			// Only slices that start before 180 degrees, the lower half on screen, get side walls,
			// and sweep2 is an end angle clipped to 180. A slice starting at 120 with a sweep of
			// 108 gets a wall from 120 to 180.
			if (degrees < 180) {
				float sweep2 = degrees + sweep;
				if (sweep2 > 180) {
					sweep2 = 180;
				}

				/**
				 * Math.toRadians角度转弧度 Math.cos 求余弦,坐标点圆汇总X轴的值,cx+ a *余弦坐标X
				 * 坐标点 sin同理
				 */
				float x1 = (float) (cx + a * Math.cos(Math.toRadians(degrees)));
				float y1 = (float) (cy + b * Math.sin(Math.toRadians(degrees)));
				float x2 = (float) (cx + a * Math.cos(Math.toRadians(sweep2)));
				float y2 = (float) (cy + b * Math.sin(Math.toRadians(sweep2)));

				/**
				 * 绘制面积 C _ B| | |_A D
				 */
				Path ppath = new Path();
				// A quadrilateral from the shadow-ellipse chord up by the shadow height to the
				// matching face-ellipse chord.
				ppath.moveTo(x1, y1);
				ppath.lineTo(x1, y1 - shadow);
				ppath.lineTo(x2, y2 - shadow);
				ppath.lineTo(x2, y2);
				ppath.lineTo(x1, y1);
				g.drawPath(ppath, p);
			}
			degrees += sweep;
		}
		// The faces are drawn last so they cover the inner edges of the shadow arcs and walls.
		float sweepAngle = 0;
		// 绘制正面
		for (int i = 0; i < slices.size(); i++) {
			p.setStrokeWidth(1);
			p.setStyle(Paint.Style.FILL);
			CheckResult s = (CheckResult) slices.get(i);
			p.setColor(s.getCount());
			float sweep = s.getValue() * 360 / 100;

			g.drawArc(bounds, sweepAngle, sweep, true, p);
			sweepAngle += sweep;
		}

		// 绘制额外的高光等
		sweepAngle = 0;
		// Draw the extras.
		if (getSelectedSlice() != null) {
			for (int i = 0; i < slices.size(); i++) {
				CheckResult s = (CheckResult) slices.get(i);
				float sweep = s.getValue() * 360 / 100;
				float endPointX = getWidth() / 2 + margin + 10 * scale;
				float endPointY = i * (lineHeight + 5 * spacing) + startHeight + margin;
				if (s.getType() == getSelectedSlice().getType()) {
					// 绘制指向图例的引线
					p.setColor(Color.WHITE);
					// The lead line starts at the slice's mid-angle, offset from the bounds centre
					// by a quarter of (left+right) and of (top+bottom); for bounds (18,18,182,164)
					// that is 50 across and 45.5 down.
					double pageX = (bounds.left + bounds.right) / 2 + ((bounds.left + bounds.right) / 4) * Math.cos(Math.toRadians(sweepAngle + sweep / 2));
					double pageY = (bounds.top + bounds.bottom) / 2 + ((bounds.top + bounds.bottom) / 4) * Math.sin(Math.toRadians(sweepAngle + sweep / 2));
					g.drawLine((float) pageX, (float) pageY, endPointX, endPointY + lineHeight, p);
					g.drawLine(endPointX, endPointY + lineHeight, endPointX + (s.getUnit().length() + ("(" + ")%" + s.getValue()).length() / 2) * lineHeight, endPointY + lineHeight, p);
				}
				sweepAngle += sweep;
			}
		}
	}
}
