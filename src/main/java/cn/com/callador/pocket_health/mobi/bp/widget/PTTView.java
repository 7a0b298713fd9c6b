/*
 * Plots pulse transit time samples as a green line with white dots against a vertical window of
 * mean ± spread. setSamples replaces the data, and addSample appends one value but stops at 22.
 * Both compute mean as the plain average and grow spread from 0.05 in 0.05 steps until every
 * sample fits. Y-axis numbers show only after beginUpdate, and hideLabels or an empty setSamples
 * turns them off again.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 脉搏传导时间(PTT)图形
public class PTTView extends View {
	// PTT样本数据
	private List samples;
	// 范围的平均值
	private float mean;
	// 显示范围的半宽
	private float spread;
	// 范围扩展的步长
	private static float step=0.05f;
	// 是否显示标签
	private boolean showLabels;
	
	public PTTView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		samples=new ArrayList();
		// With no samples the window is centred at 0.32 with spread 0.05, so the empty grid spans
		// 0.27 to 0.37.
		mean=0.32f;
		spread=step;
		
		showLabels=false;
	}
	
	// 隐藏标签
	public final void hideLabels() {
		showLabels=false;
	}

	// 有数据时显示标签
	public final void beginUpdate() {
		showLabels=true;
	}
	
	// 设定数据参数
	public final void setSamples(List values) {
		// 清理原先的数据
		if(this.samples!=null) this.samples.clear();
		
		// An empty list restores the constructor defaults and hides labels.
		if(values.size()==0) {
			mean=0.32f;
			spread = step;
			showLabels=false;
			return;
		}
		this.samples.addAll(values);
		
		// 运算平均值
		// 计算总与
		float total=0;
		Iterator it=values.iterator();
		while(it.hasNext()) {
			Float val=(Float)it.next();
			total+=val.floatValue();
		}
		mean=total/samples.size();
		
		// 计算范围
		spread = step;
		// Example: samples 0.30 and 0.42 give mean 0.36; spread 0.05 (0.31 to 0.41) misses both,
		// while 0.10 (0.26 to 0.46) covers them, so the loop ends at 0.10.
		while (true) {
			// 假设范围内数值都合法
			boolean validate = true;
			// 遍历已有样本数据
			it = values.iterator();
			while(it.hasNext()){
				Float val=(Float)it.next();
				float low=mean-spread;
				float high=mean+spread;
				// 如果有不合法的数值
				if(val>high || val < low) {
					validate = false;
					break;
				}
			}
			
			// 已验证范围合法，结束计算
			if(validate) {
				break;
			}else{
				// 将当前范围增加一个步长
				spread += step;
			}
		} 
	}
	
	// 添加样本
	public final boolean addSample(float val) {
		// 零值不予添加
		if(val==0) 	return false;

		// 已达到22个样本时不再添加
		if(samples.size()==22){
			return false;
		}
		// Mean and spread are recomputed only for the first sample or a value outside the window,
		// so between recomputes mean can differ from the average of all stored samples.
		samples.add(val);
		
		// 超出当前范围，需要将当前值重算
		if(val > mean+spread || val < mean-spread || samples.size()==1) {
			// 计算样本的均值
			float ave = 0;
			Iterator it=samples.iterator();
			while(it.hasNext()){
				float t = (Float)it.next();
				ave += t;
			}
			mean=ave/samples.size();
			spread = step;
			while (true) {
				// As in setSamples, every sample is tested here, so the range is sized to
				// cover val and every earlier sample.
				boolean validate = true;
				it = samples.iterator();
				while(it.hasNext()){
					float s = (Float)it.next();
					if(s > mean+spread || s < mean-spread) {
						validate = false;
						break;
					}
				}
				if(validate) {
					break;
				}else{
					// 将当前范围增加一个步长
					spread += step;
				}
			}
		}
		return true;
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// 创建画笔
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		
		// 获取密度
		float density=getResources().getDisplayMetrics().density;
		paint.setColor(Color.WHITE);
		
		// 标题字体
		paint.setTextSize(16*density);
		
		// 行高度（位于边界的行，需要加空白）
		float lineheight=paint.getFontMetrics().bottom-paint.getFontMetrics().top;
		
		// 计算标签坐标宽度
		float labelWidth=paint.measureText("A");
		
		// 坐标轴左侧位置
		float axleLeft=labelWidth*3.5f;

		// 绘制坐标半轴
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2*density);
		// Both axes stop one line height short of the top and bottom; the width of "A" at 16 dp is
		// the horizontal unit, with the y axis 3.5 units from the left.
		canvas.drawLine(axleLeft, lineheight, axleLeft, getHeight()-lineheight, paint);
		
		// 绘制横向坐标半轴
		canvas.drawLine(axleLeft, getHeight()-1*lineheight, getWidth()-labelWidth, getHeight()-1*lineheight, paint);
		
		// 坐标轴样式为实心
		paint.setStyle(Paint.Style.FILL);
		
		// 绘制X轴箭头
		Path path=new Path();
		// Each arrowhead is a filled triangle 18 dp long and 12 dp wide, closed back to its
		// starting point.
		path.moveTo(getWidth()-2*labelWidth, getHeight()-1*lineheight);
		path.lineTo(getWidth()-2*labelWidth, getHeight()-1*lineheight-6*density);
		path.lineTo(getWidth()-2*labelWidth+18*density, getHeight()-1*lineheight);
		path.lineTo(getWidth()-2*labelWidth, getHeight()-1*lineheight+6*density);
		path.lineTo(getWidth()-2*labelWidth, getHeight()-1*lineheight);
		
		// 绘制填充
		canvas.drawPath(path, paint);
		
		// 绘制Y轴箭头
		path=new Path();
		path.moveTo(axleLeft, lineheight);
		path.lineTo(axleLeft-6*density, lineheight);
		path.lineTo(axleLeft, lineheight-18*density);
		path.lineTo(axleLeft+6*density, lineheight);
		path.lineTo(axleLeft, lineheight);
		
		// 绘制填充
		canvas.drawPath(path, paint);

		paint.setTextAlign(Paint.Align.LEFT);
		ChartUtils.drawAlignedText(canvas, paint, 
				getResources().getString(R.string.lbl_ptt_unit), 4*labelWidth, 8*lineheight/9.0f, 3);
		
		// 绘制Y轴内容
		// 每个单位高度
		float delta=2.5f/100.0f;
		// Gridlines every 0.025 from 0.1 up to 0.75 are drawn only inside the window. The window's
		// low end maps to the top, so larger values lie lower: with window 0.27 to 0.37, a 0.32
		// line sits halfway down the plot area.
		for(float i=0.1f;i<0.75f;i+=delta) {
			// 超出当前显示范围的刻度不显示
			if(i<mean-spread || i >mean+spread) {
				continue;
			}
			// 该坐标的实际Y轴坐标值
			float y=lineheight+(getHeight()-2*lineheight)*(i-(mean-spread))/(2*spread);
			// 过于靠近X轴的刻度线不绘制
			if(Math.abs(getHeight()-lineheight-y)<0.5f*labelWidth)
				continue;
			paint.setStrokeWidth(1);
			paint.setColor(getResources().getColor(R.color.report_chart_line_color));
			canvas.drawLine(axleLeft, y, getWidth()-2*labelWidth, y, paint);
			
			if(showLabels) {
				// 绘制刻度
				paint.setColor(Color.WHITE);
				paint.setTextAlign(Paint.Align.RIGHT);
				// The label is the value times 1000 rounded, e.g. 0.325 shows 325, right-aligned
				// three units from the left.
				ChartUtils.drawAlignedText(canvas, paint,
							Math.round(i*1000)+"", 3*labelWidth, y, 2);
			}
		}
		
		
		// X轴默认22个单位
		float grids=22;
		// 划分单位
		float unit=(getWidth()-2*labelWidth-axleLeft)/(grids-1);
		
		// 数据曲线路径
		Path valuePath=new Path();
		
		// X轴刻度值与竖格线
		for(int i=0;i<22;i++) {
			// The 22 vertical gridlines share the x positions used for samples; every second one
			// is labelled 1 through 11 at the bottom edge.
			float x=axleLeft+i*unit;
			
			// 绘制X轴分隔线(竖格线)
			paint.setStrokeWidth(1);
			paint.setColor(getResources().getColor(R.color.report_chart_line_color));
			canvas.drawLine(x, lineheight, x, getHeight()-lineheight, paint);
			
			// X轴提示
			paint.setTextAlign(Paint.Align.CENTER);
			// 位于Row的上面
			paint.setColor(Color.WHITE);
			if(i%2==0)
				ChartUtils.drawAlignedText(canvas, paint, (i/2+1)+"", x, getHeight(), 3);
		}
		
		// 绘制有效曲线
		for(int i=0;i<samples.size();i++) {
			// X坐标位置
			float x=axleLeft+i*unit;
			
			// Y坐标位置
			float y=lineheight+(getHeight()-2*lineheight)*
						((Float)samples.get(i)-(mean-spread))/(2*spread);
			if(i==0)
				valuePath.moveTo(x, y);
			else
				valuePath.lineTo(x, y);
			
			// 绘制数值点
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			
			// 绘制数据点
			canvas.drawCircle(x, y, 4*density, paint);
		}
		
		// 绘制曲线
		paint.setStrokeWidth(2*density);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		// The line is stroked after the dots, so it is drawn over them.
		canvas.drawPath(valuePath, paint);
	}
}
