/*
 * Lets the user shift the right half of a side-by-side stereo picture against the left half, then
 * save the aligned result as a new file. onCreate decodes the picture named by the "picPath" extra
 * and splits it into two halves scaled to two thirds of the screen width. It draws the right half
 * half-transparent over the left. Arrow clicks move the right layer by one preview pixel, and a
 * repeating timer adds three pixels per tick while a button is held. Save maps that preview offset
 * back to full-picture pixels and writes a JPEG beside the source.
 */
package com.wd.camera3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditMoveView extends Activity {
	
	/**
	 * Static, so each new setBitmaptoCanvas call recycles the bitmaps left from an earlier
	 * instance before replacing them.
	 */
	public static Bitmap rightBitmap;
	public static Bitmap leftBitmap;		

	/**
	 * Draws into the bitmap that imageDraw shows, so drawing on it followed by invalidate updates
	 * the screen.
	 */
	private Canvas canvas;

	private ImageView imageDraw;
	private ImageButton btn_up;
	private ImageButton btn_dn;
	private ImageButton btn_left;
	private ImageButton btn_right;
	
	private String pathPicture;
	
	private int imgWidth = 0;
	private int imgHeight = 0;
	/**
	 * Offset of the right layer in preview pixels; negative means left or up.
	 */
	private int scrOffsetX = 0;
	private int scrOffsetY = 0;
	private int maxPictureWith = 0;
	private int maxPictureHeight = 0;
	private boolean IsChanged = false;

	private Paint mLeftBitmapPaint;
	private Paint mRightBitmapPaint;

	genTimer timerGen;
	boolean pressedDelay = false;

			
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    maxPictureWith = MainActivity.IMAGE_3D_WIDTH;
	    maxPictureHeight = MainActivity.IMAGE_3D_HEIGHT;	    

	    setContentView(R.layout.imageedit_move);
		
		imageDraw = findViewById(R.id.imageView_background);
		btn_up = findViewById(R.id.move_view_button_moveup);
		btn_dn = findViewById(R.id.move_view_button_movedown);
		btn_left = findViewById(R.id.move_view_button_moveleft);
		btn_right = findViewById(R.id.move_view_button_moveright);
		
		Button mBtnInfo = findViewById(R.id.move_view_button_info);
		Button mBtnSave	= findViewById(R.id.move_view_button_save);	
			
		mLeftBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mLeftBitmapPaint.setAlpha(0xFF);
		mRightBitmapPaint = new Paint(Paint.DITHER_FLAG);
		// An alpha of 130 out of 255 keeps both layers visible, so the user can line them up.
		mRightBitmapPaint.setAlpha(130);
		
		// This has to run before the timer and the click handlers, because redrawLayers draws on
		// canvas and the two bitmaps it creates.
		setBitmaptoCanvas();
		
		// Ticks every 300 ms for 100 s, and onFinish starts it again, until onDestroy cancels it.
		timerGen = new genTimer(100000, 300);
		timerGen.start();
			
		btn_up.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View view)	{
				pressedDelay = false;
				scrOffsetY--;
				redrawLayers();
			}});
				
		btn_dn.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View view)	{
				pressedDelay = false;
				scrOffsetY++;
				redrawLayers();
			}});
		
		
		
		btn_left.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View view)	{
				pressedDelay = false;
				scrOffsetX--;
				redrawLayers();
			}});		
		
		btn_right.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View view)	{
				pressedDelay = false;
				scrOffsetX++;
				redrawLayers();
			}});

		mBtnInfo.setOnClickListener(new View.OnClickListener()	{public void onClick(View view)	{ showInfoDialog(); }});

		mBtnSave.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View view)	{
				

				// Saving is only offered after at least one move; on failure the activity stays
				// open.
				if(IsChanged)	{
					if(!saveBitmapToFile())
						return;
					IsChanged = false;
					ExitIntent();
				}
				else
					Toast.makeText(EditMoveView.this.getApplication(), R.string.toast_no_new_photo_save, Toast.LENGTH_SHORT).show();					
			}});

	}
      
	public void setBitmaptoCanvas()	{		
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			imgHeight = metrics.heightPixels;
			imgWidth = 2*metrics.widthPixels/3;
	
			pathPicture = getIntent().getExtras().getString("picPath");

	
			Bitmap BackGroundPicture;
			
			if(leftBitmap != null)	{ leftBitmap.recycle(); leftBitmap = null; }
			if(rightBitmap != null)	{ rightBitmap.recycle(); rightBitmap = null; }
		
			// The request asks for double width because the file holds both halves side by side.
			// When that stays under the maximum, decoding happens at screen size; otherwise it
			// happens at the maximum.
			if(imgWidth*2 < maxPictureWith && imgHeight < maxPictureHeight)	{
				BackGroundPicture = decodeSampledBitmapFromFile(pathPicture, imgWidth*2, imgHeight, Bitmap.Config.ARGB_8888);
			}
			else 	{
				BackGroundPicture = decodeSampledBitmapFromFile(pathPicture,  maxPictureWith, maxPictureHeight, Bitmap.Config.ARGB_8888);
			}

            int x_BackGroundPicture = BackGroundPicture.getWidth();
            int y_BackGroundPicture = BackGroundPicture.getHeight();
            				            		
			Bitmap tmp = Bitmap.createBitmap(BackGroundPicture, 0 , 0, x_BackGroundPicture / 2, y_BackGroundPicture);			
			leftBitmap = Bitmap.createScaledBitmap(tmp, imgWidth, imgHeight, true);
			tmp.recycle();
						
			// The source is recycled only after both halves have been cut from it.
			tmp = Bitmap.createBitmap(BackGroundPicture, x_BackGroundPicture / 2, 0, x_BackGroundPicture / 2, y_BackGroundPicture);			
			BackGroundPicture.recycle();
			rightBitmap = Bitmap.createScaledBitmap(tmp, imgWidth, imgHeight, true);
			tmp.recycle();
	   		   				    
			Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			imageDraw.setImageBitmap(bitmap);
							
			canvas.drawBitmap(leftBitmap, 0 ,0 , mLeftBitmapPaint);
			canvas.drawBitmap(rightBitmap, 0 , 0 , mRightBitmapPaint);				
		
		}catch(Exception e)	{
			e.printStackTrace();
			// Without the picture there is nothing to move.
			finish();
		}
	}
	
	private void redrawLayers()	{
		if(!IsChanged)	IsChanged = true;
		
		// Drawn with a fully opaque paint over the whole canvas, the left layer covers the
		// previous frame of an opaque picture before the right layer is drawn at its new offset.
		canvas.drawBitmap(leftBitmap, 0 ,0 , mLeftBitmapPaint);
		canvas.drawBitmap(rightBitmap, scrOffsetX , scrOffsetY , mRightBitmapPaint);
		imageDraw.invalidate();
	}
		
	private void ExitIntent()	{
        finish();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
      return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
    }
	
    @Override
    public void onBackPressed()	{    	
		if (timerGen != null) 	{
			timerGen.cancel();
			timerGen = null;
		}
		ExitIntent();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()	{
		if (timerGen != null) 	{
			timerGen.cancel();
			timerGen = null;
		}
        super.onDestroy();
    }
	    
	/**
	 * Example: a picture 4000 wide and 1500 high, requested at 2560 by 1080, gives heightRatio
	 * round(1.39)=1 and widthRatio round(1.56)=2. The smaller value, 1, is returned, so there is
	 * no subsampling.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int heightRatio = Math.round((float) options.outHeight / (float) reqHeight);
            int widthRatio = Math.round((float) options.outWidth / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
	
	/**
	 * The first pass reads only the picture's dimensions, to choose the sample size. The second
	 * pass decodes the pixels. A null config leaves the decoder's default format in place.
	 */
	public Bitmap decodeSampledBitmapFromFile(String pathPicture, int reqWidth, int reqHeight, Bitmap.Config config) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathPicture, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        if(config != null)
        	options.inPreferredConfig = config;
        
        return BitmapFactory.decodeFile(pathPicture, options);
    }

	/**
	 * Returns false, after a toast, when nothing was saved, so that the edit stays open.
	 */
	private boolean saveBitmapToFile() {
		// The new name comes from the current time plus the shared photo extension, and the file
		// goes into the same directory as the source picture.
		String fileName = "IMG_3D_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + MainActivity.mPhotoFormat;					

		File pictureFile = getOutputMediaFile(pathPicture.substring(0, pathPicture.lastIndexOf(File.separator)+1) + fileName);
		
		if(pictureFile == null) {
			Toast.makeText(this, R.string.toast_no_SDCard, Toast.LENGTH_LONG).show();
			return false;
        }

		try	(FileOutputStream out = new FileOutputStream(pictureFile)) {
		   	// The file is decoded again at the full limit, independent of the preview, so the
		   	// saved picture is not limited to screen size.
		   	Bitmap tmp = decodeSampledBitmapFromFile(pathPicture, maxPictureWith, maxPictureHeight, null);
		   	Bitmap dstBitmap;

			int x = tmp.getWidth();
			int y = tmp.getHeight();
            
			// The preview shows one half, x / 2 pixels wide, imgWidth wide.
			int scrMoveX = Math.abs(scrOffsetX*x/2/imgWidth);
            int scrMoveY = Math.abs(scrOffsetY*y/imgHeight);
            int dirX = scrOffsetX < 0 ? -1 : 0;
            int dirY = scrOffsetY < 0 ? -1 : 0;
            
            Bitmap bmpLeft = Bitmap.createBitmap(tmp, 0, 0, x/2, y);
            // For a negative offset, the crop starts scrMove pixels into the right half, which
            // drops its left or top edge. For a positive offset, it starts at the edge and is
            // shortened at the far end.
            Bitmap bmpRight = Bitmap.createBitmap(tmp, x/2 - dirX*scrMoveX,-dirY*scrMoveY, x/2-scrMoveX, y-scrMoveY);
			tmp.recycle();                  
			   		   				    
			dstBitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBitmap);
							
			canvas.drawBitmap(bmpLeft, 0 ,0 , mLeftBitmapPaint);
			// The left half also fills the right half first, so the strip that the shifted right
			// crop leaves uncovered shows left-image pixels.
			canvas.drawBitmap(bmpLeft, x/2 , 0 , mLeftBitmapPaint);
			bmpLeft.recycle();
			// For a negative offset, scrMoveX cancels and the crop lands at x/2. For a positive
			// one, it lands at x/2 + scrMoveX, which moves the content right by that amount.
			canvas.drawBitmap(bmpRight, scrMoveX + x/2 + dirX*scrMoveX, scrMoveY + dirY*scrMoveY, mLeftBitmapPaint);
			bmpRight.recycle();
						
			canvas.save();
			canvas.restore();
			
			// The output is always encoded as JPEG at quality 90.
			dstBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			
			dstBitmap.recycle();
			leftBitmap.recycle();		
			rightBitmap.recycle();	
			Toast.makeText(this, R.string.toast_new_photo_save, Toast.LENGTH_LONG).show();
            PictureScanAct.isNewPhotoSaved = true; //3D Photo saved
		} 
		catch (Exception e)	{
			e.printStackTrace();
			Toast.makeText(this, R.string.toast_photo_save_fail, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}	
		
	private File getOutputMediaFile(String pathPicture) {
		
		// An existing file of the same name is deleted, so the new picture replaces it.
		File mediaFile = new File(pathPicture);
		
		if(mediaFile.exists())
			mediaFile.delete();

		return mediaFile;
	}
	
	private void showInfoDialog()	{
		new AlertDialog.Builder(EditMoveView.this, AlertDialog.THEME_HOLO_DARK)
		.setTitle(R.string.alert_dialog_edit_move_view_title)
		.setMessage(R.string.alert_dialog_edit_move_view_msg)
		.setNeutralButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//Hier passiert nichts!
			}
		})
		.show();		
	}	
	/**
	 * Each tick moves the layer three pixels for every arrow button that is held, but only once an
	 * earlier tick has seen a press. A hold therefore has to last about one 300 ms interval before
	 * repeating starts. A click resets the delay.
	 */
	class genTimer extends CountDownTimer	{
		public genTimer(long millisInFuture, long countDownInterval)	{
			super(millisInFuture, countDownInterval);
		}
		
		public void onTick(long millisUntilFinished)	{
		
			if(pressedDelay)	{
				if(btn_up.isPressed())	{ 
					scrOffsetY--;		
					scrOffsetY--;		
					scrOffsetY--;		
					redrawLayers();
				}
		
				if(btn_dn.isPressed())	{
					 scrOffsetY++;
					 scrOffsetY++;
					 scrOffsetY++;
					 redrawLayers();
				}
			
				if(btn_left.isPressed())	{
					 scrOffsetX--;
					 scrOffsetX--;
					 scrOffsetX--;
					 redrawLayers();
				}
			
				if(btn_right.isPressed())	{
					 scrOffsetX++;
					 scrOffsetX++;
					 scrOffsetX++;
					 redrawLayers();
				}
			}
		
			if(btn_up.isPressed()||btn_dn.isPressed()||btn_left.isPressed()||btn_right.isPressed())	{
				pressedDelay = true;	
			}	
		}	
		/**
		 * Restarting on finish keeps the timer running until onBackPressed or onDestroy cancels
		 * it.
		 */
		public void onFinish()	{
			start();
		}

	}
}
