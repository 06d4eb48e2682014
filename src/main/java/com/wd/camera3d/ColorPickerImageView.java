/*
 * Draws a horizontal hue gradient filling the view and maps a horizontal position back to the
 * colour shown there. onDraw builds the gradient once, on the first draw, from the view's size at
 * that moment. interpColor interpolates the same seven stops, which LinearGradient spaces evenly
 * when no positions are given, so an x-coordinate yields the colour under it.
 */
package com.wd.camera3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ColorPickerImageView extends AppCompatImageView {
    /**
     * Seven stops, red through magenta, blue, cyan, green and yellow back to red, so both ends
     * show the same colour.
     */
    private final int [] mColors = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };
    private Paint mPaint;
    private RectF rectColor;
    private int ImgWidth;
    private int ImgHeight;
    private boolean mFirstTime = true;

    public ColorPickerImageView(Context c, AttributeSet attr) {
        super(c, attr);
    }
	
	@Override
    protected void onDraw(Canvas canvas) {

        if(mFirstTime){
                mFirstTime = false;
                ImgWidth= this.getWidth();
                ImgHeight = this.getHeight();
                Shader lg= new LinearGradient(0, 0, ImgWidth, 0, mColors, null, Shader.TileMode.CLAMP);
                mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                // 设置渐变
                mPaint.setShader(lg);
                // 设置填充
                mPaint.setStyle(Paint.Style.FILL);
                rectColor = new RectF(0,0,ImgWidth,ImgHeight);
        }
        canvas.drawRect(rectColor, mPaint);
}
	
	 /**
	  * Linear interpolation from s toward d by fraction p, rounded to an integer channel value.
	  */
	 private int ave(int s, int d, float p) {
         return s + Math.round(p * (d - s));
 }

 /**
  * Example: at a quarter of the width, x is 0.25 and p is 1.5, so i is 1 and the fraction 0.5
  * blends magenta and blue; red becomes 255 + round(-127.5) = 128, giving 0xFF8000FF. Positions
  * outside the view clamp to the end stops.
  */
 public int interpColor(float unit) {
         float x= unit/ImgWidth;
         if (x <= 0) {
                 return mColors[0];
         }
         if (x >= 1) {
                 return mColors[mColors.length - 1];
         }

         float p = x * (mColors.length - 1);
         int i = (int)p;
         p -= i;
                 
         // now p is just the fractional part [0...1) and i is the index
         int c0 = mColors[i];
         int c1 = mColors[i + 1];
         int a = ave(Color.alpha(c0), Color.alpha(c1), p);
         int r = ave(Color.red(c0), Color.red(c1), p);
         int g = ave(Color.green(c0), Color.green(c1), p);
         int b = ave(Color.blue(c0), Color.blue(c1), p);
         return Color.argb(a, r, g, b);
 }
}
