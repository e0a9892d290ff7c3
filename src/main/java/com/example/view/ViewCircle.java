/*
 * Draws a thin blue ring centered in the view with a string centered inside it. Text color and
 * size come from XML attributes when inflated with an AttributeSet, otherwise from the field
 * defaults; each setter stores its value and calls invalidate so onDraw repaints with the new
 * state.
 */
package com.example.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.pinglundi.R;

public class ViewCircle extends View{
	private static final String TAG = "ViewCircle";
	private Paint drawPaint = new Paint();//绘画画笔
	private Paint textPaint = new Paint();//文字画笔
	private float fTextSize = 16;//默认字体大小16，后续可以进行修改
	private int nTextColor = Color.RED;
	private String strValue = "";
	public ViewCircle(Context context) {
		super(context);
	}
	public ViewCircle(Context context, AttributeSet attrs){
		super(context,attrs);
		TypedArray typeArr = context.obtainStyledAttributes(attrs, R.styleable.viewcircle);
		int nColor = typeArr.getColor(R.styleable.viewcircle_textColor,Color.GREEN);
		// getDimension returns pixels after unit conversion; the fallback 16 is used as raw
		// pixels.
		float fSize = typeArr.getDimension(R.styleable.viewcircle_textSize, 16);
		nTextColor = nColor;
		fTextSize = fSize;
		// The TypedArray must be recycled once the values are read.
		typeArr.recycle();
	}
	
	public void setNowTextSize(float fTextSize){
		this.fTextSize = fTextSize;
		invalidate();
	}
	
	public void setNowTextColor(int nTextColor){
		this.nTextColor = nTextColor;
		invalidate();
	}
	
	public void setValue(String strValue){
		this.strValue = strValue;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF rcCanvas = new RectF(0,0,getWidth(),getHeight());
		// Radius is half the shorter side minus one, so a 200x100 view gives 49 and the 1-pixel
		// stroke stays inside the bounds.
		int nRingWidth = getWidth() > getHeight() ? getHeight()/2 : getWidth()/2;
		nRingWidth -= 1;
		drawPaint.setColor(Color.BLUE);
		drawPaint.setSubpixelText(true);
		drawPaint.setAntiAlias(true);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeWidth(1);
        canvas.drawCircle(rcCanvas.centerX(), rcCanvas.centerY(), nRingWidth, drawPaint);//画圆圈
        textPaint.setTextSize(fTextSize);
        textPaint.setColor(nTextColor);
        float strWidth = textPaint.measureText(strValue);
        // Shifting left by half the measured width centers horizontally; adding half the text size
        // to the center y places the baseline so the text sits roughly mid-ring.
        canvas.drawText(strValue, rcCanvas.centerX() - strWidth/2, rcCanvas.centerY() + fTextSize/2, textPaint);
        //画文字
	}

}
