/*
 * Draws a thin two-part bar near the left edge that shows how far the current Z value has drifted
 * from the Z stored for the first picture. When mGridOn is set, each onDraw reads
 * MainActivity.mActZ, sizes the bar from the view's height and width, and turns one half red once
 * the difference passes 1.5. A white line marks the middle of the bar. When mGridOn is off,
 * nothing of its own is drawn before the ImageView content.
 */
package com.wd.camera3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DrawZaxisPosDiff extends ImageView {

    /**
     * Reference Z that the live value is compared against; it is set from outside this class.
     */
    public float mFirstPicZ = 0;
    public float mActZ = 0;
    public boolean mGridOn = false;
    private Rect r_top = new Rect();
    private Rect r_bot = new Rect();
    private Paint mPaintGreen = new Paint();
    private Paint mPaintRed;
    private Paint mPaintWhite;

    public DrawZaxisPosDiff(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaintGreen.setAntiAlias(true);
        mPaintGreen.setColor(Color.GREEN);
        mPaintGreen.setStyle(Paint.Style.FILL);
        mPaintGreen.setStrokeWidth(2);

        mPaintRed = new Paint();
        mPaintRed.setAntiAlias(true);
        mPaintRed.setColor(Color.RED);
        mPaintRed.setStyle(Paint.Style.FILL);
        mPaintRed.setStrokeWidth(2);

        mPaintWhite = new Paint();
        mPaintWhite.setAntiAlias(true);
        mPaintWhite.setColor(Color.WHITE);
        mPaintWhite.setStyle(Paint.Style.FILL);
        mPaintWhite.setStrokeWidth(2);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mGridOn) {

            // This overwrites the field on every draw, so any value written to mActZ from
            // elsewhere is replaced here.
            mActZ = MainActivity.mActZ;

            // Example: a view 480 wide and 800 high gives imgWidth 200, left 48, right 68 and top
            // 300. The bar is therefore 20 pixels wide, spans y 300 to 500, and splits at 400.
            int imgWidth = getHeight() / 4;
            int left = getWidth() / 10;
            int top = getHeight() / 2 - imgWidth / 2;
            int right = left + (imgWidth / 10);
            int bottom = top + imgWidth;

            r_top.set(left, top, right, top + (imgWidth / 2));
            r_bot.set(left, top + (imgWidth / 2), right, bottom);

            // Within ±1.5 of the reference, both halves stay green.
            if (Math.abs(mFirstPicZ - mActZ) <= 1.50) {
                canvas.drawRect(r_top, mPaintGreen);
                canvas.drawRect(r_bot, mPaintGreen);
            } else {

                // For example, first 10 and actual 12 give -2, so the bottom half turns red.
                if (mFirstPicZ - mActZ < -1.50) {
                    canvas.drawRect(r_bot, mPaintRed);
                    canvas.drawRect(r_top, mPaintGreen);
                }

                if (mFirstPicZ - mActZ > 1.50) {
                    canvas.drawRect(r_top, mPaintRed);
                    canvas.drawRect(r_bot, mPaintGreen);
                }
            }
            canvas.drawLine(left, top + (imgWidth / 2), right - 1, top
                    + (imgWidth / 2), mPaintWhite);
        } else {
            // With the default blend mode, a transparent fill leaves the canvas unchanged.
            canvas.drawColor(Color.TRANSPARENT);
        }

        super.onDraw(canvas);
    }
}
