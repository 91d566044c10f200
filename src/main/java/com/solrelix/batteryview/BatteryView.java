/*
 * Custom view that draws a battery icon over a fill bar whose length follows a percentage-style
 * power value. setPower stores the value and invalidates the view. Each onDraw then calls init,
 * which decodes the normal or the danger bitmap depending on that value, scales it to half size
 * and derives the bar dimensions from it. onDraw then paints a green or red bar centred in the
 * view and draws the icon on top of it.
 */
package com.solrelix.batteryview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solrelix.easypark.R;

public class BatteryView extends View {

    /**
     * Width of the fill bar at power 100, set by init to 88% of the scaled bitmap width.
     */
    private float mwidth;
    private float mHeight;
    private Bitmap mBitmap;
    private Paint mPaint;
    private RectF mPowerRect;
    /**
     * Starts at 100, so a full green bar is drawn until setPower is called.
     */
    private float powerValue = 100;
    private Bitmap newBitmap;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        init();


        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        if(powerValue > 15){
            mPaint.setColor(Color.GREEN);
            // Worked example: a scaled bitmap 200 wide gives mwidth 176. In a 300-wide view the
            // base is (300-176)/2 = 62, so the bar runs from 63.76 to 62 + power*1.76, which ends
            // at 150 for power 50. The top and bottom are each inset by 2% of the bitmap height.
            canvas.drawRect((getWidth() - mwidth) / 2 + 1*mwidth/100, (getHeight() - mHeight) / 2 + 2*mHeight/100, (getWidth() - mwidth) / 2 + powerValue*mwidth / 100, (getHeight() - mHeight) / 2 + mHeight - 2*mHeight/100, mPaint);
        }else if(powerValue > 5){
            // Above 5 and up to 15 the bar is red. At 5 or below neither branch runs, so only the
            // icon is drawn.
            mPaint.setColor(Color.RED);
            canvas.drawRect((getWidth() - mwidth) / 2 + 1*mwidth/100, (getHeight() - mHeight) / 2 + 2*mHeight/100, (getWidth() - mwidth) / 2 + powerValue*mwidth / 100, (getHeight() - mHeight) / 2 + mHeight - 2*mHeight/100, mPaint);
        }

        // Drawn after the bar so the icon covers it. The x offset uses mwidth, not the bitmap
        // width, so the bitmap's left edge lines up with the bar's base.
        canvas.drawBitmap(newBitmap, (getWidth() - mwidth) / 2, (getHeight() - mHeight) / 2, mPaint);
    }

    public void setPower(float value) {
        powerValue = value;
        invalidate();
    }

    private void init(){
        // Uses the same threshold of 15 as onDraw, so the danger artwork shows whenever the bar is
        // red or absent.
        if(powerValue > 15){
            mBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.battery);
        }else{
            mBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.battery_danger);
        }

        Matrix matrix = new Matrix();
        matrix.postScale(0.5f,0.5f); //长和宽放大缩小的比例
        newBitmap = Bitmap.createBitmap(mBitmap, 0, 0,mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);

        mHeight = newBitmap.getHeight();
        // The full bitmap height is kept, but only 88% of its width counts as fillable length.
        mwidth = newBitmap.getWidth() * 88.0f / 100;
    }
}
