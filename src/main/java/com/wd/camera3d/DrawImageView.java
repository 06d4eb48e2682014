/*
 * Overlay view that draws a green focus marker, four corner brackets and a small centre cross,
 * around the point (rectX, rectY). CameraPreview sets that point through setFocusViewCenter; the
 * starting value of -100 keeps the marker outside the view until then.
 */
package com.wd.camera3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DrawImageView extends ImageView {
	
    private Paint paint = new Paint();
	float rectX = -100;
    float rectY = -100;
    boolean mShowFocusRect = true;
    
    public DrawImageView(Context context,AttributeSet attrs) {
    	super(context, attrs);
	        paint.setAntiAlias(true);
	        paint.setColor(Color.GREEN);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(5);
    }
    
    @Override  
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	if(mShowFocusRect){ 
	    	// The square is a tenth of the view's width and each bracket arm a fifth of that: a
	    	// 1000-pixel-wide view gives a 100-pixel square, 20-pixel arms and a cross reaching 10
	    	// pixels each way.
	    	int focusRectSize = this.getWidth() / 10;
	    	int shortestEdgeWidth = focusRectSize / 5;

	    	// x and y are the top-left corner of the square centred on the focus point. drawLines
	    	// takes four floats per segment, two segments per corner; some start 2 pixels early so
	    	// the 5-pixel strokes meet at the corners.
	    	float x = rectX-(float)focusRectSize/2;
	    	float y = rectY-(float)focusRectSize/2;	
	    	
	    	// corner brackets of the focus rectangle
	    	canvas.drawLines(new float[] {x-2, y, x+shortestEdgeWidth, y, x, y, x, y+shortestEdgeWidth,
	    			x+focusRectSize, y-2, x+focusRectSize, y+shortestEdgeWidth,
	    			x+focusRectSize, y+focusRectSize-shortestEdgeWidth, x+focusRectSize, y+focusRectSize+2,
	    			x, y+focusRectSize-shortestEdgeWidth, x, y+focusRectSize,
	    			x-2, y+focusRectSize, x+shortestEdgeWidth, y+focusRectSize,
	    			x+focusRectSize-shortestEdgeWidth, y+focusRectSize, x+focusRectSize, y+focusRectSize,
	    			x+focusRectSize-shortestEdgeWidth, y, x+focusRectSize, y,
	    	}, paint);
	    	
	
	    	float centerCrossLen = (float)shortestEdgeWidth/2;
	    	
	    	canvas.drawLine (rectX-centerCrossLen, rectY, 
	    			rectX+centerCrossLen, rectY, paint);
	    	
	    	canvas.drawLine (rectX, rectY-centerCrossLen,
	    			rectX, rectY+centerCrossLen, paint);
    	} else {
    		canvas.drawColor(Color.TRANSPARENT);
    	}
    }
    
}
