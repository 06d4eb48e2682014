/*
 * Shows a left and a right photo from a 2D subfolder of a media directory passed in the launching
 * intent, and on Save joins them side by side into one JPEG in a 3D folder. onCreate sizes both
 * image views from the screen metrics, reads the directory and calls showPictures, which loads
 * small previews through decodeSampledBitmapFromFile and calculateInSampleSize. The Save button
 * runs JoinTwoImages, which builds the full-size bmOverlay and then calls save3DBitmapToFile to
 * write it. bmOverlay is state shared by those two methods, so it must be created before it is
 * saved. Picture size, output mode and file extension come from static fields of MainActivity.
 */
package com.wd.camera3d;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PictureResultView extends Activity {
    private static final String FILENAME_LEFT = "IMG_Left.jpg";
    private static final String FILENAME_RIGHT = "IMG_Right.jpg";

    /**
     * Half the screen width and height in pixels, used both to size the views and as decode
     * targets for the previews.
     */
    private int maxDisplayWidth;
    private int maxDisplayHeight;

    private ImageView ivLeft;
    private ImageView ivRight;

    /**
     * Full-resolution composite created in JoinTwoImages and written, then recycled, by
     * save3DBitmapToFile.
     */
    private Bitmap bmOverlay;
    /**
     * Folder holding the two source photos, ending in a separator so that file names can be
     * appended directly.
     */
    private String filePath;
    private String mediaDirPath;

    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		// requestWindowFeature must come before setContentView, which Android rejects once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		setContentView(R.layout.picture_review);

        ivLeft = findViewById(R.id.imageView_Left);
        ivRight = findViewById(R.id.imageView_Right);
        Button ibtnSave = findViewById(R.id.button_save);
        Button ibtnCancel = findViewById(R.id.button_cancelview);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;		// 获取屏幕分辨率宽度
        int height = dm.heightPixels;
        // For a 1080x1920 screen this gives 540x960, so each view becomes 540 wide and 960*3/2 =
        // 1440 tall.
        maxDisplayWidth = width/2;
        maxDisplayHeight = height/2;

        ViewGroup.LayoutParams pvLayoutLeft = ivLeft.getLayoutParams();
        pvLayoutLeft.width = maxDisplayWidth;
        pvLayoutLeft.height = maxDisplayHeight * 3 / 2;
        ivLeft.setLayoutParams(pvLayoutLeft);

        ViewGroup.LayoutParams pvLayoutRight = ivRight.getLayoutParams();
        pvLayoutRight.width = maxDisplayWidth;
        pvLayoutRight.height = maxDisplayHeight * 3 / 2;
        ivRight.setLayoutParams(pvLayoutRight);

        Bundle b = getIntent().getExtras();
        mediaDirPath =  b.getString("mediaDirPath");
        // Photos are read from <mediaDirPath>/<NAME_2D>/.
        filePath = mediaDirPath + File.separator + MainActivity.NAME_2D + File.separator ;

        showPictures();

        ibtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinTwoImages();
                GoToMainActivity();
            }
        });
        ibtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToMainActivity();
            }
        });
	}

    private void showPictures() {
        String filepathLeft = filePath + FILENAME_LEFT;
        String filepathRight = filePath + FILENAME_RIGHT;

        // The decode target is a quarter of the screen width by half its height. FIT_XY then
        // stretches the preview to the view size without keeping its aspect ratio.
        Bitmap bitmap = decodeSampledBitmapFromFile(filepathLeft, maxDisplayWidth/2, maxDisplayHeight, Bitmap.Config.RGB_565);
        ivLeft.setImageBitmap(bitmap);
        ivLeft.setScaleType(ImageView.ScaleType.FIT_XY);

        bitmap = decodeSampledBitmapFromFile(filepathRight, maxDisplayWidth/2, maxDisplayHeight, Bitmap.Config.RGB_565);
        ivRight.setImageBitmap(bitmap);
        ivRight.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    private void JoinTwoImages() {

        // Detaches the preview bitmaps from the views before the large ARGB_8888 allocation below.
        ivLeft.setImageBitmap(null);
        ivRight.setImageBitmap(null);

        String filepathLeft = filePath + FILENAME_LEFT;
        String filepathRight = filePath + FILENAME_RIGHT;
        int OSize_height = MainActivity.SettedPictureSize_Height;
        // Side-by-side output is twice one picture wide. In MODE_3D_TV each shot is already half
        // wide, so the canvas is one picture wide and the right picture starts at its middle.
        int OSize_width = MainActivity.SettedPictureSize_Width * 2;
        // For example, a setting of 1920x1080 gives a 3840-wide canvas normally and a 1920-wide
        // one in MODE_3D_TV.
        if (MainActivity.mPicOutputMode == MainActivity.MODE_3D_TV) {
            OSize_width = MainActivity.SettedPictureSize_Width;
        }
        try{
            bmOverlay = Bitmap.createBitmap(OSize_width, OSize_height,
                    Bitmap.Config.ARGB_8888); // 通过位图的大小创建位图
        }catch(OutOfMemoryError e)
        {
            e.printStackTrace();
            // On allocation failure nothing is saved; the user is told before the save listener
            // finishes the activity.
            Toast.makeText(this, R.string.toast_photo_save_fail, Toast.LENGTH_LONG).show();
            return;
        }
        Canvas canvas = new Canvas(bmOverlay);
        // Photos are drawn at full resolution without scaling. If one cannot be decoded,
        // decodeFile returns null and that half of the canvas stays transparent.
        Bitmap pic1 = BitmapFactory.decodeFile(filepathLeft);
        if(pic1 !=null)
        {
            canvas.drawBitmap(pic1, 0, 0, null);
            pic1.recycle();
        }

        Bitmap pic2 = BitmapFactory.decodeFile(filepathRight);
        if(pic2 !=null)
        {
            // The right photo starts at half the canvas width, which is one picture width outside
            // TV mode.
            canvas.drawBitmap(pic2, OSize_width/2, 0, null);
            pic2.recycle();
        }

        canvas.save();
        canvas.restore();

        save3DBitmapToFile();
    }

	protected void GoToMainActivity() {
		this.finish();
	}

	public void onBackPressed() {
		super.onBackPressed();
		GoToMainActivity();
	}

    /**
     * Uses two passes. The first reads only the image dimensions, and the second decodes pixels at
     * the reduced scale chosen from them, in the requested pixel format.
     */
    public Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight, Bitmap.Config inPreferredConfig) {
        // first decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // resample with the size policy & preferred bitmap format.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        if (inPreferredConfig != null) {
            options.inPreferredConfig = inPreferredConfig;
        }
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Example: a 4000x3000 photo with a 270x960 target gives a height ratio of round(3.125) = 3
     * and a width ratio of round(14.8) = 15, so 3 is used. BitmapFactory may round the value down
     * to a power of two.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        /**
         * calculate reSample Size
         */
        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;
        int reSampleSize = 1;

        // If the photo already fits in both dimensions, it is decoded at full size with a sample
        // size of 1.
        if (originalHeight > reqHeight || originalWidth > reqWidth) {

            // use the smaller of the two ratios as the reSample size
            final int heightRatio = Math.round((float) originalHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) originalWidth / (float) reqWidth);
            reSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }

        return reSampleSize;
    }

    public void save3DBitmapToFile() {

        // Locale.US keeps the digits ASCII. The name has one-second resolution, so two saves in
        // the same second share a name and the older file is deleted by getOutputMediaFile.
        String nowTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        String filenameBoth = "IMG_3D_" + nowTime + MainActivity.mPhotoFormat ;
        // Only MODE_3D_TV writes to the TV folder. Every other mode, including MODE_3D_BOTH,
        // writes to the phone folder first.
        String pathDirBoth = MainActivity.mPicOutputMode == MainActivity.MODE_3D_TV ? this.mediaDirPath + File.separator + MainActivity.NAME_3D_TV + File.separator : this.mediaDirPath + File.separator + MainActivity.NAME_3D_PHONE + File.separator ;
        File pictureFileBoth = getOutputMediaFile(pathDirBoth + filenameBoth);
        if (pictureFileBoth == null) {
            Toast.makeText(this, R.string.toast_no_SDCard, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(pictureFileBoth);
            bmOverlay.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();


            // MODE_3D_BOTH also writes a horizontally squeezed copy under the same name into the
            // TV folder. For example, 3840x1080 becomes 1920x1080.
            if (MainActivity.mPicOutputMode == MainActivity.MODE_3D_BOTH)
            {
                pathDirBoth = this.mediaDirPath + File.separator + MainActivity.NAME_3D_TV + File.separator ;
                File pictureFileBoth2 = getOutputMediaFile(pathDirBoth + filenameBoth);
                if (pictureFileBoth2 == null) {
                    Toast.makeText(this, R.string.toast_no_SDCard, Toast.LENGTH_LONG).show();

                    return;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(0.5f, 1.0f);

                // Applying the matrix yields a new bitmap of the scaled size, and passing false
                // selects nearest-neighbour sampling.
                Bitmap resizeBitmap = Bitmap.createBitmap(bmOverlay, 0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), matrix, false);

                FileOutputStream fos2 = new FileOutputStream(pictureFileBoth2);
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos2);
                fos2.close();
                resizeBitmap.recycle();
            }

            // Once recycled, bmOverlay cannot be drawn again, and the next save allocates a new
            // one.
            bmOverlay.recycle();
            Toast.makeText(this, R.string.toast_3d_photo_save, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_photo_save_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes any file already at the path and returns a File for it. Parent folders are not
     * created here, so a missing folder makes the stream open in save3DBitmapToFile throw, which
     * its catch block reports.
     */
    private File getOutputMediaFile(String path) {

        // replace any existing file at this path
        File mediaStorageDir = new File(path);
        if (mediaStorageDir.exists()) {
            mediaStorageDir.delete();
        }
        return mediaStorageDir;

    }
}
