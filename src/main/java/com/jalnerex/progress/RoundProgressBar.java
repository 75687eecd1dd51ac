/*
 * Draws a circular progress indicator: a stroked ring, then, depending on state, either a filled
 * pie wedge proportional to progress or a right-pointing triangle, and finally the progress as a
 * centered percentage. Colors, ring width, text size and max come from RoundProgressBar attributes
 * with fixed defaults. getMax, setMax, getProgress and setProgress are synchronized, and
 * setProgress and setState repaint through postInvalidate, so they can be called from a background
 * thread. The other setters only store the value until the next redraw.
 */
package com.jalnerex.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

/**
 * 自定义进度条画圆
 */
public class RoundProgressBar extends View {
	/**
	 * 画笔对象辅助类
	 */
	private Paint paint;
	private Context context;
	/**
	 * 圆环的颜色
	 */
	private int circleColor;
	/**
	 * 圆环进度的颜色
	 */
	private int circleProgressColor;
	/**
	 * 中间进度百分比的字符串的颜色
	 */
	private int textColor;
	/**
	 * 中间进度百分比的字符串的字体大小
	 */
	private float textSize;
	/**
	 * 圆环的宽度
	 */
	private float roundWidth;
	/**
	 * 最大进度
	 */
	private int max;
	/**
	 * 当前进度
	 */
	private int progress;
	private boolean showText;
	private int style;
	/**
	 * 状态，0 为绘制进度，1 为绘制三角形
	 */
	private int state = 1;


	public int getCricleColor() {
		return circleColor;
	}

	/**
	 * Stores the color without invalidating; it shows on the next redraw.
	 */
	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return circleProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.circleProgressColor = cricleProgressColor;
	}

	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(int max) {
		// Only negative values are rejected; zero is accepted.
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * 获取进度.需要同步
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
	 */
	public synchronized void setProgress(int progress) {
		// A negative value throws; values above max are clamped, so setProgress(150) with max 100
		// stores 100 and repaints.
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}

	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	public int getState() {
		return state;
	}

	/**
	 * Repaints at once through postInvalidate. The field starts at 1, so a new bar shows the
	 * triangle until setState(0); any value other than 0 or 1 draws only the ring and the text.
	 */
	public void setState(int state) {
		this.state = state;
		postInvalidate();
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Keeps the context and reads each attribute with a default: ring width 5 px, max 100, text
	 * shown, and a text size of 15 px truncated to int and passed through
	 * BitmapUtil.scaleToScreen.
	 */
	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		paint = new Paint();

		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);

		// 获取自定义属性和默认值
		circleColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, 0xFF57C2B2);
		circleProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, 0x9957C2B2);
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, 0xFF0D3D3C);
		textSize = BitmapUtil.scaleToScreen((int)mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15));
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
		showText = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, 1);

		mTypedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centre = getWidth() / 2; // 获取圆心的x坐标
		int centreY = getHeight() / 2; // 获取圆心的y坐标
		// The cast is applied before the integer math. Width 200 and ring width 5 give centre 100,
		// (int) 97.5 = 97, and 97*3/4 = 72. Only the width is used, so the radius ignores the
		// view's height.
		int radius = (int) (centre - roundWidth / 2) * 3 / 4; // 圆环的半径
		paint.setColor(circleColor); // 设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(centre, centreY, radius, paint); // 画出圆环
		Log.e("log",centre+"");
		paint.setStrokeWidth(roundWidth);
		paint.setColor(circleProgressColor); // 设置进度的颜色

		switch (state) {
		case 0:
			// Bounds the same circle as the ring, so the wedge fills the ring's interior.
			RectF oval = new RectF(centre - radius, centreY - radius, centre
					+ radius, centreY + radius); // 用于定义的圆弧的形状和大小的界限
			
			paint.setStyle(Paint.Style.FILL_AND_STROKE); // 实心
			// With useCenter true the arc is a filled wedge starting at 0 degrees (three o'clock)
			// and running clockwise. Integer math turns progress 25 of 100 into 9000/100 = 90
			// degrees.
			if (progress != 0) // 当进度为0时，不显示
				canvas.drawArc(oval, 0, progress * 360 / max, true, paint); // 根据进度画圆弧
			// Reaching max hides the whole view from inside onDraw; it stays hidden until
			// setVisibility is called again.
			if (progress == max) {
				RoundProgressBar.this.setVisibility(View.INVISIBLE);
				
			}
			break;
		case 1:
			// The vertices lie on a circle of radius radius/2 about the centre, at 0, 120 and 240
			// degrees. cos 120 = -1/2 gives the x offset -radius/4, and sin 120 ≈ 1.732/2 gives
			// the y offset radius*1.732/4, which makes an equilateral triangle pointing right.
			Path triangle = new Path();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			triangle.moveTo(centre+radius/2, centreY);
			triangle.lineTo((centre-radius/4), centreY-radius*1.732f/4);
			triangle.lineTo((centre-radius/4), centreY+radius*1.732f/4);
			triangle.close();
			canvas.drawPath(triangle, paint);
			break;

		default:
			break;
		}
//设置文字
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
		// For example, progress 1 of max 3 gives 0.333 * 100 = 33.3, truncated to 33.
		int percent = (int) (((float) progress / (float) max) * 100); // 中间的进度百分比，先转换成float在进行除法运算，不然都为0
		
		float textWidth = paint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间

		// Putting the baseline at centreY + textSize/2 centers the text vertically only roughly.
		// The percentage is drawn in every state, including the triangle state.
		canvas.drawText(percent + "%", centre - textWidth / 2, centreY
				+ textSize / 2, paint); // 画出进度百分比

	}

}
