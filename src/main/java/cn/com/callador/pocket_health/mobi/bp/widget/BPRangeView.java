/*
 * Draws a horizontal blood-pressure scale of coloured bands, one per gap between fixed tick values
 * (systolic table when mode is 1, diastolic otherwise), plus a slider marker and the current value
 * above it. Band colours and tick-label colours come from the BpRangeConfig provider, which onDraw
 * creates from the context if setProvider was never called. While the view is attached, a
 * BPRangeAnimator thread posts messages 2 and 1 in turn; handleMessage then switches state between
 * 1 (slider) and 0 (tip), but only while touchEnabled is true. Touch moves and releases map the x
 * position into a separate drag range, set state 2 and redraw.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class BPRangeView extends View implements Handler.Callback, View.OnTouchListener {
	// 是否显示刻度条
	private boolean labelsVisible;
	// 是否在响应触摸事件，默认为false
	private boolean touchEnabled=false;
	// 是否显示提示
	private boolean showTip=false;
	// 当前选中的值
	private float value;
	// 当前模式（1为高压，其他为低压）
	private int mode;
	// 当前绘图区的状态（0为提示，1为显示Slider，2为正在拖动）
	int state;
	// 血压数据范围信息
	private BpRangeConfig provider;
	// Slider条图片
	private Bitmap sliderBitmap;
	// 刷新界面的消息处理器
	Handler handler;
	// 状态切换线程
	private BPRangeAnimator animator;
	
	/**
	 * The animator thread runs while the view is attached to a window and posts to handler
	 * until the view is detached.
	 */
	public BPRangeView(Context context, AttributeSet attrs) {
		// 调用父类构造方法
		super(context,attrs);
		
		// 设置Touch事件的侦听
		setOnTouchListener(this);
		
		// 消息处理器对象
		handler=new Handler(this);
		
		// 初始化状态为显示Range条
		state=1;
	}

	/**
	 * Each attach starts a fresh animator; its first message arrives about two seconds after
	 * start.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 初始化切换状态的处理线程
		animator=new BPRangeAnimator();
		animator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		if(animator!=null) {
			animator.interrupt();
			animator=null;
		}
		// The interrupt ends the animator at its next sleep, and this call drops any 1 or 2
		// messages already queued so they are not handled after detach.
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
	
	// 显示刻度条
	public final void enableLabels() {
		labelsVisible=true;
	}
	
	// 指定选定值
	public final void setValue(float val) {
		this.value=val;
	}
	
	// 设置模式
	public final void setMode(int mode) {
		this.mode=mode;
	}
	
	// 设定Provider
	public final void setProvider(BpRangeConfig provider) {
		this.provider=provider;
	}
	
	/**
	 * 状态切换线程
	 */
	private class BPRangeAnimator extends Thread {
		/**
		 * Cycle after the first wait: send 2, wait 2 s, send 1, wait 2 s, repeat; an interrupt
		 * during any sleep ends the thread.
		 */
		@Override
		public final void run() {
			try {
				// 每次休息2000毫秒
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}

			while(true) {
				// 发送提示状态的消息
				handler.sendEmptyMessage(2);
				try {
					// 每次休息2000毫秒
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
				// 发送血压值提示消息
				handler.sendEmptyMessage(1);
				try {
					// 每次休息2000毫秒
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
	
	/**
	 * 消息提示器
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what==2) {
			// 如果等于Slider状态，则转换为提示状态
			if (state==1 && touchEnabled) {
				state=0;
				// 刷新UI
				postInvalidate();
			}
		} else if (msg.what==1) {
			// 如果等于Tip状态，则转换为Slider状态
			if (state==0 && touchEnabled) {
				state=1;
				// 刷新UI
				postInvalidate();
			}
		}
		// Returning false lets the Handler run its own handleMessage too; messages other than 1
		// and 2 change nothing.
		return false;
	}
	
	/**
	 * 绘图回调函数
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// 定义画笔
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// Text of 16 dp sets the line height that serves as the vertical unit for every band,
		// marker and label below, and the same height is used in onMeasure.
		paint.setTextSize(16*getResources().getDisplayMetrics().density);
		// 1行文字的高度
		float lineheight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
		
		// 当前数值范围: （高压明细）
		int[] dValues;
			// 判断显示调档
			if(mode==1) {			//	高压
				// 高压值
				dValues = new int[] {50,90,100,110,120,130,140,150,160,170,180,190};
			}else{		// 低压
				// 低压值
				dValues = new int[] {50,60,70,80,85,90,95,100,105,110,120};
			}
		
		// The track is 96% of the width, starting 2% from the left, split into dValues.length-1
		// equal slots; with the 12 systolic ticks each of the 11 bands takes about 8.7% of the
		// width.
		for(int i=0;i<dValues.length-1;i++) {
			// 当前绘图颜色，默认为白色
			paint.setColor(Color.WHITE);
			// 计算当前区间的左右坐标
			float left1 = getWidth()*0.02f + 
								0.96f*getWidth()*(i)/(dValues.length-1);
			float right1 = getWidth()*0.02f + 
								0.96f*getWidth()*(i+1)/(dValues.length-1);
			// Creating the provider here means a view without setProvider still draws with a
			// default configuration.
			if(provider==null)
				provider=new BpRangeConfig(getContext());
			// 根据当前数值获得所处的血压数值范围
			Reading region=provider.findRangeByValue(dValues[i]+1, mode);

			// The lookup uses the left tick plus one, e.g. 121 for the band from 120 to 130; a
			// band whose lookup returns null is skipped together with its tick label and divider.
			if(region!=null){
				// 只处理有定义的范围
					// 当前绘图区域
				RectF rect = new RectF(left1,1.9f*lineheight,right1,2.9f*lineheight);
				
				// 用当前的范围色默认绘制血压区域
				int regionColor=Color.parseColor(region.getLabel());
				// The range label is parsed as a colour string; the vertical gradient runs from
				// that colour to a shade darkened by the 0.85 factor and back.
				int leftColor=regionColor;
				// 中间填充色为左右颜色基础上暗化15%
				int centerColor=ChartUtils.darkenHexColor(region.getLabel(),0.85f);
				// 创建颜色填充渐变
				LinearGradient gradient=new LinearGradient(
						rect.left,rect.top,rect.left,rect.bottom,
						new int[]{leftColor,centerColor,leftColor},
						null,
						Shader.TileMode.REPEAT);

				// 设置渐变
				paint.setShader(gradient);
				
				canvas.drawRect(rect, paint);
				// 清除渐变
				paint.setShader(null);
				
				// 绘制刻度与刻度值
				if (i>0 && i<dValues.length-1) {
					// 对文本使用白色填充画笔
					paint.setColor(Color.WHITE);
					// A tick label stays white unless a range has getSystolic equal to mode and
					// getDiastolic equal to the tick, or, for the second tick only, a getDiastolic
					// to getPulse span containing it; the last matching range in the list sets the
					// colour.
					for(int j=0;j<provider.getRanges().size();j++){
						// 刻度值落入当前模式的范围时使用该范围的颜色
						if(((Reading)provider.getRanges().get(j)).getSystolic()==mode){
							if(i==1 && (dValues[i] >= ((Reading)provider.getRanges().get(j)).getDiastolic()) && 
									(dValues[i] < ((Reading)provider.getRanges().get(j)).getPulse() )|| 
									((Reading)provider.getRanges().get(j)).getDiastolic()==dValues[i]){
								paint.setColor(Color.parseColor(((Reading)provider.getRanges().get(j)).getLabel()));
							}
						}
					}
					paint.setTextAlign(Paint.Align.CENTER);
					// Labels alternate by index: even ticks at 13.76 dp on 4.0 line heights, odd
					// ticks at 15.2 dp on 4.15 line heights, each centred on the band's left edge.
					if(labelsVisible){
						if(i%2==0){
							paint.setTextSize(13.76f*getResources().getDisplayMetrics().density);
							ChartUtils.drawAlignedText(canvas, paint, 
								dValues[i]+"", left1,4.0f*lineheight,3);
						}else{
							paint.setTextSize(15.2f*getResources().getDisplayMetrics().density);
							ChartUtils.drawAlignedText(canvas, paint, 
								dValues[i]+"", left1,4.15f*lineheight,3);
						}
					}
				}
				// 绘制刻度条
				if(i<dValues.length-1){
					// Each drawn band's left edge gets a white divider and a grey one skewed one
					// pixel to the right.
					float left2 = getWidth()*0.02f + 
							0.96f*getWidth()*i/(dValues.length-1);
					paint.setColor(Color.WHITE);
					canvas.drawLine(left2, 1.9f*lineheight, left2, 2.9f*lineheight, paint);
					paint.setColor(Color.parseColor("#c0c0c0"));
					canvas.drawLine(left2, 1.9f*lineheight, left2+1, 2.9f*lineheight, paint);
				}
			}
		}
		
		 // 记录当前最初的数值
	    float val=value;
	    
	    // 修正最小值与最大值
	    if(value<dValues[0]) value = dValues[0];
	    // value is clamped only to place the marker and is restored to val at the end; the text
	    // shows the unclamped val, so 200 on the systolic scale puts the marker at 190 but prints
	    // 200. When val is 0 or less the loop below draws nothing.
	    if(value>dValues[dValues.length-1]) value = dValues[dValues.length-1];
	    
	    // 绘制选定的数值范围
	    for(int index = 0; val>0 && index < dValues.length; index++) {
	    	// 提示内容的位置
	    	float titleLeft = 0;
	    	
	    	// 遍历，找到所在范围
	    	if((index<dValues.length-1 && value>=dValues[index] && value < dValues[index+1])
	    			|| (index == dValues.length-1 && value>=dValues[index])) {
	    		// 当前数值占的宽度
				float valueWidth = (index<dValues.length-1)? 
						dValues[index+1] - dValues[index] : dValues[index] - dValues[index-1];
	    		// slider条的宽度与位置
	    		float left = 0;
	    		float right = 0;
	    		
	    		// 计算Slider条的位置
	    		if(index<dValues.length-1) {
	    			// The marker centre interpolates inside the matched slot: value 125 on the
	    			// systolic scale has index 5 (120 to 130), giving 2% + 96% × (5 + 0.5) / 11 of
	    			// the width, about 50%; left and right then lie half a slot to either side.
	    			left = 0.02f*getWidth()+0.96f*getWidth()*(index+(value-dValues[index])/valueWidth)/(dValues.length-1);
	    			titleLeft = left;
	    			
	    			// 调整提示文本的位置
	    			left -= 0.48f*getWidth()/(dValues.length-1);
	    			right = titleLeft + 0.48f*getWidth()/(dValues.length-1);
	    		}else {
	    			// At the last tick the previous gap's width is reused; since value is clamped
	    			// to that tick, the centre lands exactly at 98% of the width.
	    			left = 0.02f*getWidth()+0.96f*getWidth()*(index+(value-dValues[index])/valueWidth)/(dValues.length-1);
	    			titleLeft = left;
	    			// 调整提示文本的位置
	    			left -= 0.48f*getWidth()/(dValues.length-1);
	    			right = titleLeft + 0.48f*getWidth()/(dValues.length-1);
	    		}
	    		// 提示内容不超出显示范围
	    		left = (left<0.02f*getWidth())? 0.02f*getWidth() : left;
	    		// left is clamped to 2% of the width but right to 96%, so near either end the
	    		// marker, drawn at (left+right)/2, shifts inward.
	    		right = (right>0.96f*getWidth())? 0.96f*getWidth() : right;
	    		
				// 绘制Slider
				if(sliderBitmap==null) {
					// The bitmap is scaled once to 2.1 line heights tall, keeping its aspect
					// ratio, and cached in sliderBitmap for later draws.
					Bitmap orgBitmap=((BitmapDrawable) getResources().getDrawable(R.drawable.bp_slider_bar)).getBitmap();
					// 计算图形边框位置
					Matrix matrix=new Matrix();				
			        float scaleSize= 2.1f*lineheight;
			        matrix.setScale(scaleSize/orgBitmap.getHeight(), scaleSize/orgBitmap.getHeight());
			        // 缩放图形
			        sliderBitmap=Bitmap.createBitmap(orgBitmap,0,0,orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, false);		        
				}
				// The marker is hidden in tip state 0 and whenever labels are off.
				if(this.state!=0 && labelsVisible) {
					canvas.drawBitmap(sliderBitmap,(left+right)/2-sliderBitmap.getWidth()/2,1.2f*lineheight, paint);
				}
				
				// 当前在Range之内，绘制提示文字
				Reading region=provider.findRangeByValue(value, mode);
				//如果没有找到区间范围，则不显示滑动提示信息
				if(region!=null){
					// When no range contains value, the paint keeps its previous colour.
					paint.setColor(Color.parseColor(region.getLabel()));//所有的提示文字都显示区间的颜色
				}
				// Without labels the rounded value is drawn centred in the view at 24 dp in
				// text_color, whatever the marker position.
				if(!labelsVisible) {
					// 不可触屏的颜色
					paint.setColor(getResources().getColor(R.color.text_color));
					paint.setTextSize(24*getResources().getDisplayMetrics().density);
					// 取整显示
					ChartUtils.drawAlignedText(canvas, paint, ChartUtils.floatToString(Math.round(val)), getWidth()/2,1.5f*lineheight, 3);
				}else if(!showTip) {
					paint.setTextSize(24*getResources().getDisplayMetrics().density);
					// 取整显示
					String val_string = ChartUtils.floatToString(Math.round(val));
					float valWidth = paint.measureText(val_string)/2.0f;
					// Only the right edge is checked in this branch; the text is centred on
					// titleLeft.
					if(titleLeft + valWidth> getWidth()){
						titleLeft = getWidth() - valWidth;
					}
					ChartUtils.drawAlignedText(canvas, paint, val_string, titleLeft,1.5f*lineheight, 3);
				}else {
					// 状态2表示正在拖拽滑动条
					String str = "";
					// 提示文字的纵坐标
					float textTop = 1.5f*lineheight;
					// While dragging, a 5-unit window is shown: 120 gives round(117.5) and
					// round(122.5), i.e. "118~123".
					if(state==2) {
						paint.setTextSize(24*getResources().getDisplayMetrics().density);
						str = ChartUtils.floatToString(Math.round(val-2.5f))+"~"+ChartUtils.floatToString(Math.round(val+2.5f));
					}else {
						// 滑动条提示文字为灰色
						paint.setColor(getResources().getColor(R.color.gray_text));
						paint.setTextSize(24*0.8f*getResources().getDisplayMetrics().density);
						// 默认情况下显示的是拖动提示信息
						str = getResources().getString(R.string.tip_drag_slider_bar);
						textTop = 1.3f*lineheight;
					}

					float valWidth = paint.measureText(str)/2.0f;
					// 提示文字不超出左右边界
					if(titleLeft-valWidth<0){
						titleLeft = valWidth;
					}else if(titleLeft + valWidth>getWidth()){
						titleLeft = getWidth() - valWidth;
					}

					// 位于Row的上面
					ChartUtils.drawAlignedText(canvas, paint, str, 
												titleLeft,textTop, 3);
				}
	    	}
	    }
	    // 恢复值的本初状态
	    value = val;
	}
	
	/**
	 * 绘图区初始化的指定
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 当前的Paint对象
		Paint paint=new Paint();
		// The measured width is the full screen width in pixels whatever the measure specs say,
		// and the height is 4.3 line heights of 16 dp text.
		paint.setTextSize(16*getResources().getDisplayMetrics().density);
		
		// 获得标记高度
		float lineheight=paint.getFontMetrics().bottom - paint.getFontMetrics().top;
		
		// 获得设备参数数据
		DisplayMetrics dm=getResources().getDisplayMetrics();
		// 按照4.3行的高度调整
		this.setMeasuredDimension((int)(dm.widthPixels-0*dm.density), (int)(4.3f*lineheight));
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 未启用状态下忽略
		if(!touchEnabled) {
			return false;
		}
		
		if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			// 计算当前值
			float percent = (event.getX() - 0.02f*getWidth())*100/(0.96f*getWidth());
			percent = (percent<0)? 0 : percent;
			percent = (percent>100)? 100 : percent;
			
			int[] dValues = null;
			//设置拖动范围
				//设置高压的拖动范围
			if(mode==1) {
				// The drag range differs from the drawn scale and only its first and last entries
				// are used: systolic runs 80 to 189, so a touch at 50% gives round(80 + 50 × 109 /
				// 100) = round(134.5) = 135.
				dValues = new int[] {80,90, 100,110, 120,130,140, 150,160,170, 180,189};
			}else{
				// 低压
				dValues = new int[] {50, 60, 70,80, 85, 90, 95, 100, 105, 110,119};
			}

			
			int oldValue = Math.round(value);
			float min = dValues[0];
			int newValue = Math.round(min+
									percent*(dValues[dValues.length-1]-dValues[0])/100);
			
			// 恢复数值
			if(newValue>dValues[dValues.length-1])
				newValue = dValues[dValues.length-1];

			if(newValue<dValues[0])
				newValue = dValues[0];


			// 如果数据不一致，则进行界面更新
			if(oldValue != newValue) {
				// State 2 is set only when the rounded value changes; handleMessage switches only
				// from 0 or 1, so nothing here moves it back.
				state = 2;
				value=newValue;
				// 更新视图
				postInvalidate();
			}
			
		}
		
		// Once touch is enabled every event is consumed, including ACTION_DOWN, so the following
		// move and up events keep arriving.
		return true;
	}
}
