/*
 * Tests MainActivity's screen: start-up folders and preview, the permission flow, reset, flash and
 * focus controls, the tilt bar, help, about, camera switching and the delayed back key. Most tests
 * use the inherited start(). The permission tests instead prepare the phone through AppHost,
 * launch without answering, and then answer as they need. Camera parameters are read from the
 * preview's private mCamera field.
 */
package com.wd.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.wd.camera3d.stubs.ShadowPhoneCamera;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StartedAppTest {

	/** Launches on a prepared phone without answering the permission request. */
	private void launch() {
		// setup() runs the lifecycle up to resume and leaves the permission request unanswered.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private Camera.Parameters cameraParameters() {
		// Read by reflection, so renaming mCamera breaks these tests.
		return ((Camera) ReflectionHelpers.getField(preview(), "mCamera")).getParameters();
	}

	private String instruction() {
		return ((TextView) activity.findViewById(R.id.textView_instruction)).getText().toString();
	}

	@Test
	public void startMakesFoldersStartsPreviewAndAsksForLeftPhoto() {
		start();
		// All three output folders must exist under the media path.
		for (String folder : new String[] { MainActivity.NAME_2D, MainActivity.NAME_3D_TV, MainActivity.NAME_3D_PHONE })
			assertTrue(folder, new File(MainActivity.mediaStorageDirPath, folder).isDirectory());
		assertTrue(preview().previewStarted);
		assertEquals(activity.getString(R.string.text_take_left_photo), instruction());
	}

	@Test
	public void startRenamesOld3DFolderTo3DTV() throws Exception {
		// The old folder is made before launch with a file in it, so the test checks that its
		// contents move to the 3D TV folder once permission is granted.
		AppHost.preparePhone();
		File app = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera3DApp");
		File old = new File(app, MainActivity.NAME_3D_TV_OLD);
		assertTrue(old.mkdirs());
		assertTrue(new File(old, "IMG_3D_old.jps").createNewFile());
		launch();
		AppHost.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
		assertFalse(old.exists());
		assertTrue(new File(app, MainActivity.NAME_3D_TV + "/IMG_3D_old.jps").exists());
	}

	@Test
	public void deniedPermissionsShowDialogWhoseOkAsksAgain() {
		AppHost.preparePhone();
		launch();
		ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
		assertTrue(Arrays.asList(first.requestedPermissions)
				.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
		// The denial shows the need_permission dialog, and its OK button must send a new request.
		AppHost.answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
		// without the camera there is no preview, and the flash button does nothing
		click(R.id.button_flash);
		// 1 is the value FreshProcess sets, so the click had no effect.
		assertEquals(1, MainActivity.mFlashMode);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.need_permission), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void resetAfterLeftShotClearsOverlay() {
		start();
		// a reset while the left shot is still being processed waits for it
		activity.findViewById(R.id.button_capture).performClick();
		click(R.id.button_reset);
		assertNotNull(overlay());
		assertTrue(preview().previewStarted);
		// The second reset, with the left shot done, clears the overlay and brings back the
		// left-photo prompt. A capture after it starts a new pair.
		click(R.id.button_reset);
		assertNull(overlay());
		assertEquals(activity.getString(R.string.text_take_left_photo), instruction());
		click(R.id.button_capture);
		assertNotNull(overlay());
	}

	@Test
	public void cameraWithoutFlashStartsPreview() {
		// Set before start so the camera is created without flash support. The preview must start
		// anyway.
		ShadowPhoneCamera.withoutFlash = true;
		start();
		assertTrue(preview().previewStarted);
	}

	@Test
	public void flashButtonCyclesAutoOnOff() {
		start();
		// Flash starts at auto, and each click moves on through on, off and back to auto.
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, cameraParameters().getFlashMode());
		for (String mode : new String[] { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF,
				Camera.Parameters.FLASH_MODE_AUTO }) {
			click(R.id.button_flash);
			assertEquals(mode, cameraParameters().getFlashMode());
		}
	}

	/** On a 16:9 screen, as the code's 1920 x 1080 comments assume, the 16:9 preview fills it. */
	@Test
	@Config(qualifiers = "w640dp-h360dp")
	public void focusButtonTogglesAreaModeAndTouchAtCentreFocusesThere() {
		start();
		View button = activity.findViewById(R.id.button_focus);
		click(R.id.button_focus);
		assertEquals(1, MainActivity.mFocusAreaOn);
		assertEquals(R.drawable.focus_area_button, shadowOf(button.getBackground()).getCreatedFromResId());
		DrawImageView focus = preview().focusView;
		int[] at = new int[2];
		focus.getLocationOnScreen(at);
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// The screen centre in the focus view's own coordinates, since touch events are read
		// relative to the view.
		float x = screen.widthPixels / 2 - at[0], y = screen.heightPixels / 2 - at[1];
		long t = SystemClock.uptimeMillis();
		focus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		focus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// Read right after the touch, before the main looper runs.
		List<Camera.Area> areas = cameraParameters().getFocusAreas();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(focus.mShowFocusRect);
		assertEquals(x, focus.rectX, 1);
		assertEquals(y, focus.rectY, 1);
		click(R.id.button_focus);
		assertEquals(0, MainActivity.mFocusAreaOn);
		assertEquals(R.drawable.focus_auto_button, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(1, areas.size());
		Rect r = areas.get(0).rect;
		// Camera.Area coordinates run from -1000 to 1000 across the preview with 0 at its centre.
		// A centre touch on a 16:9 preview that fills the screen therefore gives a rect centred
		// within 5 of (0, 0).
		assertTrue("centre touch gave focus area " + r, Math.abs(r.centerX()) <= 5 && Math.abs(r.centerY()) <= 5);
	}

	@Test
	public void rollAfterLeftShotTurnsOneHalfOfTiltBarRed() {
		start();
		sendOrientation(0f);
		click(R.id.button_capture);
		sendOrientation(-1.5f);
		DrawZaxisPosDiff bar = preview().ZaxisView;
		Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bitmap));
		// The sample points assume a square of side height / 4, centred vertically, a little right
		// of width / 10. For example, height 400 gives side 100, top 150 and samples at y 175 and
		// 225.
		int side = bar.getHeight() / 4;
		int x = bar.getWidth() / 10 + side / 20;
		int top = bar.getHeight() / 2 - side / 2;
		assertEquals(Color.GREEN, bitmap.getPixel(x, top + side / 4));
		// After a roll to the right, the upper half stays green and the lower half turns red.
		assertEquals(Color.RED, bitmap.getPixel(x, top + side * 3 / 4));
	}

	/** An accelerometer reading with the given sideways gravity (negative rolls right), under a fixed magnetic field. */
	private void sendOrientation(float sideways) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The magnetic reading stays fixed, so only the sideways gravity changes between calls.
		for (int type : new int[] { Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER }) {
			float[] values = type == Sensor.TYPE_ACCELEROMETER ? new float[] { sideways, 0f, 9.8f } : new float[] { 0f, 20f, -40f };
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
		}
	}

	@Test
	public void helpButtonOpensHelpText() {
		start();
		click(R.id.button_help);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Robolectric records the intent but does not start it, so the help activity is built from
		// it here.
		HelpView help = Robolectric.buildActivity(HelpView.class, intent).setup().get();
		assertEquals(activity.getString(R.string.help_text),
				((TextView) help.findViewById(R.id.textViewHelp)).getText().toString());
	}

	@Test
	public void aboutMenuAndFullVersionButtonsOpenStorePage() {
		start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
		PopupWindow about = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(about.isShowing());
		about.getContentView().findViewById(R.id.imageButtonFullVersion).performClick();
		String popupPage = storePageOpened();
		click(R.id.buttonFullVersionLink);
		// The about popup's button and the main screen's link must open the same store page.
		assertEquals(popupPage, storePageOpened());
	}

	private String storePageOpened() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString(), intent.getDataString().startsWith("https://play.google.com/store/apps/"));
		return intent.getDataString();
	}

	@Test
	public void cameraSelectSwitchesToFrontCamera() {
		start();
		CameraPreview back = preview();
		click(R.id.button_cameraSel);
		// The camera id is compared with the front-facing constant, and a new CameraPreview must
		// replace the old one and start.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, MainActivity.currentCameraId);
		assertNotSame(back, preview());
		assertTrue(preview().previewStarted);
	}

	@Test
	public void backIsIgnoredForTheFirstSecondsThenFinishes() throws Exception {
		start();
		activity.onBackPressed();
		// A back press soon after start is ignored.
		assertFalse(activity.isFinishing());
		long end = System.currentTimeMillis() + 15000;
		// Back finishes only after the private counter exceeds 9. The loop idles the main looper
		// once a second so the activity's posted work runs, and gives up after 15 s.
		while ((int) ReflectionHelpers.getField(activity, "counter") <= 9 && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
