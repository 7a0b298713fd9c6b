/*
 * Draws a horizontal scale of coloured segments, one per CheckData level, with range numbers
 * beneath and an arrow bitmap above the segment that holds the current value. Callers set the
 * size, the levels and the value, and must call loadMarkers before the view is drawn, because
 * onDraw reads the marker bitmaps' heights. updateSelectedLevel and the marker loop in onDraw use
 * the same matching rule, so the level it reports is the one the arrow points at.
 */
package cn.com.callador.pocket_health.mobi.base_check.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

public class LevelbarView extends View {
	private float height;

	private CheckData selectedLevel;
	private List levels;
	private float value;
	private float width;
	private float minValue;
	private float maxValue;
	private int color;
	private String label;
	private String description;
	// 标记箭头
	private Bitmap markerLeft;
	private Bitmap markerRight;

	// 是否显示标记(默认显示)
	private boolean showMarker = true;

	public LevelbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void loadMarkers() {
		Bitmap bmTemp = ((BitmapDrawable) getResources().getDrawable(R.drawable.at_here1)).getBitmap();
		Matrix matrix = new Matrix();

		float scaleWidth = bmTemp.getWidth() / (float) bmTemp.getWidth();
		float scaleHeight = bmTemp.getWidth() / (float) bmTemp.getWidth();
		// 放大缩小比例
		matrix.setScale(scaleWidth, scaleHeight);

		markerLeft = Bitmap.createBitmap(bmTemp, 0, 0, bmTemp.getWidth(), bmTemp.getHeight(), matrix, false);

		bmTemp = ((BitmapDrawable) getResources().getDrawable(R.drawable.at_here2)).getBitmap();
		markerRight = Bitmap.createBitmap(bmTemp, 0, 0, bmTemp.getWidth(), bmTemp.getHeight(), matrix, false);
	}

	public final void setValue(float value) {
		this.value = value;
	}

	/**
	 * The width sets the segment positions in onDraw and the measured width in onMeasure.
	 */
	public final void setSize(float width, float height) {
		this.height = height;
		this.width = width;
	}

	public final void setLevels(List levels) {
		this.levels = levels;
	}

	/**
	 * 设置是否显示标记
	 */
	public final void setShowMarker(boolean display) {
		this.showMarker = display;
	}

	/**
	 * 更新所选值
	 */
	public final int updateSelectedLevel() {
		// Returns the matched level's precision, or 0 when no level matches; on no match the
		// earlier colour, label, description and selection are kept.
		int result = 0;
		for (int i = 0; i < levels.size(); i++) {
			CheckData item = (CheckData) levels.get(i);
			// A level matches when the value lies in its half-open range, lies below the first
			// level's minimum, or reaches the last level's maximum; values of zero or less match
			// none. With levels [0,18.5), [18.5,24) and [24,28), a value of 30 selects the last
			// level.
			if (value > 0 && ((value >= item.getMinRange() && value < item.getMaxRange()) || (i == 0 && value < item.getMinRange()) || (i == levels.size() - 1 && value >= item.getMaxRange()))) {
				this.color = item.getSortOrder();
				this.label = item.getHint();
				this.description = item.getRemark();
				this.selectedLevel = item;
				// 对小数位处理
				result = item.getPrecision();
				break;
			}
		}
		return result;
	}

	public final void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public final CheckData getSelectedLevel() {
		if (selectedLevel == null) {
			return new CheckData();
		}
		return selectedLevel;
	}

	public final void useDefaultMaxValue() {
		this.maxValue = 42.000f;
	}

	public final String getLabel() {
		return label;
	}

	public final String getDescription() {
		return description;
	}

	/** Called when the view should render its visual elements. */
	@Override
	public void onDraw(Canvas g) {
		super.onDraw(g);
		// 尺寸标尺区域高度
		float height2 = 36 * getResources().getDisplayMetrics().density;

		// 显示一下标尺
		Paint p = new Paint();
		p.setAntiAlias(true);
		// 设置文字居中
		p.setTextAlign(Align.CENTER);
		// 字体默认大小
		p.setTextSize(16 * getResources().getDisplayMetrics().density);
		p.setColor(Color.rgb(128, 128, 128));

		// 字体高度
		float lineHeight = -p.getFontMetrics().top + p.getFontMetrics().bottom;

		// A minimum of 0 counts as unset and is replaced, through the 65536 sentinel, by the
		// smallest level minimum.
		if (this.minValue == 0) {
			this.minValue = 65536;
		}

		if (this.minValue == 65536) {
			for (int i = 0; i < levels.size(); i++) {
				CheckData c = (CheckData) levels.get(i);
				this.minValue = Math.min(this.minValue, c.getMinRange());
			}
		}
		// A maximum of 0 counts as unset and becomes the largest level maximum, unless
		// useDefaultMaxValue has already set it to 42.
		if (this.maxValue == 0) {
			for (int i = 0; i < levels.size(); i++) {
				CheckData c = (CheckData) levels.get(i);
				this.maxValue = Math.max(this.maxValue, c.getMaxRange());
			}
		}

		// 绘制进度条
		for (int i = 0; i < levels.size(); i++) {
			CheckData level = (CheckData) levels.get(i);
			p.setStrokeWidth(1);
			p.setColor(level.getSortOrder());
			p.setStyle(Style.FILL);
			// Segments sit on a grid spaced 0.94/n of the width, starting from a 2% left inset,
			// and each has an extent of 0.96/n of the width; with four levels and a width of 400
			// the lefts are 8, 102, 196 and 290 and the extent is 96.
			float left = ((float) 0.02 + i * (float) 0.94 / levels.size()) * width;
			float right = ((float) 0.96 / levels.size()) * width;
			// 先绘制各项数组

			// 方法细节查看ChartUtils.drawBar绘制柱状图方法
			ChartUtils.drawBar(g, this.getContext(), p, left, this.markerLeft.getHeight(), right, height2 + lineHeight / 4, i, levels.size(), "#" + level.getHint(), level.getLabel());

			p.setColor(Color.WHITE);
			// 对齐方式
			p.setTextAlign(Align.LEFT);
			// 绘制下方最小值
			ChartUtils.drawAlignedText(g, p, ChartUtils.stripTrailingZero(level.getMinRange() + ""), left, this.markerLeft.getHeight() + height2 + 1.2f * lineHeight, 3);
			// Shared boundaries print once, as the next level's minimum; only the last level also
			// prints its maximum, right-aligned at 95% of the width.
			if (i == levels.size() - 1) {
				p.setTextAlign(Align.RIGHT);
				// 最后一个进度条 绘制最大值
				ChartUtils.drawAlignedText(g, p, ChartUtils.stripTrailingZero(level.getMaxRange() + ""), ((float) 0.95) * width, this.markerLeft.getHeight() + height2 + 1.2f * lineHeight, 3);
			}
			p.setTextAlign(Align.CENTER);
			p.setColor(Color.WHITE);
		}
		if (showMarker) {
			// 绘制标记只不过是位图
			for (int i = 0; i < levels.size(); i++) {
				CheckData level = (CheckData) levels.get(i);
				// Arrow anchors use a separate grid, with a 3% inset and 0.9/n spacing, offset by
				// half of 0.94/n; for four levels at a width of 400 they fall at 59, 149, 239 and
				// 329.
				float left = ((float) 0.03 + i * (float) 0.9 / levels.size()) * width;
				float right = ((float) 0.94 / levels.size()) * width;
				if (this.value > 0 && ((this.value >= level.getMinRange() && this.value < level.getMaxRange()) || (i == 0 && this.value < level.getMinRange()) || (i == levels.size() - 1 && this.value >= level.getMaxRange()))) {
					// n/2 is integer division: for four levels, indices 0 to 2 draw markerRight
					// with its left edge on the anchor, and only index 3 draws markerLeft ending
					// at the anchor.
					if (i <= (levels.size() / 2)) {
						// 从左到右
						g.drawBitmap(this.markerRight, left + right / 2, lineHeight / 4, p);
					} else {
						// 从右到左
						g.drawBitmap(this.markerLeft, left + right / 2 - this.markerLeft.getWidth(), lineHeight / 4, p);
					}
				}
			}
		}
	}

	/** 根据标记位图和文字高度计算组件尺寸 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height adds the marker height, the 36dp bar band, one and a half text lines and
		// 10dp; the width is the one from setSize, whatever the measure specs say.
		if (markerLeft != null) {
			Paint p = new Paint();
			p.setTextSize(16 * getResources().getDisplayMetrics().density);
			// 字体高度
			float lineHeight = -p.getFontMetrics().top + p.getFontMetrics().bottom;
			// 36表单上面一个标尺高度 lineHeight * 1.5 表示下面一个标尺高度 10为总高度剩余量 用于上下文字 图形对齐
			int realWidth = (int) (markerLeft.getHeight() + (36 * getResources().getDisplayMetrics().density) + lineHeight * 1.5 + 10 * getResources().getDisplayMetrics().density);
			// 设置当前组件尺寸
			super.setMeasuredDimension((int) width, realWidth);
		}
	}
}
