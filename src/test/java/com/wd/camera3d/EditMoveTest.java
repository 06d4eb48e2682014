/*
 * Tests EditMoveView as reached from the gallery's edit dialog. Moving one half of a side-by-side
 * picture and saving writes a new IMG_3D_ copy next to the original, and the paused gallery
 * reloads to show it on resume. A save with no move only shows a toast, and a failed save keeps
 * the editor open. GalleryTest.picture supplies the pictures, and their black bars at x 100 and
 * 420 let bar() measure how far a half moved.
 */
package com.wd.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditMoveTest extends StartedAppTest {

	@Before
	public void setUp() {
		start();
	}

	/** First dark column (a black bar) of row 120 from x on. */
	private static int bar(Bitmap b, int x) {
		// Red plus green is over 150 on the red and white areas and below it on black, so only a
		// bar stops the loop. With no bar to the right, getPixel goes past the width and throws.
		while (Color.red(b.getPixel(x, 120)) + Color.green(b.getPixel(x, 120)) > 150)
			x++;
		return x;
	}

	@Test
	public void editMoveSavesShiftedCopyAndGalleryReloads() throws Exception {
		File dir = new File(MainActivity.mediaStorageDirPath, MainActivity.NAME_3D_TV);
		File orig = GalleryTest.picture(dir, "IMG_3D_a.jps", Color.RED, GalleryTest.T);
		ActivityController<PictureScanAct> gallery = GalleryTest.openGallery(activity);
		PictureScanAct scan = gallery.get();
		GalleryTest.picNo(scan, "1/1");
		scan.findViewById(R.id.imageViewEdit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(scan.getString(R.string.text_pic_Edit_title), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(scan).getNextStartedActivity();
		assertEquals(EditMoveView.class.getName(), intent.getComponent().getClassName());
		assertEquals(orig.getPath(), intent.getStringExtra("picPath"));
		// The gallery is paused while the editor runs, as when the editor covers it, so that
		// resume() later picks up the new file.
		gallery.pause();

		EditMoveView edit = Robolectric.buildActivity(EditMoveView.class, intent).setup().get();
		edit.findViewById(R.id.move_view_button_save).performClick();
		// Without a move nothing is written: a toast appears and the folder still holds one file.
		assertEquals(edit.getString(R.string.toast_no_new_photo_save), ShadowToast.getTextOfLatestToast());
		assertEquals(1, dir.list().length);
		for (int i = 0; i < 6; i++)
			edit.findViewById(R.id.move_view_button_moveright).performClick();
		edit.findViewById(R.id.move_view_button_movedown).performClick();
		edit.findViewById(R.id.move_view_button_save).performClick();
		assertTrue(edit.isFinishing());
		assertTrue(PictureScanAct.isNewPhotoSaved);

		File[] files = dir.listFiles((d, name) -> !name.equals(orig.getName()));
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("IMG_3D_\\d{8}_\\d{6}\\.jps"));
		Bitmap before = BitmapFactory.decodeFile(orig.getPath());
		Bitmap after = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(640, after.getWidth());
		// Converts six presses to picture pixels, taking the shown half as two thirds of the
		// screen width. With a 480 px wide screen, 2 * 480 / 3 = 320 and 6 * 320 / 320 = 6.
		int shift = 6 * 320 / (2 * edit.getResources().getDisplayMetrics().widthPixels / 3);
		// The left bar stays put within one pixel, so only the right half moved sideways.
		assertEquals(bar(before, 0), bar(after, 0), 1);
		assertTrue(Color.red(after.getPixel(300, 60)) > 200);
		assertEquals(bar(before, 320) + shift, bar(after, 320), 1);

		gallery.resume();
		GalleryTest.picNo(scan, "1/2");
		assertEquals(2, GalleryTest.thumbnails(scan));
		// The reload on resume clears the flag again.
		assertFalse(PictureScanAct.isNewPhotoSaved);
	}

	@Test
	public void failedSaveKeepsEditorAndMove() throws Exception {
		File picture = GalleryTest.picture(new File(MainActivity.mediaStorageDirPath, MainActivity.NAME_3D_TV),
				"IMG_3D_a.jps", Color.RED, GalleryTest.T);
		EditMoveView edit = Robolectric.buildActivity(EditMoveView.class,
				new Intent().putExtra("picPath", picture.getPath())).setup().get();
		edit.findViewById(R.id.move_view_button_moveright).performClick();
		// Deleting the file after the editor opened it makes the save fail.
		assertTrue(picture.delete());
		edit.findViewById(R.id.move_view_button_save).performClick();
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.toast_photo_save_fail), ShadowToast.getTextOfLatestToast());
		// A further move must still work after the failed save.
		edit.findViewById(R.id.move_view_button_moveright).performClick();
	}
}
