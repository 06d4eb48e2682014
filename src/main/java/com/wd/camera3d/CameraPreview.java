/*
 * Hosts a camera preview inside a view group that stacks a SurfaceView, an image layer and two
 * overlay views in one letterboxed rectangle, and drives an android.hardware.Camera through it.
 * The constructor reads the camera's supported preview and picture sizes. When the surface is
 * created, initialCameraParameters chooses picture and preview sizes from those lists and from
 * static settings in MainActivity, applies focus and flash, and starts the preview. Later setters
 * change one parameter and restart the preview through ResetCameraParameter. Surface destruction
 * releases the camera, and a failed camera call in the restart sequences also releases it and sets
 * mCamera to null.
 */
package com.wd.camera3d;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/** 
 * A simple wrapper around a Camera and a SurfaceView that renders a centered preview of the Camera
 * to the surface.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	
    SurfaceView mSurfaceView;
    ImageView	mImageViewLayer;
    DrawImageView focusView;
    DrawZaxisPosDiff ZaxisView;
    
    private SurfaceHolder mHolder;
    List<Size> mSupportedPreviewSizes;
    public   List<Size>  picSizeList; 
    /**
     * Preview size last chosen by getOptimalPreviewSize; onLayout letterboxes the children to its
     * aspect ratio, or fills the whole layout while it is null.
     */
    Size	 mPreviewSize; 	
    private	 Camera mCamera;
    
    /**
     * Picture size that stands for MainActivity.IMAGE_3D_WIDTH x IMAGE_3D_HEIGHT: the exact size
     * when the camera offers it, otherwise the size getBestBigSize picks; stays 0 when neither
     * happens.
     */
    private int biggstWidth=0;
    private int biggstHeight=0;
    
    /**
     * Offset of the laid-out children inside this view; setFocusViewCenter subtracts it to turn
     * this view's coordinates into the overlay's coordinates.
     */
    private int layoutMovedX = 0;
    private int layoutMovedY = 0;
    
    /**
     * Set true whenever onLayout positions children and cleared by setFocusViewCenter.
     */
    public boolean newLayoutUpdated = false;
    public boolean previewStarted = false;
    public boolean surfaceCreated = false;
    
    /**
     * True until the first measure pass that has preview sizes; only that pass derives
     * mPreviewSize from the view's own dimensions.
     */
    boolean intial = true;
    
    
    public CameraPreview(Context context, Camera camera) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        mImageViewLayer = new ImageView(context);
        focusView = new DrawImageView(context,null);
        
        ZaxisView = new DrawZaxisPosDiff(context,null);
        
        // Children are drawn in the order added, so the camera surface sits at the bottom and the
        // Z-axis overlay on top.
        addView(mSurfaceView);
        addView(mImageViewLayer);
        addView(focusView);
        addView(ZaxisView);

        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
        // SURFACE_TYPE_PUSH_BUFFERS is the type older Android releases require for a camera
        // preview surface; newer releases ignore it.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        if(mCamera!=null) {
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            // Asks for a new measure pass now that preview sizes are available for onMeasure.
            requestLayout();
        }
        
        // Must follow the assignment of mCamera, because it returns at once without a camera and
        // leaves picSizeList null.
        getPictureSizeList();
    }

    public void surfaceCreated(SurfaceHolder holder) {

        initialCameraParameters();
        surfaceCreated = true;
        Log.d("TAG", "surfaceCreated");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so release the camera.
        surfaceCreated = false;
    	previewStarted = false;
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        Log.d("TAG", "surfaceDestroyed");
    }

   /**
    * Collects each supported picture size that fits within IMAGE_3D_WIDTH x IMAGE_3D_HEIGHT into
    * picSizeList, in the camera's order. An exact match becomes the biggst size; otherwise the
    * pick from getBestBigSize, which may exceed the bounds, is moved to index 0 so
    * initialCameraParameters uses it by default.
    */
   private void getPictureSizeList(){
       if(mCamera==null)
           return;
       Parameters p = mCamera.getParameters();
       List<Size> sizes = p.getSupportedPictureSizes();

       boolean matchFound=false;
       if (picSizeList!=null && picSizeList.isEmpty())
           picSizeList.clear();
       
       picSizeList = new ArrayList<Size>();
       for (Size s : sizes) {        
           if (s.width<=MainActivity.IMAGE_3D_WIDTH && s.height<=MainActivity.IMAGE_3D_HEIGHT) {
                   picSizeList.add(s);

                   if (s.width==MainActivity.IMAGE_3D_WIDTH && s.height==MainActivity.IMAGE_3D_HEIGHT) {
                       biggstWidth = s.width;
                       biggstHeight = s.height;
                       matchFound = true;
                   }
           }        
       }
       
       if(!matchFound){
    	   Size sizePicBig = getBestBigSize(sizes, MainActivity.IMAGE_3D_WIDTH, MainActivity.IMAGE_3D_HEIGHT);
    	   if(sizePicBig!=null) {
	           // Removing before inserting keeps a pick that also fits the bounds from appearing
	           // twice.
	           picSizeList.remove(sizePicBig);
	           picSizeList.add(0, sizePicBig);
	           biggstWidth = sizePicBig.width;
	           biggstHeight = sizePicBig.height;
    	   }
       }
   }

   /**
    * Chooses a picture size near w x h. The first pass narrows the aspect tolerance from 0.4 to
    * the smallest ratio difference among sizes strictly larger in both dimensions; the second
    * keeps every size within that tolerance. Among those it takes a size larger in both
    * dimensions, replacing the pick only when width and height both overshoot less; failing that,
    * the same rule among sizes smaller in both. Returns null when sizes is null or nothing
    * qualifies.
    */
   private Size getBestBigSize(List<Size> sizes, int w, int h) {
       double ASPECT_TOLERANCE = 0.4; 
       double targetRatio = (double) w / h;
       if (sizes == null) return null;

       Size optimalSize = null;
       double minDiffHeight = Double.MAX_VALUE;
       double minDiffWidth = Double.MAX_VALUE;

       int targetHeight = h;
       int targetWidth = w;
       
       List<Size> fullPIcsizes = new ArrayList<Size>();
       // Example: for a 1600x900 target (ratio 1.778), larger sizes 2048x1536 (ratio 1.333, off by
       // 0.444, outside 0.4) and 1920x1080 (off by 0) leave the tolerance at 0, so only exact 16:9
       // sizes survive the next pass.
       for (Size size : sizes) {
           double ratio = (double) size.width / size.height;
           if (size.height > targetHeight && size.width > targetWidth) {
               if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE)
                   ASPECT_TOLERANCE = Math.abs(ratio - targetRatio);
           }
       }
       
       for (Size size : sizes) {
           double ratio = (double) size.width / size.height;
           if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
        	   fullPIcsizes.add(size);
           }
       }

       
       // Both comparisons are strict, so a size equal to the target in either dimension is never
       // chosen by this loop or the fallback.
       for (Size size : fullPIcsizes) {
           if (size.height - targetHeight < minDiffHeight && size.height > targetHeight &&
        		   size.width - targetWidth < minDiffWidth  && size.width > targetWidth) {
               optimalSize = size;
               minDiffHeight = size.height - targetHeight;
               minDiffWidth = size.width - targetWidth;
           }
       }
       // No larger size found, take the closest smaller one
       if (optimalSize == null) {
           minDiffWidth = minDiffHeight = Double.MAX_VALUE;
           for (Size size : fullPIcsizes) {
               if (targetHeight - size.height < minDiffHeight && targetHeight > size.height &&
            		   targetWidth - size.width < minDiffWidth  && targetWidth > size.width) {
                   optimalSize = size;
                   minDiffHeight = targetHeight - size.height;
                   minDiffWidth = targetWidth - size.width;
               }
           }
       }
       return optimalSize;
   }

    /**
     * Applies the full parameter set and starts the preview on the surface; called from
     * surfaceCreated and returns early without a surface or a camera.
     */
    protected void initialCameraParameters(){
    	
    	if(mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

    	if(mCamera==null){
    		return;
    	}
        Camera.Parameters CamParams = mCamera.getParameters();
        
        // set preview size and make any resize, rotate or
        // reformatting changes here
        CamParams.set("iso", "auto");
        CamParams.setColorEffect(MainActivity.mColorEffect);
        
        // A positive saved width means a size was chosen earlier; the IMAGE_3D size stands for
        // biggst, which differs from it when the camera lacks that exact size.
        if (MainActivity.SettedPictureSize_Width>0){
        	
        	int nPicWidth = 0;
        	int nPicHeight = 0;
        	
        	if(MainActivity.SettedPictureSize_Width==MainActivity.IMAGE_3D_WIDTH && 
        			MainActivity.SettedPictureSize_Height==MainActivity.IMAGE_3D_HEIGHT) {
        		nPicWidth = this.biggstWidth;
        		nPicHeight = this.biggstHeight;
        	} else {
        		nPicWidth = MainActivity.SettedPictureSize_Width;
        		nPicHeight = MainActivity.SettedPictureSize_Height;        		
        	}
        	
        	CamParams.setPictureSize(nPicWidth, nPicHeight);
            
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, nPicWidth, nPicHeight);
            CamParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            
        }  else {
            // With no saved size, index 0 of picSizeList is used, which is the getBestBigSize pick
            // whenever no exact match exists.
            if(!picSizeList.isEmpty()) {
                int nPicWidth = picSizeList.get(0).width;
                int nPicHeight = picSizeList.get(0).height;
                CamParams.setPictureSize(nPicWidth, nPicHeight);   

                // A default that exceeds the bounds is saved as IMAGE_3D_WIDTH x IMAGE_3D_HEIGHT,
                // so the next call maps it back to biggst through the branch above.
                if(nPicWidth<=MainActivity.IMAGE_3D_WIDTH && nPicHeight<=MainActivity.IMAGE_3D_HEIGHT &&
                		nPicWidth > 0){
                	MainActivity.SettedPictureSize_Width = nPicWidth;
                	MainActivity.SettedPictureSize_Height = nPicHeight;
                } else {
                	MainActivity.SettedPictureSize_Width = MainActivity.IMAGE_3D_WIDTH;
                	MainActivity.SettedPictureSize_Height = MainActivity.IMAGE_3D_HEIGHT;
                }
                // The preview size follows the picture size's aspect ratio, so the on-screen frame
                // matches what is captured.
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, nPicWidth, nPicHeight);
                CamParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                MainActivity.textView_pictureSize.setText(MainActivity.SettedPictureSize_Width + " x " + 
			    MainActivity.SettedPictureSize_Height); 
            }
        }
        
        List<String> focusModes = CamParams.getSupportedFocusModes();
        // Switches to auto focus only when it is not already set and the camera lists it.
        if(CamParams.getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)==false) {
        	if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) { 
        		// 設定對焦模式
        		CamParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        	}
        }
        
        List<String> flashModes = CamParams.getSupportedFlashModes();
        // 1, 2 and 3 map to auto, on and off, each only where the camera supports it, because
        // setParameters throws on unsupported values. Otherwise the camera's current flash mode
        // stays.
        if(MainActivity.mFlashMode==1 && flashModes!=null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)){
        	CamParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        } else if (MainActivity.mFlashMode==2 && flashModes!=null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
        	CamParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else if (MainActivity.mFlashMode==3 && flashModes!=null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
        	CamParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        
        // Lets onLayout recentre the children for the new mPreviewSize.
        requestLayout();
        // start preview with new settings
        try {
        	// previewStarted is cleared before stopping and set only after startPreview returns.
        	// Each of the three steps releases the camera and clears mCamera if it throws.
        	previewStarted = false;
        	mCamera.stopPreview();
        } catch (Exception e){
        	if(mCamera!=null){
		    	mCamera.release();
            	mCamera = null;
		    }
        }
        
        try {
            mCamera.setParameters(CamParams);
        } catch (Exception e){
        	if(mCamera!=null){
		    	mCamera.release();
            	mCamera = null;
		    }
        }
        
        try {
            // The preview must be bound to the holder before startPreview; ResetCameraParameter
            // skips this because the display stays attached across stop and start.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            
            previewStarted = true;
        } catch (Exception e){
        	if(mCamera!=null){
		    	mCamera.release();
            	mCamera = null;
		    }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

    }
    
    /**
     * Returns null once the camera has been released.
     */
    public Size getCurrentPictureSize() {
        if(mCamera!=null) {
		    Camera.Parameters parameters = mCamera.getParameters();
		    return parameters.getPictureSize();
        }
        else
        	return null;
    }
    
    /**
     * Sets the picture size and a preview size of matching aspect ratio, relayouts, then restarts
     * the preview; does nothing after release.
     */
    public void SetCameraPictureSize(int width, int height) {
    	if(mCamera!=null){
		    Camera.Parameters parameters = mCamera.getParameters();  
		    parameters.setPictureSize(width, height);
		      
		    mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
	        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		      
		    requestLayout();
		      
		    ResetCameraParameter(parameters);
    	}
    }
    
    
    /**
     * Applies the mode only if the camera lists it, and does so without restarting the preview.
     */
    public void set3DCameraFlashMode(String flashMode){
    	if(mCamera!=null){
	    	Camera.Parameters parameters = mCamera.getParameters();
	        List<String> flashModesList = parameters.getSupportedFlashModes();
	        if(flashModesList.contains(flashMode)) {
	        	parameters.setFlashMode(flashMode);
	        }
	        mCamera.setParameters(parameters);
    	}
    }
    
    /**
     * Camera.Parameters.getFlashMode returns null when the camera has no flash, so a non-null mode
     * means flash control exists.
     */
    public boolean isFlashModeAvailable() {
    	
    	if(mCamera!=null){
    		Camera.Parameters parameters = mCamera.getParameters();
    		return (parameters.getFlashMode()!=null);   
    	} else {
    		return false;
    	}
    }
    
    /**
     * Stops the preview, applies the parameters and starts it again; any step that throws releases
     * the camera and clears mCamera. The preview display set in initialCameraParameters is reused.
     */
    public void ResetCameraParameter(Camera.Parameters parameters) {
        // start preview with new settings
        try {
        	previewStarted = false;
        	mCamera.stopPreview();
        } catch (Exception e){
        	if(mCamera!=null){
		    	mCamera.release();
            	mCamera = null;
		    }
        }
        
        try {
            mCamera.setParameters(parameters);
        } catch (Exception e){
        	if(mCamera!=null){
		    	mCamera.release();
            	mCamera = null;
		    }
        }
        
        try {
            mCamera.startPreview();
            previewStarted = true;
        } catch (Exception e){
        	if(mCamera!=null){
		    	mCamera.release();
            	mCamera = null;
		    }
        }	    	    
    }
    
    /**
     * Takes the size the parent offers. Only the first pass with preview sizes picks mPreviewSize
     * from the view's dimensions; later picks come from picture sizes in initialCameraParameters
     * and SetCameraPictureSize.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We purposely disregard child measurements because act as a
        // wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (mSupportedPreviewSizes != null && intial) {
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
            intial = false;
        }
    }
    
    /**
     * Gives every child the same rectangle: the largest one with the preview's aspect ratio,
     * centred, with bars on the two spare sides.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {	
    	Log.d("TAG", "onLayout");
        if (getChildCount() > 0) {

            final int layoutWidth = r - l;
            final int layoutHeight = b - t;

           
            final int childCount = getChildCount();

            for (int i = 0; i < childCount; i++){
                final View child = getChildAt(i);
                int previewWidth = layoutWidth;
                int previewHeight = layoutHeight;
                if (mPreviewSize != null) {
                    previewWidth = mPreviewSize.width;
                    previewHeight = mPreviewSize.height;
                }

                // Center the child SurfaceView within the parent.
                if (layoutWidth * previewHeight > layoutHeight * previewWidth) {
                    final int scaledChildWidth = (previewWidth * layoutHeight / previewHeight);
                    int max = (layoutWidth + scaledChildWidth) / 2;
                    int min = (layoutWidth - scaledChildWidth) / 2;
                    child.layout(min, 0, max, layoutHeight);
                    
                    layoutMovedX = min;
                    layoutMovedY = 0;
                    newLayoutUpdated = true;
                    
                } else {
                    // Otherwise the width is filled and the height scaled: a 600x1000 layout with
                    // the same preview gives 480*600/640 = 450 high, from y 275 to 725.
                    final int scaledChildHeight = previewHeight * layoutWidth / previewWidth;
                    int max= (layoutHeight + scaledChildHeight) / 2;
                    int min = (layoutHeight - scaledChildHeight) / 2;
                    child.layout(0, min, layoutWidth, max);
                    
                    layoutMovedX = 0;
                    layoutMovedY = min;
                    newLayoutUpdated = true;
                    
                }
            }
            
        }
    }

    /**
     * Picks the size whose height is closest to h among sizes within 0.1 of the w/h ratio, falling
     * back to the closest height over all sizes; ties keep the earlier size. For 1600x1200 (ratio
     * 1.333), 1280x720 is skipped, 1280x960 is 240 off and 1440x1080 only 120 off, so 1440x1080
     * wins. Returns null when sizes is null.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Size optimalSize = null;
        
        double minDiffHeight = Double.MAX_VALUE;
        
        int targetHeight = h;
        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                optimalSize = size;
                minDiffHeight = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiffHeight = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                    optimalSize = size;
                    minDiffHeight = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Converts a point in this view's coordinates into the focus overlay's coordinates by removing
     * the letterbox offset from the last layout.
     */
    public void setFocusViewCenter(int x, int y) {
    	focusView.rectX= x-layoutMovedX;
    	focusView.rectY= y-layoutMovedY;
    	
    	newLayoutUpdated = false;
    }
    
    public List<String> getEffectList() {
    	return (mCamera.getParameters().getSupportedColorEffects());
    }
    
    public String getCurrentEffect() {
    	return (mCamera.getParameters().getColorEffect());
    }
    
    /**
     * Applies the effect and restarts the preview; does nothing after release.
     */
    public void SetColorEffect(String colorEffect){
    	if(mCamera!=null){
	    	Camera.Parameters parameters = mCamera.getParameters();
	    	parameters.setColorEffect(colorEffect);
	    	ResetCameraParameter(parameters);
    	}
    }
}
