package com.wd.camera3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

/**
 * The host's part under Robolectric: a phone's storage and sensors, the launcher starting
 * MainActivity, and a user answering the permission request. The camera and the preview surface
 * come from the shadows in stubs/robolectric.
 */
public final class AppHost {
	private AppHost() {
	}

	/** Mounted external storage with its public folders, as on a phone, and the two sensors MainActivity reads. */
	public static void preparePhone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** Launches MainActivity on a new phone and grants its first-start permission request. */
	public static ActivityController<MainActivity> start() {
		preparePhone();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		answerPermissionRequest(controller.get(), PackageManager.PERMISSION_GRANTED);
		return controller;
	}

	/** Answers the last permission request with the given result, as a user would. */
	public static void answerPermissionRequest(Activity activity, int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
