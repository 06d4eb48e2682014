/*
 * Drives the capture flow on a launched app. Two presses of the capture control, by button or by
 * hardware key, write IMG_Left.jpg and IMG_Right.jpg into the 2D folder, and the second press
 * opens PictureResultView with the media folder path. Between the two shots the test checks the
 * left shot's overlay and the prompt for the right one.
 */
package com.wd.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends StartedAppTest {
	private File dir2d;

	@Before
	public void setUp() {
		start();
		// Built after start() so that mediaStorageDirPath is set. With a null parent String, new
		// File would give a path relative to the working directory.
		dir2d = new File(MainActivity.mediaStorageDirPath, MainActivity.NAME_2D);
	}

	@Test
	public void captureTwiceSavesBothShotsAndOpensResult() {
		click(R.id.button_capture);
		BitmapFactory.Options left = new BitmapFactory.Options();
		// Only the size is decoded, so the check does not depend on pixel content.
		left.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(dir2d, "IMG_Left.jpg").getPath(), left);
		// mode 3D TV: each shot is half of the chosen 1920 x 1080
		assertEquals(960, left.outWidth);
		assertEquals(1080, left.outHeight);
		assertNotNull(overlay());
		assertEquals(0.6f, preview().mImageViewLayer.getAlpha(), 0.001f);
		assertEquals(activity.getString(R.string.text_take_right_photo),
				((TextView) activity.findViewById(R.id.textView_instruction)).getText().toString());

		click(R.id.button_capture);
		assertTrue(new File(dir2d, "IMG_Right.jpg").exists());
		assertNull(overlay());
		// Exactly two files: without the 2D3D option no extra 2D copy is written.
		assertEquals(2, dir2d.list().length);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureResultView.class.getName(), next.getComponent().getClassName());
		assertEquals(MainActivity.mediaStorageDirPath, next.getStringExtra("mediaDirPath"));
	}

	@Test
	public void volumeDownAndCameraKeysTakeThePairWithA2dCopyWhen2d3dIsOn() {
		click(R.id.button_setting);
		PopupWindow settings = shadowOf(activity.getApplication()).getLatestPopupWindow();
		settings.getContentView().findViewById(R.id.imageView2D3D).performClick();

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// Runs what the key handling posted to the main looper before the file check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(dir2d, "IMG_Left.jpg").exists());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(dir2d, "IMG_Right.jpg").exists());
		// Matches IMG_2D_ followed by an 8-digit group and a 6-digit group, so only the copy
		// counts and not the Left and Right shots.
		String[] copies = dir2d.list((dir, name) -> name.matches("IMG_2D_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(1, copies.length);
		// the 2D copy is the camera's own JPEG of the right shot, at the full picture size
		assertEquals(1920, BitmapFactory.decodeFile(new File(dir2d, copies[0]).getPath()).getWidth());
	}
}
