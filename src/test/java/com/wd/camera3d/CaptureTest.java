package com.wd.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		FreshProcess.reset();
		controller = AppHost.start();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void captureTwiceSavesBothShotsAndOpensResult() {
		activity.findViewById(R.id.button_capture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File dir2d = new File(MainActivity.mediaStorageDirPath, MainActivity.NAME_2D);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(dir2d, "IMG_Left.jpg").getPath(), o);
		assertEquals(960, o.outWidth);
		assertEquals(activity.getString(R.string.text_take_right_photo),
				((TextView) activity.findViewById(R.id.textView_instruction)).getText().toString());
		activity.findViewById(R.id.button_capture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(dir2d, "IMG_Right.jpg").exists());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureResultView.class.getName(), next.getComponent().getClassName());
	}
}
