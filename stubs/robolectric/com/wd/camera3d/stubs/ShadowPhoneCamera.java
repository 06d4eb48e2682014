/*
 * Stand-in for the phone's camera device: a Robolectric shadow of android.hardware.Camera for a
 * phone with a back and a front camera. Its parameters are the framework's own Camera.Parameters
 * over the flattened string a device driver would hand out. takePicture draws a picture at the
 * current picture size and hands its JPEG bytes to the callback on the main thread; autoFocus
 * reports success there. A camera without a flash, as a test may ask for, refuses a flash mode
 * as a driver does.
 */
package com.wd.camera3d.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPhoneCamera {
    private static final String DEVICE_PARAMETERS = "picture-size-values=3840x2160,1920x1080,1600x1200,1280x720,640x480"
            + ";picture-size=1920x1080;picture-format=jpeg"
            + ";preview-size-values=1920x1080,1280x720,960x720,640x480;preview-size=640x480"
            + ";focus-mode-values=auto,infinity,fixed;focus-mode=auto;max-num-focus-areas=1"
            + ";flash-mode-values=auto,on,off;flash-mode=auto"
            + ";effect-values=none,mono,negative,sepia;effect=none";
    /** One background colour a shot, so that the pictures of a pair tell apart. */
    private static final int[] SCENE_COLORS = { Color.rgb(200, 40, 40), Color.rgb(40, 40, 200),
            Color.rgb(40, 160, 40), Color.rgb(200, 160, 40) };
    private static int shots;
    /** Set by a test for a phone whose camera has no flash: no flash keys, and a flash mode is refused. */
    public static boolean withoutFlash;

    @RealObject private Camera realCamera;
    private String parameters = withoutFlash ? DEVICE_PARAMETERS.replaceAll(";flash-mode[^;]*", "") : DEVICE_PARAMETERS;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 90;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= getNumberOfCameras())
            throw new RuntimeException("Fail to connect to camera service");
        return Shadow.newInstanceOf(Camera.class);
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected String native_getParameters() {
        return parameters;
    }

    @Implementation
    protected void native_setParameters(String flattened) {
        if (withoutFlash && flattened.contains("flash-mode="))
            throw new RuntimeException("setParameters failed");
        parameters = flattened;
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onAutoFocus(true, realCamera);
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        Camera.Size size = realCamera.getParameters().getPictureSize();
        final byte[] data = drawScene(size.width, size.height, shots++);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (jpeg != null)
                    jpeg.onPictureTaken(data, realCamera);
            }
        });
    }

    /** A plain scene: a background of the shot's colour with a white post that moves left a shot. */
    private static byte[] drawScene(int width, int height, int shot) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(SCENE_COLORS[shot % SCENE_COLORS.length]);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        int left = width / 2 - (shot % 2) * width / 20;
        canvas.drawRect(left, height / 4, left + width / 16, height * 3 / 4, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
