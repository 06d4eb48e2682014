package com.wd.camera3d;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** What the tests of the started app share: a fresh process, the start from AppHost, and the camera preview. */
abstract class StartedAppTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void freshProcess() {
		FreshProcess.reset();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	void start() {
		controller = AppHost.start();
		activity = controller.get();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	CameraPreview preview() {
		return (CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
	}

	/** The left shot shown over the preview; setImageBitmap(null) leaves an empty BitmapDrawable. */
	Bitmap overlay() {
		Drawable drawable = preview().mImageViewLayer.getDrawable();
		return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
	}
}
