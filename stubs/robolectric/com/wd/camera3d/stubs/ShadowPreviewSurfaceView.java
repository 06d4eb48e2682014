/*
 * Stand-in for the preview surface: a Robolectric shadow of SurfaceView whose holder hands out a
 * valid Surface (an ImageReader's) and tells its callbacks that the surface exists once the view
 * is attached to a window, as a device's compositor does.
 */
package com.wd.camera3d.stubs;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {
    private final PreviewHolder holder = new PreviewHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
    }

    static class PreviewHolder extends FakeSurfaceHolder {
        private ImageReader reader;

        @Override
        public Surface getSurface() {
            if (reader == null)
                reader = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 1);
            return reader.getSurface();
        }
    }
}
