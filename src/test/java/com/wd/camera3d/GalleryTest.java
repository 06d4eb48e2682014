/*
 * Tests PictureScanAct on the 3D TV folder with generated pictures: newest-first order,
 * wrap-around flings, delete with confirmation, the info text, sharing by content URI and an empty
 * folder. openGallery goes through the main screen's gallery button and GalleryStartup as a user
 * would. The gallery loads in the background, so picNo sleeps and idles the main looper until the
 * i/N text appears. EditMoveTest also uses the static helpers.
 */
package com.wd.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends StartedAppTest {
	/**
	 * Base last-modified time in milliseconds. Tests add 1000 or 2000 to it to set the order.
	 */
	static final long T = 1600000000000L;
	private File dir;

	@Before
	public void setUp() {
		start();
		dir = new File(MainActivity.mediaStorageDirPath, MainActivity.NAME_3D_TV);
	}

	/** A 640x240 side-by-side JPEG: left half in the given colour, right half white, black bars at x 100 and 420. */
	static File picture(File dir, String name, int left, long time) throws Exception {
		Bitmap b = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// assertShown reads the left half's colour at (5, 5) to tell pictures apart. The bars
		// serve EditMoveTest.
		c.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(left);
		c.drawRect(0, 0, 320, 240, p);
		p.setColor(Color.BLACK);
		c.drawRect(100, 0, 104, 240, p);
		c.drawRect(420, 0, 424, 240, p);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// JPEG is lossy, so colour checks elsewhere use tolerances.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// Set after the file is closed, since writing would update the time again.
		assertTrue(f.setLastModified(time));
		return f;
	}

	/** Gallery button, the 3D TV folder in GalleryStartup's list, then the started gallery. */
	static ActivityController<PictureScanAct> openGallery(MainActivity main) {
		// Cleared so that the next started activity is the one from this click.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.button_gallery).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryStartup.class.getName(), intent.getComponent().getClassName());
		GalleryStartup startup = Robolectric.buildActivity(GalleryStartup.class, intent).setup().get();
		// Item 0 is the 3D TV folder, the first entry of GalleryStartup's list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(startup.isFinishing());
		intent = shadowOf(startup).getNextStartedActivity();
		assertEquals(PictureScanAct.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PictureScanAct.class, intent).setup();
	}

	/** Waits (bounded) for the background loading to show the wanted "i/N" text. */
	static void picNo(Activity scan, String want) throws InterruptedException {
		TextView no = scan.findViewById(R.id.textViewPicNo);
		// Tries at most 500 rounds of 10 ms, about 5 s, before the assertion reports the last
		// text.
		for (int i = 0; i < 500 && !want.equals(no.getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(want, no.getText().toString());
	}

	static int thumbnails(Activity scan) {
		return ((GridView) scan.findViewById(R.id.picture_grid)).getAdapter().getCount();
	}

	private static void assertShown(int want, Activity scan) {
		int got = ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.imageViewBig)).getDrawable())
				.getBitmap().getPixel(5, 5);
		// Compares blue, green and red (shifts 0, 8 and 16) within 40 each and ignores alpha. For
		// example, want red 0xFFFF0000 against got 0xFFF00A05 passes, with differences of 5 in
		// blue, 10 in green and 15 in red.
		for (int s = 0; s < 24; s += 8)
			assertTrue(Integer.toHexString(got), Math.abs((want >> s & 255) - (got >> s & 255)) < 40);
	}

	private static void fling(PictureScanAct scan, float from, float to) {
		// A leftward fling (to below from) gets velocity -500 and moves to the next picture; a
		// rightward one moves to the previous.
		scan.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, 100, 0), to < from ? -500 : 500, 0);
	}

	private static AlertDialog askDelete(PictureScanAct scan) {
		scan.findViewById(R.id.imageViewDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(scan.getString(R.string.text_dialog_del), shadowOf(ask).getMessage().toString());
		return ask;
	}

	private static void yes(AlertDialog ask) {
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void galleryShowsNewestFirstAndFlingsWrapAround() throws Exception {
		// Newest first gives b (green), c (blue), a (red). Two more left flings wrap from 3/3 to
		// 1/3, and a right fling from 1/3 wraps to 3/3.
		picture(dir, "a.jpg", Color.RED, T);
		picture(dir, "b.jpg", Color.GREEN, T + 2000);
		picture(dir, "c.jpg", Color.BLUE, T + 1000);
		PictureScanAct scan = openGallery(activity).get();
		picNo(scan, "1/3");
		assertEquals(3, thumbnails(scan));
		assertShown(Color.GREEN, scan);
		fling(scan, 300, 100);
		picNo(scan, "2/3");
		assertShown(Color.BLUE, scan);
		fling(scan, 300, 100);
		fling(scan, 300, 100);
		picNo(scan, "1/3");
		fling(scan, 100, 300);
		picNo(scan, "3/3");
		assertShown(Color.RED, scan);
	}

	@Test
	public void deleteAsksThenRemovesFileEntryAndThumbnail() throws Exception {
		File a = picture(dir, "a.jpg", Color.RED, T);
		File b = picture(dir, "b.jpg", Color.GREEN, T + 1000);
		File c = picture(dir, "c.jpg", Color.BLUE, T + 2000);
		PictureScanAct scan = openGallery(activity).get();
		picNo(scan, "1/3");
		// c is the newest, so it is shown and deleted first, leaving b at 1/2.
		AlertDialog ask = askDelete(scan);
		assertTrue(c.exists());
		yes(ask);
		assertFalse(c.exists());
		picNo(scan, "1/2");
		assertEquals(2, thumbnails(scan));
		assertShown(Color.GREEN, scan);
		// deleting the last entry shows the new last one
		fling(scan, 300, 100);
		// After flinging to a, the last entry (2/2), deleting it leaves b.
		yes(askDelete(scan));
		assertFalse(a.exists());
		picNo(scan, "1/1");
		assertEquals(1, thumbnails(scan));
		assertShown(Color.GREEN, scan);
		yes(askDelete(scan));
		assertFalse(b.exists());
		// Deleting the only picture finishes the gallery.
		assertTrue(scan.isFinishing());
	}

	@Test
	public void emptyFolderIgnoresEditShareAndDelete() {
		PictureScanAct scan = openGallery(activity).get();
		for (int id : new int[] { R.id.imageViewEdit, R.id.imageViewShare, R.id.imageViewDelete })
			scan.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no pictures, none of the three buttons may start an activity.
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void infoShowsNameDateSizeAndPath() throws Exception {
		File a = picture(dir, "a.jpg", Color.RED, T);
		PictureScanAct scan = openGallery(activity).get();
		picNo(scan, "1/1");
		scan.findViewById(R.id.imageViewInfo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Formatted with the JVM's default time zone.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(T));
		// Each field ends in a line break except the path, which must come last. 640 * 240 is the
		// picture's size.
		assertTrue(text, text.contains(": a.jpg\n") && text.contains(": " + date + "\n")
				&& text.contains(": 640 * 240\n") && text.endsWith(": " + a.getPath()));
	}

	@Test
	public void shareStartsChooserWithFileProviderUri() throws Exception {
		picture(dir, "a.jpg", Color.RED, T);
		PictureScanAct scan = openGallery(activity).get();
		picNo(scan, "1/1");
		scan.findViewById(R.id.imageViewShare).performClick();
		// The chooser intent wraps the ACTION_SEND intent, which carries the picture as a content
		// URI rather than a file path.
		Intent chooser = shadowOf(scan).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.wd.camera3d.com.wd.camera3d.provider", uri.getAuthority());
	}
}
