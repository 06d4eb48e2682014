/*
 * Drives each setting through the settings popup and the options menu, then checks the static
 * MainActivity fields, the camera parameters, and the labels and drawables that follow. It also
 * checks the 32-byte settings file and that a rebuilt activity reads those choices back. Every
 * helper idles the main looper after a click, so posted work and dialogs exist before they are
 * inspected.
 */
package com.wd.camera3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StartedAppTest {

	@Before
	public void setUp() {
		start();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View popupItem(int id) {
		activity.findViewById(R.id.button_setting).performClick();
		idle();
		// The popup is opened anew on each call, and the view is looked up in the latest popup
		// window, so the id must belong to the popup layout.
		return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private AlertDialog menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(AlertDialog dialog, int item) {
		shadowOf(dialog).clickOnItem(item);
		idle();
	}

	@Test
	public void popupItemsAndMenuOpenTheSameChoiceDialogs() {
		// Each row holds a popup item, the matching menu item and the title both dialogs must
		// show.
		int[][] pairs = { { R.id.imageViewPicSize, R.id.menu_picturesize, R.string.menu_picturesize },
				{ R.id.imageViewPicFormat, R.id.menu_picture_format, R.string.menu_pictureformat },
				{ R.id.imageViewOutputMode, R.id.menu_picture_output, R.string.menu_pictureoutputmode },
				{ R.id.imageViewColorEffect, R.id.menu_coloreffect, R.string.menu_coloreffect } };
		for (int[] p : pairs) {
			popupItem(p[0]).performClick();
			idle();
			AlertDialog fromPopup = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(p[2]), shadowOf(fromPopup).getTitle().toString());
			// The popup's dialog is dismissed first so that the latest dialog afterwards is the
			// one the menu opened.
			fromPopup.dismiss();
			assertEquals(activity.getString(p[2]), shadowOf(menu(p[1])).getTitle().toString());
		}
	}

	@Test
	public void pictureSizeChoiceSetsCameraAndLabel() {
		// List index 1 is expected to give 1280x720, both on the camera parameters and in the size
		// label.
		choose(menu(R.id.menu_picturesize), 1);
		Camera.Size size = preview().getCurrentPictureSize();
		assertEquals(1280, size.width);
		assertEquals(720, size.height);
		assertEquals("1280x720", ((TextView) activity.findViewById(R.id.textView_pictureSize)).getText().toString());
	}

	@Test
	public void formatChoiceSetsPhotoFormat() {
		choose(menu(R.id.menu_picture_format), 1);
		assertEquals(MainActivity.FORMAT_JPEG, MainActivity.mPhotoFormat);
	}

	@Test
	public void outputModeShowsInfoUntilDontShowAgain() {
		// Index 1 is the 3D phone mode, and choosing it opens an info dialog explaining that mode.
		choose(menu(R.id.menu_picture_output), 1);
		assertEquals(MainActivity.MODE_3D_PHONE, MainActivity.mPicOutputMode);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.text_outputmode1), shadowOf(info).getMessage().toString());
		// Ticking the box turns the info off; assertSame below proves that choosing index 2 opened
		// no new dialog after the list.
		info.findViewById(R.id.checkBoxShow).performClick();
		info.dismiss();
		AlertDialog list = menu(R.id.menu_picture_output);
		choose(list, 2);
		assertEquals(MainActivity.MODE_3D_BOTH, MainActivity.mPicOutputMode);
		assertSame(list, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void toggle2D3DSwitchesSaveMode() {
		ImageView toggle = (ImageView) popupItem(R.id.imageView2D3D);
		// The toggle starts on the 3D drawable; each click flips the save mode, with a toast
		// naming the new one.
		assertEquals(R.drawable.btn_3d_button, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		toggle.performClick();
		assertEquals(activity.getString(R.string.toast_2d3d_format), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_2d3d_button, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		toggle.performClick();
		assertEquals(activity.getString(R.string.toast_3d_format), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void colourEffectChoiceSetsCamera() {
		// Index 3 of the effect list is expected to map to sepia.
		choose(menu(R.id.menu_coloreffect), 3);
		assertEquals(Camera.Parameters.EFFECT_SEPIA, preview().getCurrentEffect());
	}

	@Test
	public void restartRestoresSettingsFromFile() {
		choose(menu(R.id.menu_picture_format), 1);
		choose(menu(R.id.menu_picture_output), 1);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkBoxShow).performClick();
		popupItem(R.id.imageView2D3D).performClick();
		activity.findViewById(R.id.button_flash).performClick();
		activity.findViewById(R.id.button_flash).performClick();
		choose(menu(R.id.menu_picturesize), 1);
		// the focus change comes last, so only its own listener can have saved it
		activity.findViewById(R.id.button_focus).performClick();
		// The first activity is torn down by hand because controller is reassigned below, and the
		// @After teardown then acts on the new one.
		controller.pause().stop().destroy();
		FreshProcess.reset();
		// permissions stay granted, so no request is made for AppHost.start() to answer
		AppHost.preparePhone();
		// After the reset the asserts expect every choice made above back, including the 1280x720
		// size on the camera itself.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals(MainActivity.FORMAT_JPEG, MainActivity.mPhotoFormat);
		assertEquals(MainActivity.MODE_3D_PHONE, MainActivity.mPicOutputMode);
		// Two flash clicks give 3, one past the 2 that a single click stores in the file test.
		assertEquals(3, MainActivity.mFlashMode);
		assertEquals(1, MainActivity.mFocusAreaOn);
		assertEquals(1280, MainActivity.SettedPictureSize_Width);
		assertEquals(720, MainActivity.SettedPictureSize_Height);
		assertEquals(1280, preview().getCurrentPictureSize().width);
		ImageView toggle = (ImageView) popupItem(R.id.imageView2D3D);
		assertEquals(R.drawable.btn_2d3d_button, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		AlertDialog list = menu(R.id.menu_picture_output);
		choose(list, 0);
		// Choosing index 0 opens no info dialog, so the ticked box survived the restart too.
		assertSame(list, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingFileHoldsEightLittleEndianInts() throws Exception {
		activity.findViewById(R.id.button_flash).performClick();
		// One byte more than the file holds, so read returning 32 proves the length and the spare
		// last byte stays 0.
		byte[] stored = new byte[33];
		try (InputStream in = activity.openFileInput("Camera3DSetting")) {
			assertEquals(32, in.read(stored));
		}
		// format JPS, mode 3D TV, show info, save 3D, flash on, auto focus, 1920, 1080
		byte[] expected = { 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0,
				(byte) 0x80, 0x07, 0, 0, 0x38, 0x04, 0, 0, 0 };
		assertArrayEquals(expected, stored);
	}
}
