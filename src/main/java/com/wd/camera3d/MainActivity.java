/*
 * Runs a two-shot stereo camera screen. The first shutter press takes the left picture, which is
 * saved and laid half-transparent over the live preview; the second takes the right picture, saves
 * it beside the first and opens the result screen. Camera, orientation sensors and a one-second UI
 * timer are acquired in onResume and released together by releaseAllDevices in onPause and onStop.
 * mPicNo and isTakingPicture form the capture state: capturePicture advances it and the picture
 * callback completes it. Orientation changes set mMoved, which the timer uses to re-run autofocus.
 * Settings live in static fields and are persisted as eight little-endian ints in a private file,
 * with some also in the instance-state bundle.
 */
package com.wd.camera3d;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns the camera preview and drives the capture flow; it also implements
 * SensorEventListener, so accelerometer and magnetometer callbacks arrive in onSensorChanged on
 * this same object.
 */
public class MainActivity extends Activity implements SensorEventListener {

	public static final boolean FULL_VERSION = true;

	/**
	 * Folder names under the app's DCIM directory; NAME_3D_TV_OLD is a legacy folder name that
	 * CreateAllFiles renames to NAME_3D_TV when only the old folder exists.
	 */
	public static final String NAME_3D_PHONE = "3D_PHONE";
	public static final String NAME_3D_TV = "3D_TV";
	public static final String NAME_3D_TV_OLD = "3D";
	public static final String NAME_2D = "2D";
	static final String FORMAT_JPS = ".jps";
	static final String FORMAT_JPEG = ".jpg";

	private static final String FILENAME_LEFT = "IMG_Left.jpg";
	private static final String FILENAME_RIGHT = "IMG_Right.jpg";

	/**
	 * Extension picked in the picture-format dialog; saveSettingData stores it as code 1 for .jps
	 * and 2 for .jpg, and any other code read back leaves it unchanged.
	 */
	public static String mPhotoFormat = FORMAT_JPS;
	/**
	 * Color effect last picked in the effect dialog; it is kept only in the instance-state bundle,
	 * never in the settings file.
	 */
	public static String mColorEffect = Parameters.EFFECT_NONE;

	private DrawZaxisPosDiff ZaxisView;

	private static final int SHOW_INFO = 1;
	private static final int DONOT_SHOW_INFO = 2;
	/**
	 * These values match the item indices of the output-mode dialog, because that dialog stores
	 * the chosen row index directly into mPicOutputMode.
	 */
	public static int MODE_3D_PHONE = 1;
	/**
	 * Has no initializer, so it is 0; the picture callback passes expand3D true only when the
	 * output mode is not above this value.
	 */
	public static int MODE_3D_TV;
	public static int MODE_3D_BOTH = 2;

	/**
	 * Stays SHOW_INFO until the user ticks the checkbox in the output-mode info dialog; it is
	 * persisted, so the info stays suppressed across launches.
	 */
	private int mNotShowSelInfo = SHOW_INFO;

	/**
	 * Degrees an orientation angle must change, strictly more than this, before the device counts
	 * as moved.
	 */
	private static final int SENSOR_OFFSET = 10;

	private DrawImageView focusView;

	// Output mode: 0: 3D TV, 1: 3D phone, 2: both
	public static int mPicOutputMode = MODE_3D_TV;

	// 1: auto, 2: on, 3: off
	public static int mFlashMode = 1;

	/**
	 * 0 means any touch triggers a plain autofocus, a positive value means focus on the tapped
	 * point; it selects the branch in the preview touch listener and the focus button icon.
	 */
	public static int mFocusAreaOn = 0;

	private TextView textView_instruction;

	public static TextView textView_pictureSize;

	/**
	 * -1 until getCameraInstance opens a camera; after that it holds the index passed to
	 * Camera.open, so later opens reuse the same camera.
	 */
	public static int currentCameraId = -1;

	private boolean mEraseFocusRect = true;

	/**
	 * True between the first and second shot; updateFocusGUI redraws the Z-axis overlay on each
	 * tick only while this is set.
	 */
	public boolean mGridOn = false;
	/**
	 * Set by calculateOrientation after a move beyond SENSOR_OFFSET and cleared by a successful
	 * autofocus; while it is set, the timer keeps requesting autofocus.
	 */
	private boolean mMoved = false;

	/**
	 * Stored output size for one stereo pair, capped at IMAGE_3D_WIDTH by IMAGE_3D_HEIGHT when
	 * picked; 0 means none chosen. Each eye is decoded toward half this width.
	 */
	public static int SettedPictureSize_Width = 0;
	public static int SettedPictureSize_Height = 0;

	private static final int SAVE_IMAGE_3D = 1;
	private static final int SAVE_IMAGE_2D3D = 2;

	private int mSavePicFormat = SAVE_IMAGE_3D; // 1: 3D, 2: 2D+3D

	/**
	 * Path of DCIM/Camera3DApp, set by CreateAllFiles once that folder exists; every saved image
	 * uses it, and it is passed to the gallery and result screens.
	 */
	public static String mediaStorageDirPath;

	private int displayPixelsHeight; // real pixels of screen
	private int displayPixelsWidth;

	/**
	 * False until the first successful autofocus after a reset; that first success recentres the
	 * focus box on the screen.
	 */
	private boolean mInitialFocusArea = false;

	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];

	private SensorManager mSensorManager;
	private Sensor accelerometerSensor;
	private Sensor magneticSensor;

	/**
	 * Latest third orientation angle in degrees, folded into 0 to 360 and updated on every sensor
	 * event; capturePicture copies it into the Z-axis overlay as the left shot's reference.
	 */
	public static float mActZ;
	/**
	 * Angles at the last detected move. They change only when a difference exceeds SENSOR_OFFSET,
	 * so a slow drift is measured against a fixed reference until it crosses the threshold.
	 */
	private float mLastX;
	private float mLastY;
	private float mLastZ;

	/**
	 * Set in onCreate to the VM heap limit in MiB, e.g. 268435456 bytes gives 256.
	 */
	public static int maxMemory = 16;

	private Camera mCamera;
	private CameraPreview mPreview;
	private ImageView mPaintView;
	private FrameLayout preview;
	private Button resetButton;
	private ImageButton settingButton;

	/**
	 * Capture step: 0 waits for the left shot, 1 means the left shot is taken and the right one is
	 * awaited, 2 means the right shot is being processed. The picture callback branches on it.
	 */
	private int mPicNo = 0;

	/**
	 * Set when takePicture is issued and cleared by the picture callback; while set it blocks
	 * another shutter press and the gallery, help and reset buttons.
	 */
	private boolean isTakingPicture = false;
	/**
	 * True from an autoFocus request until its callback runs, so no second request is issued in
	 * between.
	 */
	private boolean isFocusing = false;

	/**
	 * Timer tick count, capped at 20 and never reset in this class; it enables the back key after
	 * 10 ticks and motion refocus after 20.
	 */
	private int counter = 0;
	/**
	 * Cleared in onPause and onStop and set again by the timer once counter passes 9;
	 * onBackPressed ignores the back key while it is false.
	 */
	private boolean activityCreated = false;

	/**
	 * Created by registerTimer and nulled by cancelTimer, so the null check in registerTimer
	 * prevents two timers from running.
	 */
	private Timer updateTimer;

	private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 103;
	private static final int MY_PERMISSIONS_REQUEST_BOTH = 108;

	/**
	 * Maximum stereo output size; onCreate replaces the 640 by 480 initial values with the full
	 * 1920 by 1080 size.
	 */
	public static int IMAGE_3D_WIDTH = 640;

	public static int IMAGE_3D_HEIGHT = 480;

	private static int IMAGE_3D_WIDTH_FULL = 1920;
	private static int IMAGE_3D_HEIGHT_FULL = 1080;

	/**
	 * In-memory image of the settings file: eight 4-byte ints, 8 × 4 = 32 bytes, in the order
	 * saveSettingData writes them.
	 */
	byte[] SettingSaveArray = new byte[32];
	/**
	 * Byte cursor into SettingSaveArray that advances by 4 per int; load and save both reset it to
	 * 0 before they start.
	 */
	int InitPointer = 0;

	/**
	 * Restores settings from the bundle, then from the settings file when write permission is
	 * granted, so for shared keys the file wins while mColorEffect comes only from the bundle. It
	 * then builds the UI, wires every button and starts the sensors and the timer; the camera
	 * itself is opened later in onResume or after the permission result.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks for camera and storage access first; when both are already granted this creates the
		// media folders, which sets mediaStorageDirPath.
		requestBothPermission();

		if (savedInstanceState != null) {
			mSavePicFormat = savedInstanceState.getInt("mSavePicFormat", SAVE_IMAGE_3D);
			mFocusAreaOn = savedInstanceState.getInt(
					"mFocusAreaOn", 0);
			mFlashMode = savedInstanceState.getInt("mFlashMode", 1);
			SettedPictureSize_Width = savedInstanceState.getInt(
					"SettedPictureSize_Width", 0);
			SettedPictureSize_Height = savedInstanceState.getInt(
					"SettedPictureSize_Height", 0);

			mColorEffect = savedInstanceState.getString(
					"mColorEffect", Parameters.EFFECT_NONE);

		}
		// Converts bytes to MiB; 1048576 is 1024 × 1024.
		maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1048576L);

		// Raises the stereo cap to the full size before any size dialog or decode reads it.
		IMAGE_3D_WIDTH = IMAGE_3D_WIDTH_FULL;
		IMAGE_3D_HEIGHT = IMAGE_3D_HEIGHT_FULL;

		Window window = getWindow();
		// requestWindowFeature has to run before setContentView, since window features cannot be
		// requested once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		setContentView(R.layout.activity_main);

		// ad view
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// get buttons.
		ImageButton button_gallery = findViewById(R.id.button_gallery);
		ImageButton button_capture = findViewById(R.id.button_capture);
		ImageButton button_help = findViewById(R.id.button_help);
		ImageButton button_focus = findViewById(R.id.button_focus);
		ImageButton button_flash = findViewById(R.id.button_flash);
		ImageButton button_camerasel = findViewById(R.id.button_cameraSel);
		Button buttonFullVersionLink = findViewById(R.id.buttonFullVersionLink);

		settingButton = findViewById(R.id.button_setting);
		resetButton = findViewById(R.id.button_reset);

		button_focus.setBackgroundResource(R.drawable.focus_auto_button);
		button_help.setBackgroundResource(R.drawable.btn_help_button);
		button_capture.setBackgroundResource(R.drawable.capture_button);
		button_camerasel.setBackgroundResource(R.drawable.btn_camerasel_back_button);
		button_flash.setBackgroundResource(R.drawable.flash_auto);
		settingButton.setBackgroundResource(R.drawable.setting_button);
		// The reset button only appears after the left shot, when capturePicture makes it visible.
		resetButton.setVisibility(View.GONE);

		textView_instruction = findViewById(R.id.textView_instruction);
		textView_pictureSize = findViewById(R.id.textView_pictureSize);
		textView_instruction.setText(R.string.text_take_left_photo);
		// Shows the size restored from the bundle; the repeat after loadSettingData shows the file
		// value instead when one was loaded.
		if (SettedPictureSize_Width > 0)
			textView_pictureSize.setText(SettedPictureSize_Width + "x"
					+ SettedPictureSize_Height);

		button_camerasel.setVisibility(View.INVISIBLE);// hide the camera select button
		// load data of setting.
		if (ActivityCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// The settings come from the app-private file, but they are read only when
			// write-storage permission is already granted; otherwise the defaults and bundle
			// values stay.
			loadSettingData();
		}
		// Flash Button
		if (mFlashMode == 1) {
			// Icon follows the flash mode: 1 auto, 2 on, 3 off.
			button_flash.setBackgroundResource(R.drawable.flash_auto);
		} else if (mFlashMode == 2) {
			button_flash.setBackgroundResource(R.drawable.flash_on);
		} else if (mFlashMode == 3) {
			button_flash.setBackgroundResource(R.drawable.flash_off);
		}
		// Focus area Button
		if (mFocusAreaOn > 0)
			button_focus.setBackgroundResource(R.drawable.focus_area_button);
		else
			button_focus.setBackgroundResource(R.drawable.focus_auto_button);

		// Repeated so that a size loaded from the settings file is shown.
		if (SettedPictureSize_Width > 0)
			textView_pictureSize.setText(SettedPictureSize_Width + "x"
					+ SettedPictureSize_Height);

		// sensor-related
		registerSensor();

		// Screen size in pixels, used to centre the focus box and to map touch points into camera
		// focus coordinates.
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		displayPixelsHeight = metrics.heightPixels;
		displayPixelsWidth = metrics.widthPixels;

		// on-click-listener
		// Camera Select button
		button_camerasel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching is refused after the left shot, so both halves of a pair come from one
				// camera.
				if (mPicNo == 1)
					return;
				if (Camera.getNumberOfCameras() > 1) {// at least 2 cameras
					textView_instruction.setText(R.string.text_take_left_photo);
					resetZaxisView();
					releaseCamera();
					resetButton.setVisibility(View.GONE);
					// Sizes are cleared because they were picked from the previous camera's size
					// list.
					SettedPictureSize_Width = 0;// to reset image size.
					SettedPictureSize_Height = 0;

					// Compares the stored index with the facing constants, so it toggles between
					// indices 0 and 1, the values of CAMERA_FACING_BACK and CAMERA_FACING_FRONT.
					if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
						v.setBackgroundResource(R.drawable.btn_camerasel_front_button);
						Toast.makeText(MainActivity.this,
								R.string.toast_front_camera, Toast.LENGTH_LONG).show();
						currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
					} else {
						v.setBackgroundResource(R.drawable.btn_camerasel_back_button);
						currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

					}
					// mCamera is null after releaseCamera, so registerCamera opens the newly
					// chosen index.
					registerCamera();
				}
			}
		});

		// -------------------------------
		// Gallery button
		button_gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The gallery cannot be opened while a shot is being processed.
				if (isTakingPicture) {
					return;
				}

				Intent intent = new Intent(MainActivity.this,
						GalleryStartup.class);
				Bundle bundle = new Bundle();
				bundle.putString("mediaDirPath", mediaStorageDirPath);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// -------------------------------
		// Capture button
		button_capture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capturePicture();
			}
		});

		// -------------------------------
		// Focus Area button
		button_focus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus areas need API 14; older devices get a toast and the mode stays unchanged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (mFocusAreaOn > 0) {
						mFocusAreaOn = 0;
						isFocusing = false;
						v.setBackgroundResource(R.drawable.focus_auto_button);
						// Going back to auto mode sends a centred focus area and refocuses there,
						// replacing any tapped point.
						mInitialFocusArea = false;
						if (focusView != null)
							setMyAutofocusArea(
									displayPixelsWidth / 2,
									displayPixelsHeight / 2);
					} else {
						mFocusAreaOn = 1;
						isFocusing = false;
						v.setBackgroundResource(R.drawable.focus_area_button);
						Toast.makeText(MainActivity.this, R.string.toast_focus,
								Toast.LENGTH_SHORT).show();
					}
					// Persisted on every toggle.
					saveSettingData();
				} else {
					Toast.makeText(MainActivity.this,
							R.string.toast_no_focus_area, Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
		});

		// -------------------------------
		// Flash button
		button_flash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored until a preview exists and reports flash support, so mFlashMode only
				// changes when the camera can apply it.
				if (mPreview == null || mPreview.isFlashModeAvailable() == false) {
					return;
				}
				// Cycles auto, on, off, auto; e.g. mode 1 applies FLASH_MODE_ON and becomes 2.
				if (mFlashMode == 1) {
					mPreview.set3DCameraFlashMode(Parameters.FLASH_MODE_ON);
					v.setBackgroundResource(R.drawable.flash_on);
					mFlashMode = 2;
				} else if (mFlashMode == 2) {
					mPreview.set3DCameraFlashMode(Parameters.FLASH_MODE_OFF);
					v.setBackgroundResource(R.drawable.flash_off);
					mFlashMode = 3;
				} else if (mFlashMode == 3) {
					mPreview.set3DCameraFlashMode(Parameters.FLASH_MODE_AUTO);
					v.setBackgroundResource(R.drawable.flash_auto);
					mFlashMode = 1;
				}
				saveSettingData();
			}
		});

		// -------------------------------
		// help button
		button_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTakingPicture) {
					return;
				}
				Intent intent = new Intent(MainActivity.this, HelpView.class);
				startActivity(intent);
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A shot still being processed needs mPicNo as it is, so the reset waits for it.
				if (isTakingPicture) {
					return;
				}
				// Only acts after the left shot: it clears the overlay and returns to waiting for
				// the left picture.
				if (mPicNo == 1) {
					mPaintView.setImageBitmap(null);
					textView_instruction.setText(R.string.text_take_left_photo);
					mPicNo = 0;
					resetZaxisView();
					resetButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		buttonFullVersionLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the full-version page in whatever app handles ACTION_VIEW.
				Uri uri = Uri
						.parse("https://play.google.com/store/apps/details?id=com.wd.camera3dfull");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog();
			}
		});

		// Also called in onResume; the null check in registerTimer keeps it to one timer.
		registerTimer();

	}// end onCreate

	/**
	 * Stores the settings that onCreate restores; output mode, photo format and the info opt-out
	 * are kept only in the settings file.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("mSavePicFormat", mSavePicFormat);
		savedInstanceState.putInt("mFocusAreaOn", mFocusAreaOn);
		savedInstanceState.putString("mColorEffect", mColorEffect);
		savedInstanceState.putInt("mFlashMode", mFlashMode);
		savedInstanceState.putInt("SettedPictureSize_Width",
				SettedPictureSize_Width);
		savedInstanceState.putInt("SettedPictureSize_Height",
				SettedPictureSize_Height);
	}

	/**
	 * Resets capture and focus state to the start of a pair; onResume calls it, so a resumed
	 * screen always begins with the left shot. counter and activityCreated are left untouched.
	 */
	private void InitData() {
		mPicNo = 0;
		mEraseFocusRect = true;
		mGridOn = false;
		mInitialFocusArea = false;
		mMoved = false;
		isFocusing = false;
		isTakingPicture = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_about) {
			showAboutDialog();
			return true;
		} else if (id == R.id.menu_coloreffect) {
			// Effect and size lists come from the running camera, so these items do nothing until
			// the preview has started.
			if (mCamera == null || mPreview == null
					|| mPreview.previewStarted == false)
				return true;
			showPicEffectListDialog();
			return true;
		} else if (id == R.id.menu_picture_format) {
			showPicFormatDialog();
			return true;
		} else if (id == R.id.menu_picturesize) {
			if (mCamera == null || mPreview == null
					|| mPreview.previewStarted == false)
				return true;
			showPicSizeListDialog();
			return true;
		} else if (id == R.id.menu_picture_output) {
			showOutputModeDialog();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key and volume-down both act as the shutter and are consumed, so volume-down
		// does not change the volume.
		if (keyCode == KeyEvent.KEYCODE_CAMERA && event.getAction() == KeyEvent.ACTION_DOWN) {
			capturePicture();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			capturePicture();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back only finishes once the timer has set activityCreated. That takes about nine seconds
	 * after the first timer start; after a resume it happens on the first tick, because counter is
	 * already past 9.
	 */
	@Override
	public void onBackPressed() {
		if (activityCreated == true) {
			finish();
		}

	}

	/**
	 * Two-step shutter: the first press takes the left shot and arms the overlay, the second takes
	 * the right shot. Both steps set isTakingPicture and advance mPicNo before calling
	 * takePicture, so the callback sees the new step.
	 */
	private void capturePicture() {
		// Does nothing without a running preview.
		if (mCamera == null || mPreview == null || mPreview.previewStarted == false) {
			return;
		}

		if (isTakingPicture == true) {
			return;
		}

		if (mPicNo == 0) {
			isTakingPicture = true;
			textView_instruction.setText(R.string.text_in_process);
			resetButton.setVisibility(View.VISIBLE);
			mPicNo = 1;
			mCamera.takePicture(null, null, mPicture);
			mGridOn = true;
			// Records the angle at the left shot; the Z-axis overlay measures later angles against
			// it.
			ZaxisView.mFirstPicZ = mActZ;
			ZaxisView.mGridOn = mGridOn;
		} else if (mPicNo == 1) {
			textView_instruction.setText(R.string.text_in_process);
			// Removes the left-shot overlay before the right shot is taken.
			mPaintView.setImageBitmap(null);
			isTakingPicture = true;
			// Reset is hidden during the right shot; the callback returns mPicNo to 0 once the
			// pair is done.
			resetButton.setVisibility(View.INVISIBLE);
			mPicNo = 2;
			mCamera.takePicture(null, null, mPicture);
		}
	}

	/**
	 * Resets state, reopens the camera when permission allows, and restarts the timer and sensors
	 * that onPause released.
	 */
	@Override
	protected void onResume() {
		InitData();
		textView_instruction.setText(R.string.text_take_left_photo);
		if (ActivityCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			registerCamera();
		}
		registerTimer();
		registerSensor();
		super.onResume();
	}

	/**
	 * Releases camera, sensors and timer together; a pair with only the left shot is discarded, so
	 * the next resume starts over.
	 */
	@Override
	protected void onPause() {
		textView_instruction.setText(R.string.text_take_left_photo);
		resetZaxisView();

		releaseAllDevices();
		resetButton.setVisibility(View.GONE);
		if (mPicNo == 1) {
			mPaintView.setImageBitmap(null);
			mPicNo = 0;
		}
		activityCreated = false;
		super.onPause();
	}

	/**
	 * Repeats the onPause cleanup; each release step checks for null first, so a second run does
	 * nothing further.
	 */
	@Override
	protected void onStop() {
		textView_instruction.setText(R.string.text_take_left_photo);
		resetZaxisView();
		releaseAllDevices();
		resetButton.setVisibility(View.GONE);
		if (mPicNo == 1) {
			mPaintView.setImageBitmap(null);
			mPicNo = 0;
		}
		activityCreated = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int arg1) {
	}

	/**
	 * Keeps a copy of each sensor's latest values and recomputes orientation after either one
	 * updates, using the other sensor's last reading.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = event.values.clone();
			calculateOrientation();
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
			calculateOrientation();
		}
	}

	/**
	 * Moves the focus box to the touch point, sends a 20 by 10 pixel area centred there to the
	 * camera, and starts autofocus unless one is already running. E.g. a touch at (540, 960) sends
	 * Rect(530, 955, 550, 965).
	 */
	private void setMyAutofocusArea(float xf, float yf) {

		focusView.rectX = xf;
		focusView.rectY = yf;

		Rect rect = new Rect((int) (xf - 10), (int) (yf - 5), (int) (xf + 10), (int) (yf + 5));

		submitFocusAreaRect(rect);

		if (isFocusing == false)
			FocusAndShow();
	}

	/**
	 * Maps screen pixels into the camera's focus space of -1000 to 1000 on each axis and applies
	 * it as a single area of weight 1000. E.g. on a 1080-wide screen, left 530 becomes 530 × 2000
	 * / 1080 − 1000 = 981 − 1000 = −19 in integer math.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void submitFocusAreaRect(Rect touchRect) {
		int screenWidth = displayPixelsWidth;
		int screenHeight = displayPixelsHeight;
		if (mCamera == null) {
			return;
		}
		Parameters cameraParameters = mCamera.getParameters();

		// A camera that reports zero focus areas gets no focus-area change.
		if (cameraParameters.getMaxNumFocusAreas() == 0) {
			return;
		}
		Rect focusAreaRect = new Rect();// trans coordinate system.
		focusAreaRect.left = touchRect.left * 2000 / screenWidth - 1000;
		focusAreaRect.top = touchRect.top * 2000 / screenHeight - 1000;
		focusAreaRect.right = touchRect.right * 2000 / screenWidth - 1000;
		focusAreaRect.bottom = touchRect.bottom * 2000 / screenHeight - 1000;

		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
		focusAreas.add(new Camera.Area(focusAreaRect, 1000));
		cameraParameters.setFocusAreas(focusAreas);

		mPreview.ResetCameraParameter(cameraParameters);

	}

	/**
	 * The manager and both sensors are looked up only when mSensorManager is null, which
	 * unregisterSensor ensures after each release; updates arrive at the SENSOR_DELAY_UI rate.
	 */
	private void registerSensor() {
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		mSensorManager.registerListener(this, accelerometerSensor,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, magneticSensor,
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Nulling the manager makes the next registerSensor look it up again.
	 */
	private void unregisterSensor() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this, accelerometerSensor);
			mSensorManager.unregisterListener(this, magneticSensor);
			mSensorManager = null;
		}
	}

	/**
	 * With no stored index it opens the first back-facing camera that succeeds and remembers that
	 * index; otherwise it reopens the stored index. If that fails it tries Camera.open() without
	 * an index; if nothing opens it shows a toast and returns null.
	 */
	private Camera getCameraInstance() {

		Camera c = null;
		if (currentCameraId == -1) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();

			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {

				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {

					try {
						c = Camera.open(camIdx);
						currentCameraId = camIdx;
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				c = Camera.open(currentCameraId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (c == null) {
			try {
				c = Camera.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (c == null) {
			Toast.makeText(MainActivity.this, R.string.toast_no_camera,
					Toast.LENGTH_SHORT).show();
		}
		return c;
	}

	/**
	 * Acts only when no camera is held. It puts a new CameraPreview into the preview frame,
	 * replacing any old one, and takes the overlay views the preview exposes: the shot overlay,
	 * the focus box and the Z-axis view. Any exception releases all devices.
	 */
	private void registerCamera() {
		if (mCamera == null) {
			try {
				mCamera = getCameraInstance();

				if (mCamera == null)
					return;

				mPreview = new CameraPreview(this, mCamera);

				preview = findViewById(R.id.camera_preview);
				preview.removeAllViews();
				preview.addView(mPreview);

				mPaintView = mPreview.mImageViewLayer;
				focusView = mPreview.focusView;
				ZaxisView = mPreview.ZaxisView;
				Log.d("test", "registerCamera");
				// Auto mode focuses on each touch-down; area mode waits for the finger to lift and
				// focuses at that point. Returning true for every event keeps the gesture with
				// this view, so ACTION_UP arrives.
				focusView.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						if (mFocusAreaOn < 1) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (isFocusing == false)
									FocusAndShow();
							}

						} else {
							if (event.getAction() != MotionEvent.ACTION_UP)
								return true;
							float x = event.getX();
							float y = event.getY();
							if (focusView != null)
								setMyAutofocusArea(x, y);
						}
						return true;
					}

				});
			} catch (Exception e) {
				releaseAllDevices();
			}
		}
	}

	/**
	 * Stops the preview and removes the preview view before releasing, then nulls mCamera so
	 * registerCamera will open a new one.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			preview.removeAllViews();
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	// timer is set for update GUI(icons)
	private void registerTimer() {
		// The first tick runs at once, then one every 1000 ms on the timer's own thread;
		// updateFocusGUI moves the work to the UI thread.
		if (updateTimer == null) {
			updateTimer = new Timer("gForceUpdate");

			updateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					updateFocusGUI();
				}
			}, 0, 1000);

		}
	}

	private void cancelTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;

		}
	}

	/**
	 * Called from the lifecycle methods and from any I/O or memory failure during capture, so such
	 * a failure stops the camera, sensors and timer until the next onResume.
	 */
	private void releaseAllDevices() {
		releaseCamera();
		unregisterSensor();
		cancelTimer();
	}

	/** Create a File for saving an image */
	private File getOutputMediaFile(String filePath) {
		// Deleting an existing file lets each shot overwrite the fixed left and right file names.
		File mediaFile = new File(filePath);

		// If exist, delete it before re-create.
		if (mediaFile.exists()) {
			mediaFile.delete();
		}
		return mediaFile;
	}

	/**
	 * Mirrors left to right by scaling x by −1, and sets the density to 160 (DENSITY_DEFAULT).
	 * Only the front camera's on-screen overlay uses it; the saved file keeps the unmirrored
	 * image.
	 */
	Bitmap flip(Bitmap src) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1.0f, 1.0f);// mirror horizontally
		Bitmap flipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
				src.getHeight(), matrix, false);
		flipped.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		return flipped;
	}

	/**
	 * Handles both shots, branching on mPicNo. Each eye is decoded toward half the stored pair
	 * width and saved as a quality-90 JPEG with a fixed name in the 2D folder. The left shot
	 * restarts the preview for the right one; the right shot ends the pair and opens the result
	 * screen.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The camera stops its preview when a picture is taken, so the flag stays false until
			// startPreview runs again.
			if (mPreview != null)
				mPreview.previewStarted = false;

			boolean is3dOutput;
			Bitmap bitmap;

			// Only mode 0 gives expand3D true, which makes each eye half the pair width; modes 1
			// and 2 keep the full pair width per eye.
			if (mPicOutputMode > MODE_3D_TV) {
				is3dOutput = false;
			} else {
				is3dOutput = true;
			}

			if (mPicNo == 1) {
				bitmap = decodeAndScaledBitmapFromArray(data,
						SettedPictureSize_Width / 2, SettedPictureSize_Height,
						is3dOutput);

				String LeftFilePath = mediaStorageDirPath + File.separator
						+ NAME_2D + File.separator + FILENAME_LEFT;
				File outPutPhotoFile = getOutputMediaFile(LeftFilePath);
				if (outPutPhotoFile == null)
					return;
				try (FileOutputStream fos = new FileOutputStream(outPutPhotoFile)) {
					// Written before the mirroring below, so the stored left image keeps the
					// camera's orientation.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				} catch (Exception e) {
					e.printStackTrace();
					releaseAllDevices();
				}

				if (mPaintView != null) {
					Bitmap mainFrontBitmap;
					if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						mainFrontBitmap = flip(bitmap);
					} else {
						mainFrontBitmap = bitmap;
					}
					mPaintView.setImageBitmap(mainFrontBitmap);// must before
					// set scale type
					mPaintView.setScaleType(ImageView.ScaleType.FIT_XY);
					// At 60% opacity the live preview shows through, so the right shot can be
					// lined up against the left one.
					mPaintView.setAlpha(0.6f);

				}

				// Clearing the flag here re-enables the shutter for the right shot.
				isTakingPicture = false;

				textView_instruction.setText(R.string.text_take_right_photo);

				if (mCamera == null || mPreview == null)
					return;
				// Restarts the preview that takePicture stopped, so the right shot can be framed.
				mCamera.startPreview();
				mPreview.previewStarted = true;

			}// 1st pic

			if (mPicNo == 2) {
				bitmap = decodeAndScaledBitmapFromArray(data,
						SettedPictureSize_Width / 2, SettedPictureSize_Height,
						is3dOutput);

				String dirPath2D = mediaStorageDirPath + File.separator
						+ NAME_2D + File.separator;
				String RightFilePath = dirPath2D + FILENAME_RIGHT;
				File outPutPhotoFile = getOutputMediaFile(RightFilePath);

				if (outPutPhotoFile == null)
					return;
				try (FileOutputStream fos = new FileOutputStream(outPutPhotoFile)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				} catch (Exception e) {
					e.printStackTrace();
					releaseAllDevices();
				}

				// The scaled right bitmap is not displayed, so it is freed right after saving.
				if (bitmap != null)
					bitmap.recycle();

				// In 2D+3D mode the unchanged JPEG bytes of the right shot are also written as a
				// separate picture, named from the yyyyMMdd_HHmmss time pattern.
				if (mSavePicFormat == SAVE_IMAGE_2D3D) {// save 2D pic.
					SimpleDateFormat fileNameFormat = new SimpleDateFormat(
							"yyyyMMdd_HHmmss", Locale.US);
					String currentTime = fileNameFormat.format(new Date());
					String FileName2D = "IMG_2D_" + currentTime + FORMAT_JPEG;// jpg

					save2DArrayToFile(data, FileName2D);// save as .jpg
				}
				// Resets the step before leaving, so returning to this screen starts with the left
				// shot; onResume resets it as well.
				mPicNo = 0;
				isTakingPicture = false;
				displayPictureResult();

			}// 2nd pic
		}
	};

	/**
	 * Opens the result screen; the bundle carries only the media folder path.
	 */
	private void displayPictureResult() {
		Intent intent = new Intent(MainActivity.this,
				PictureResultView.class);
		Bundle bundle = new Bundle();
		bundle.putString("mediaDirPath", mediaStorageDirPath);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Combines the latest accelerometer and magnetometer readings into a rotation matrix, converts
	 * the three orientation angles to degrees and folds them into 0 to 360, e.g. −30 becomes 330.
	 * It then sets mMoved when any angle has changed by more than SENSOR_OFFSET since the last
	 * detected move.
	 */
	private void calculateOrientation() {
		float[] values = new float[3];
		float[] R = new float[9];
		SensorManager.getRotationMatrix(R, null, accelerometerValues,
				magneticFieldValues);
		SensorManager.getOrientation(R, values);

		values[0] = (float) Math.toDegrees(values[0]);
		values[1] = (float) Math.toDegrees(values[1]);
		values[2] = (float) Math.toDegrees(values[2]);

		float ax = values[0];
		float ay = values[1];
		float az = values[2];

		ax = (float) ((ax + 360.0) % 360.0);
		ay = (float) ((ay + 360.0) % 360.0);
		az = (float) ((az + 360.0) % 360.0);

		// A difference above 270 is measured across the 0/360 seam: last 355 and now 5 gives |355
		// − 5| = 350, treated as 10, which does not exceed SENSOR_OFFSET.
		float dx = Math.abs(mLastX - ax);
		if (dx > 270)
			dx = 360.0f - dx;
		float dy = Math.abs(mLastY - ay);
		if (dy > 270)
			dy = 360.0f - dy;
		float dz = Math.abs(mLastZ - az);
		if (dz > 270)
			dz = 360.0f - dz;

		if (dx > SENSOR_OFFSET || dy > SENSOR_OFFSET || dz > SENSOR_OFFSET) {
			mMoved = true;
			mLastX = ax;
			mLastY = ay;
			mLastZ = az;
		}

		// Updated on every event, unlike the mLast values.
		mActZ = az;
	}

	/**
	 * Lists the camera's picture sizes. A size larger than the stereo cap in both dimensions is
	 * labelled as the cap, e.g. 4000x3000 shows as 1920x1080-Wide. Other sizes with a
	 * width-to-height ratio above 1.5 get "-Wide", e.g. 1280x720 (1.78) but not 1600x1200 (1.33).
	 * The preselected row is the camera's current picture size.
	 */
	private void showPicSizeListDialog() {

		Camera.Size pictureSize = mCamera.getParameters().getPictureSize();

		String[] SizeList = new String[mPreview.picSizeList.size()];
		int c = 0;

		for (Camera.Size size : mPreview.picSizeList) {
			if (size.width > IMAGE_3D_WIDTH
					&& size.height > IMAGE_3D_HEIGHT) {
				SizeList[c] = IMAGE_3D_WIDTH + "x" + IMAGE_3D_HEIGHT + "-Wide";
			} else {
				if ((float) size.width / size.height > 1.5) {// widescreen
					SizeList[c] = size.width + "x" + size.height + "-Wide";
				} else {
					SizeList[c] = "" + size.width + "x" + size.height;
				}
			}
			c++;
		}

		int checkItem = 0;
		for (Camera.Size size : mPreview.picSizeList) {
			if (size.width == pictureSize.width
					&& pictureSize.height == size.height) {
				break;
			}
			checkItem++;
		}

		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setTitle(R.string.menu_picturesize)
				.setSingleChoiceItems(SizeList, checkItem,
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The camera gets the full chosen size while the stored pair size is
							// capped, e.g. picking 4000x3000 sets the camera to 4000x3000 and
							// stores 1920x1080.
							Camera.Size size = mPreview.picSizeList.get(whichButton);

							int res_Width = size.width;
							int res_Height = size.height;

							// limit the stored photo size to the max 3D size.
							if (res_Width > IMAGE_3D_WIDTH
									&& res_Height > IMAGE_3D_HEIGHT) {
								SettedPictureSize_Width = IMAGE_3D_WIDTH;
								SettedPictureSize_Height = IMAGE_3D_HEIGHT;
							} else {
								SettedPictureSize_Width = res_Width;
								SettedPictureSize_Height = res_Height;
							}
							mPreview.SetCameraPictureSize(res_Width, res_Height);

							textView_pictureSize.setText(SettedPictureSize_Width
									+ "x" + SettedPictureSize_Height);
							saveSettingData();
							// Recentres the focus box and refocuses for the new size.
							mPreview.setFocusViewCenter(displayPixelsWidth / 2,
									displayPixelsHeight / 2);
							if (isFocusing == false)
								FocusAndShow();
							dialog.dismiss();
						}
				}).setNeutralButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
				}).show();

	}

	/**
	 * Shows a focusable popup centred over the preview; one button opens the full-version page and
	 * closes the popup, the other only closes it.
	 */
	private void showAboutDialog() {

		View popupView = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.about_dialog, null);

		final PopupWindow dialog = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				true);

		dialog.showAtLocation(mPreview, Gravity.CENTER, 0, 0);

		ImageButton getFullVersionbutton = popupView
				.findViewById(R.id.imageButtonFullVersion);
		getFullVersionbutton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Uri uri = Uri
								.parse("https://play.google.com/store/apps/details?id=com.wd.camera3dfull");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						dialog.dismiss();
					}
				});

		Button oneButton = popupView
				.findViewById(R.id.buttonCloseAbout);
		oneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Preselects row 0 for .jps and row 1 for .jpg; picking a row sets mPhotoFormat and saves the
	 * settings at once.
	 */
	private void showPicFormatDialog() {
		int checkItem = 0;
		if (mPhotoFormat.equals(FORMAT_JPS) == true)
			checkItem = 0;
		if (mPhotoFormat.equals(FORMAT_JPEG) == true)
			checkItem = 1;

		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setTitle(R.string.menu_pictureformat)
				.setSingleChoiceItems(
						R.array.picformat,
						checkItem,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (whichButton == 0)
									mPhotoFormat = FORMAT_JPS;
								if (whichButton == 1)
									mPhotoFormat = FORMAT_JPEG;
								saveSettingData();
								dialog.dismiss();
							}
						})
				.setNeutralButton(R.string.alert_dialog_close,	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
						}
				}).show();

	}

	/**
	 * Lists the effects the preview reports and preselects the active one; a null list shows a
	 * toast instead. The chosen effect is applied through the preview and kept in mColorEffect,
	 * which is not written to the settings file.
	 */
	private void showPicEffectListDialog() {
		if (mPreview == null)
			return;

		final List<String> effectList = mPreview.getEffectList();// get supported
		// camera-effect

		if (effectList == null) {
			Toast.makeText(this, R.string.toast_color_effect_not_support, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String[] mEffectList = new String[effectList.size()];
		int c = 0;
		for (String str : effectList) {
			mEffectList[c++] = str;
		}

		String defaultCameraEffect = mPreview.getCurrentEffect();
		int checkItem = 0;
		for (String s : effectList) {
			if (s.equals(defaultCameraEffect))
				break;
			checkItem++;
		}

		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setTitle(R.string.menu_coloreffect).setSingleChoiceItems(mEffectList, checkItem, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							String CEffect = effectList.get(whichButton);
							mPreview.SetColorEffect(CEffect);
							mColorEffect = CEffect;
							dialog.dismiss();
						}
				})
				.setNeutralButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {
					}
				}).show();
	}

	/**
	 * The row index is stored directly as mPicOutputMode and saved, so the outputmode array must
	 * list the modes in value order 0, 1, 2.
	 */
	private void showOutputModeDialog() {

		int checkItem = mPicOutputMode;

		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setTitle(R.string.menu_pictureoutputmode)
				.setSingleChoiceItems(R.array.outputmode, checkItem,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mPicOutputMode = which;
								saveSettingData();
								if (mNotShowSelInfo == SHOW_INFO)
									showOutputModeInfoDialog(which);
								dialog.dismiss();
							}
						}).setNeutralButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
							}

						}).show();
	}

	/**
	 * Shows the explanation for the chosen mode with a checkbox to stop showing it; an index
	 * outside 0 to 2 gives an empty message.
	 */
	private void showOutputModeInfoDialog(int checkItem) {

		String infoString = "";
		switch (checkItem) {
		default:
			break;
		case 0:
			infoString = getResources().getString(R.string.text_outputmode0);
			break;
		case 1:
			infoString = getResources().getString(R.string.text_outputmode1);
			break;
		case 2:
			infoString = getResources().getString(R.string.text_outputmode2);
			break;

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setTitle(R.string.action_bar_info)
				.setMessage(infoString)
				.setNeutralButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,	int whichButton) {
						dialog.dismiss();
					}
				});

		View view = getLayoutInflater()
				.inflate(R.layout.view_mode_info_dialog, null);
		builder.setView(view);
		builder.show();

		CheckBox checkBox = view.findViewById(R.id.checkBoxShow);
		// Only checking the box sets the opt-out; unchecking it afterwards does not restore
		// SHOW_INFO.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on clicks, depending on whether it's now checked
				if (((CheckBox) v).isChecked()) {
					mNotShowSelInfo = DONOT_SHOW_INFO;
					saveSettingData();
				}
			}
		});
	}

	/**
	 * Opens a popup beside the settings button that leads to the size, format, output-mode and
	 * effect dialogs and toggles between 3D and 2D+3D saving. Most choices close the popup; the
	 * 2D/3D toggle leaves it open.
	 */
	private void showSettingDialog() {
		View popupView = LayoutInflater.from(MainActivity.this).inflate(R.layout.setting_dialog, null);

		final PopupWindow dialog = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
												WindowManager.LayoutParams.WRAP_CONTENT, true);
		// needs setting background.
		dialog.setBackgroundDrawable(new ShapeDrawable());
		dialog.setOutsideTouchable(true);

		// The offsets place the popup 5 pixels right of the button's right edge, with its top 5
		// pixels above the button's top.
		dialog.showAsDropDown(settingButton, settingButton.getWidth() + 5, -settingButton.getHeight() - 5);

		ImageView closeSettingButton = popupView.findViewById(R.id.imageViewClose);
		closeSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ImageView PictureSizeButton = popupView.findViewById(R.id.imageViewPicSize);
		PictureSizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The size and effect lists need a running preview; with no camera the popup stays
				// open.
				if (mCamera == null || mPreview == null)
					return;
				if (mPreview.previewStarted)
					showPicSizeListDialog();
				dialog.dismiss();
			}
		});

		ImageView PictureModeButton = popupView.findViewById(R.id.imageViewPicFormat);
		PictureModeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPicFormatDialog();
				dialog.dismiss();
			}
		});

		ImageView OutputModeButton = popupView.findViewById(R.id.imageViewOutputMode);
		OutputModeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOutputModeDialog();
				dialog.dismiss();
			}
		});

		ImageView View2D3D = popupView.findViewById(R.id.imageView2D3D);
		if (mSavePicFormat == SAVE_IMAGE_3D)
			View2D3D.setImageResource(R.drawable.btn_3d_button);
		else
			View2D3D.setImageResource(R.drawable.btn_2d3d_button);

		View2D3D.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between 3D-only and 2D+3D saving, updating the icon and persisting the
				// choice at once.
				if (mSavePicFormat == SAVE_IMAGE_2D3D) {
					((ImageView) v).setImageResource(R.drawable.btn_3d_button);
					mSavePicFormat = SAVE_IMAGE_3D;
					Toast.makeText(MainActivity.this, R.string.toast_3d_format, Toast.LENGTH_SHORT).show();
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_2d3d_button);
					mSavePicFormat = SAVE_IMAGE_2D3D;
					Toast.makeText(MainActivity.this, R.string.toast_2d3d_format, Toast.LENGTH_SHORT).show();
				}
				saveSettingData();
			}
		});
		ImageView EffectButton = popupView.findViewById(R.id.imageViewColorEffect);
		EffectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCamera == null || mPreview == null)
					return;
				if (mPreview.previewStarted)
					showPicEffectListDialog();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Makes sure DCIM/Camera3DApp and its 2D, 3D_TV and 3D_PHONE folders exist, returning false
	 * with a toast at the first failure. Without write permission it requests it and returns
	 * false; the folders are then created from onRequestPermissionsResult.
	 */
	private boolean CreateAllFiles() {
		if (ActivityCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			requestWriteStoragePermission();
			return false;
		}

		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(MainActivity.this, R.string.toast_no_SDCard,
					Toast.LENGTH_LONG).show();
			return false;
		}

		String DIR_MAIN_NAME = "Camera3DApp";
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				DIR_MAIN_NAME);
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Toast.makeText(MainActivity.this, R.string.toast_create_dir_fail,
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		// Set as soon as the main folder exists, even if a subfolder fails afterwards.
		mediaStorageDirPath = mediaStorageDir.getPath();

		File storageDir = new File(mediaStorageDir.getPath(), NAME_2D);
		if (!storageDir.exists()) {
			if (!storageDir.mkdirs()) {
				Toast.makeText(MainActivity.this, R.string.toast_create_dir_fail,
						Toast.LENGTH_LONG).show();
				return false;
			}
		}

		storageDir = new File(mediaStorageDir.getPath(), NAME_3D_TV);
		File storageDirOld = new File(mediaStorageDir.getPath(), NAME_3D_TV_OLD);

		// An existing legacy 3D folder is renamed rather than a new 3D_TV being created, so its
		// pictures are kept.
		if (!storageDir.exists()) {
			if (!storageDirOld.exists()) {
				if (!storageDir.mkdirs()) {
					Toast.makeText(MainActivity.this, R.string.toast_create_dir_fail,
							Toast.LENGTH_LONG).show();
					return false;
				}
			} else {
				storageDirOld.renameTo(storageDir);// rename old 3D/ to 3D_TV/
			}
		}

		storageDir = new File(mediaStorageDir.getPath(), NAME_3D_PHONE);
		if (!storageDir.exists()) {
			if (!storageDir.mkdirs()) {
				Toast.makeText(MainActivity.this, R.string.toast_create_dir_fail,
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;

	}// check create all files end

	/**
	 * E.g. a 4000x3000 JPEG with a request of 960x1080 gives round(3000 / 1080) = 3 and round(4000
	 * / 960) = 4, so inSampleSize is 3. An image already within the request in both dimensions
	 * gets 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Makes two passes over the same bytes: the first reads only the dimensions, the second
	 * decodes with the computed subsampling, so a large camera JPEG is not decoded at full size.
	 */
	private Bitmap decodeSampledBitmapFromArray(byte[] data, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Decodes with subsampling, then scales to the exact output size. If either step runs out of
	 * memory, all devices are released and null is returned, since scaled is still null.
	 */
	private Bitmap decodeAndScaledBitmapFromArray(byte[] data, int reqWidth, int reqHeight, boolean expand3D) {

		Bitmap decoded = null, scaled = null;
		int widthDivisor = 1;

		try {
			decoded = decodeSampledBitmapFromArray(data, reqWidth, reqHeight);
		} catch (OutOfMemoryError e) {// stop then.
			e.printStackTrace();
			releaseAllDevices();
			return null;
		}

		if (expand3D) {
			widthDivisor = 2;
		}

		if (decoded != null) {
			try {
				// Output is capped at the 3D size. When the requested pair is larger, the result
				// is IMAGE_3D_WIDTH / widthDivisor by IMAGE_3D_HEIGHT. Otherwise it is
				// reqWidth * 2 / widthDivisor by reqHeight, e.g. a 1280 x 720 setting with
				// widthDivisor 2 gives reqWidth 640 and a 640 x 720 result.
				if (reqWidth * 2 > IMAGE_3D_WIDTH || reqHeight > IMAGE_3D_HEIGHT) {
					scaled = Bitmap.createScaledBitmap(decoded,
							IMAGE_3D_WIDTH / widthDivisor, IMAGE_3D_HEIGHT, true);// true:
																		// filter
				} else {
					scaled = Bitmap.createScaledBitmap(decoded,
							reqWidth * 2 / widthDivisor, reqHeight, true);// true: filter
				}
			} catch (OutOfMemoryError e) {// stop then.
				e.printStackTrace();
				releaseAllDevices();
			}
		}
		return scaled;
	}

	/**
	 * Writes the bytes unchanged into the 2D folder under the given name, replacing any file of
	 * that name; an I/O failure releases all devices.
	 */
	private void save2DArrayToFile(byte[] arrayIn, String filename) {
		try {

			String FilePath = mediaStorageDirPath + File.separator + NAME_2D
					+ File.separator + filename;

			File outPutPhotoFile = getOutputMediaFile(FilePath);
			if (outPutPhotoFile == null)
				return;
			FileOutputStream fos = new FileOutputStream(outPutPhotoFile);
			fos.write(arrayIn);
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			releaseAllDevices();
		} catch (IOException e) {
			e.printStackTrace();
			releaseAllDevices();
		}

	}// save2DArrayToFile

	/**
	 * Turns the grid off both here and in the overlay, clears the stored first-shot angle and
	 * redraws; it does nothing before registerCamera has set ZaxisView.
	 */
	public void resetZaxisView() {
		if (ZaxisView != null) {
			mGridOn = false;
			ZaxisView.mGridOn = mGridOn;
			ZaxisView.mFirstPicZ = 0.0f;
			ZaxisView.invalidate();
		}
	}

	/**
	 * Runs once per timer tick on the UI thread. It counts ticks up to 20, enables back after the
	 * 10th tick and redraws the Z-axis overlay while the grid is on. From the 20th tick on, it
	 * re-runs autofocus whenever the device has moved and no focus is running; with the first tick
	 * at 0 ms, that starts at about 19 s.
	 */
	private void updateFocusGUI() {
		this.runOnUiThread(new Runnable() {
			public void run() {

				if (counter < 20) {
					counter++;
				}
				if (activityCreated == false && counter > 9) {
					activityCreated = true;
				}

				if (mGridOn == true)// display 2 pics
				{
					if (ZaxisView != null)
						ZaxisView.invalidate();
				}

				// ---------------------------------
				if (mMoved == true && isFocusing == false && counter > 19) {
					FocusAndShow();
				}

			}
		});
	}// end updateFocusGUI()

	/**
	 * mEraseFocusRect tells whether the box is erased. Here a false value tells focusView to hide
	 * the box and flips to true; a successful focus then tells it to show the box and flips back.
	 * After a failed focus the flag stays true, so the next call changes nothing.
	 */
	private void FocusAndShow() {

		if (mEraseFocusRect == false && focusView != null) {
			focusView.mShowFocusRect = mEraseFocusRect;
			focusView.invalidate();
			mEraseFocusRect = true;
		}

		// Autofocus needs a held camera and a started preview on a created surface; without them
		// only the box hiding above takes effect.
		if (mCamera == null || mPreview == null || mPreview.previewStarted == false || mPreview.surfaceCreated == false)
			return;

		// Set before the request, so timer ticks and touches skip new focus requests until the
		// callback clears it.
		isFocusing = true;
		mCamera.autoFocus(mAutoFocusCallback);
	}

	/**
	 * Always clears isFocusing. On success it recentres the focus box on the first success after a
	 * reset and whenever the preview reports a new layout, shows the box, and clears mMoved so the
	 * timer stops refocusing until the next move. On failure mMoved is kept, so a motion-triggered
	 * request is retried on later ticks.
	 */
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			isFocusing = false;

			if (success) {
				if (mPreview != null) {

					if (mInitialFocusArea == false) {
						mPreview.setFocusViewCenter(displayPixelsWidth / 2, displayPixelsHeight / 2);
						mInitialFocusArea = true;
					}

					if (mPreview.newLayoutUpdated == true) {
						mPreview.setFocusViewCenter(displayPixelsWidth / 2, displayPixelsHeight / 2);
					}
				}// end of mPreview

				if (mEraseFocusRect == true && focusView != null) {
					focusView.mShowFocusRect = mEraseFocusRect;
					focusView.invalidate();

					mEraseFocusRect = false;
				}
				mMoved = false;

			}// end of if(success)

		}
	};// auto-focus-call back end

	/**
	 * Reads the 32-byte image and decodes the eight ints in exactly the order saveSettingData
	 * writes them, so any reordering must be made in both methods. A missing file is created from
	 * the current field values.
	 */
	private void loadSettingData() {
		InitPointer = 0;
		try {

			FileInputStream fileIn = openFileInput("Camera3DSetting");

			fileIn.read(SettingSaveArray);
			int format = byteArrayToInt();
			mPicOutputMode = byteArrayToInt();
			mNotShowSelInfo = byteArrayToInt();
			mSavePicFormat = byteArrayToInt();
			mFlashMode = byteArrayToInt();
			mFocusAreaOn = byteArrayToInt();
			SettedPictureSize_Width = byteArrayToInt();
			SettedPictureSize_Height = byteArrayToInt();

			// Codes other than 1 or 2 leave mPhotoFormat unchanged.
			if (format == 1)
				mPhotoFormat = FORMAT_JPS;
			if (format == 2)
				mPhotoFormat = FORMAT_JPEG;
			fileIn.close();

		} catch (FileNotFoundException fileNotFound) {
			saveSettingData();
			fileNotFound.printStackTrace();
			Log.e("Camera3D-----", "loadSettingData() FileNotFoundException ");
			return;
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}// loadSettingData

	/**
	 * Encodes the current settings into SettingSaveArray and overwrites the private file with all
	 * 32 bytes; the photo format becomes 1 for .jps, 2 for .jpg, otherwise 0.
	 */
	private void saveSettingData() {
		InitPointer = 0;
		try {
			FileOutputStream fileOut = openFileOutput("Camera3DSetting",
					Context.MODE_PRIVATE);

			int Format = 0;
			if (mPhotoFormat.equals(FORMAT_JPS) == true)
				Format = 1;
			if (mPhotoFormat.equals(FORMAT_JPEG) == true)
				Format = 2;
			intToByteArray(Format);
			intToByteArray(mPicOutputMode);
			intToByteArray(mNotShowSelInfo);
			intToByteArray(mSavePicFormat);
			intToByteArray(mFlashMode);
			intToByteArray(mFocusAreaOn);
			intToByteArray(SettedPictureSize_Width);
			intToByteArray(SettedPictureSize_Height);

			fileOut.write(SettingSaveArray);
			fileOut.close();

		} catch (FileNotFoundException fileNotFound) {
			fileNotFound.printStackTrace();
			Log.e("Camera3D", "saveSettingData() FileNotFoundException ");
			return;
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}// saveSettingData

	// stores the value little-endian at InitPointer
	public void intToByteArray(int value) {
		// b holds the int most significant byte first, and copying it from index 3 down writes the
		// least significant byte first. E.g. 1920 = 0x00000780 is written as 0x80, 0x07, 0x00,
		// 0x00, and InitPointer advances by 4.
		byte[] b = new byte[4];
		b[0] = (byte) (value >> 24 & 0xFF);
		b[1] = (byte) (value >> 16 & 0xFF);
		b[2] = (byte) (value >> 8 & 0xFF);
		b[3] = (byte) (value & 0xFF);
		for (int i = 3; i >= 0; i--) {
			SettingSaveArray[InitPointer++] = b[i];
		}
	}

	// ---------------------------------------------------------//
	public int byteArrayToInt() {
		// Reverses intToByteArray: the first byte read lands in b[3], the least significant
		// position, so the bytes 0x80, 0x07, 0x00, 0x00 rebuild 1920.
		byte[] b = new byte[4];
		for (int i = 3; i >= 0; i--) {
			b[i] = SettingSaveArray[InitPointer++];
		}
		return ((b[0] & 0xFF) << 24) + ((b[1] & 0xFF) << 16)
				+ ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
	}

	// permission process
	private void requestWriteStoragePermission() {
		// check self-permission
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// if not yet permitted
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// System Dialog

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								MY_PERMISSIONS_REQUEST_WRITE_STORAGE);

			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
			}

		}

	}

	/**
	 * When camera and storage are both granted, the folders are created at once; otherwise both
	 * permissions are requested together under MY_PERMISSIONS_REQUEST_BOTH and
	 * onRequestPermissionsResult carries on from there.
	 */
	private void requestBothPermission() {
		// check self-permission
		int permitCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA);
		int permitCheck2 = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// if already permitted
		if (permitCheck == PackageManager.PERMISSION_GRANTED
				&& permitCheck2 == PackageManager.PERMISSION_GRANTED) {
			CreateAllFiles();
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CAMERA,
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						MY_PERMISSIONS_REQUEST_BOTH);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CAMERA,
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						MY_PERMISSIONS_REQUEST_BOTH);
			}
		}

	}

	/**
	 * For the combined request only the first result, the camera, is checked: granting it creates
	 * the folders and opens the camera, while denying it shows a dialog that asks again. An empty
	 * result array, as from a cancelled request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				CreateAllFiles();

			}
			return;
		}

		case MY_PERMISSIONS_REQUEST_BOTH: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				CreateAllFiles();
				registerCamera();

			} else {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
					showPermissionNeedDialog();
				}

			}
			return;
		}
		}

	}

	/**
	 * Explains why permissions are needed; its only button runs requestBothPermission again, which
	 * can lead back here after another denial.
	 */
	private void showPermissionNeedDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestBothPermission();
			}
		};
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(getString(R.string.app_name))
				.setMessage(R.string.need_permission)
				.setPositiveButton(R.string.alert_dialog_ok, listener).show();
	}

}
