/*
 * Checks the screen shown after a stereo pair is taken. Saving writes the joined picture into the
 * 3D folders the output mode picks, and cancelling writes nothing. Each test sets the mode and
 * format statics, takes two shots, opens the result screen from the intent MainActivity fired, and
 * clicks one button.
 */
package com.wd.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResultTest extends StartedAppTest {
	/** Takes a pair from the start and opens the result screen MainActivity asks for. */
	private PictureResultView takePairAndShowResult(int outputMode, String format) {
		MainActivity.mPicOutputMode = outputMode;
		MainActivity.mPhotoFormat = format;
		start();
		click(R.id.button_capture);
		click(R.id.button_capture);
		// Robolectric does not launch started activities itself, so the intent fired after the
		// second shot is taken from the shadow and built into the result screen, with setup()
		// running it to resumed.
		return Robolectric.buildActivity(PictureResultView.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
	}

	private static File[] files(String folder) {
		return new File(MainActivity.mediaStorageDirPath, folder).listFiles();
	}

	/** The result's left part holds the left shot and its right half the right shot. */
	private static void assertSideBySide(File result, int width) {
		Bitmap joined = BitmapFactory.decodeFile(result.getPath());
		// The stub camera shoots 1920x1080, so the height stays 1080. The width is 1920 when each
		// shot is squeezed to half, and 3840 when both sit at full width.
		assertEquals(width, joined.getWidth());
		assertEquals(1080, joined.getHeight());
		File dir2d = new File(MainActivity.mediaStorageDirPath, MainActivity.NAME_2D);
		int left = BitmapFactory.decodeFile(new File(dir2d, "IMG_Left.jpg").getPath()).getPixel(10, 540);
		int right = BitmapFactory.decodeFile(new File(dir2d, "IMG_Right.jpg").getPath()).getPixel(10, 540);
		// The stub gives each shot its own background colour, so requiring a difference stops one
		// shot used for both halves from passing.
		assertNotEquals(left, right);
		assertColour(left, joined.getPixel(10, 540));
		// This is the same offset into the right half, e.g. x = 970 for a 1920-wide picture.
		assertColour(right, joined.getPixel(width / 2 + 10, 540));
	}

	private static void assertColour(int expected, int actual) {
		// JPEG shifts colours slightly, so the red, green and blue differences are summed with
		// alpha ignored, and under 30 counts as a match; 0xC82828 against 0xCA2626 gives 2+2+2 =
		// 6.
		int diff = Math.abs((expected >> 16 & 0xFF) - (actual >> 16 & 0xFF))
				+ Math.abs((expected >> 8 & 0xFF) - (actual >> 8 & 0xFF)) + Math.abs((expected & 0xFF) - (actual & 0xFF));
		assertTrue("colour " + Integer.toHexString(actual) + " not " + Integer.toHexString(expected), diff < 30);
	}

	@Test
	public void saveInTvModeJoinsHalfWidthShotsIntoOneWidth() {
		PictureResultView result = takePairAndShowResult(MainActivity.MODE_3D_TV, MainActivity.FORMAT_JPS);
		result.findViewById(R.id.button_save).performClick();
		File[] tv = files(MainActivity.NAME_3D_TV);
		assertEquals(1, tv.length);
		assertTrue(tv[0].getName().matches("IMG_3D_\\d{8}_\\d{6}\\.jps"));
		assertSideBySide(tv[0], 1920);
		assertEquals(0, files(MainActivity.NAME_3D_PHONE).length);
		assertTrue(result.isFinishing());
	}

	@Test
	public void saveInBothModesWritesFullWidthPhoneAndHalfWidthTvPictures() {
		PictureResultView result = takePairAndShowResult(MainActivity.MODE_3D_BOTH, MainActivity.FORMAT_JPEG);
		result.findViewById(R.id.button_save).performClick();
		File[] phone = files(MainActivity.NAME_3D_PHONE);
		assertEquals(1, phone.length);
		assertTrue(phone[0].getName().endsWith(".jpg"));
		assertSideBySide(phone[0], 3840);
		File[] tv = files(MainActivity.NAME_3D_TV);
		assertEquals(1, tv.length);
		assertEquals(1920, BitmapFactory.decodeFile(tv[0].getPath()).getWidth());
	}

	@Test
	public void cancelWritesNothing() {
		PictureResultView result = takePairAndShowResult(MainActivity.MODE_3D_PHONE, MainActivity.FORMAT_JPS);
		result.findViewById(R.id.button_cancelview).performClick();
		assertEquals(0, files(MainActivity.NAME_3D_PHONE).length);
		assertEquals(0, files(MainActivity.NAME_3D_TV).length);
		assertTrue(result.isFinishing());
	}
}
