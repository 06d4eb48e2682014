package com.wd.camera3d;

import android.hardware.Camera;

import com.wd.camera3d.stubs.ShadowPhoneCamera;

/** Gives each test the static state of a newly started app process, which one test JVM would share. */
final class FreshProcess {
	private FreshProcess() {
	}

	static void reset() {
		MainActivity.mPhotoFormat = MainActivity.FORMAT_JPS;
		MainActivity.mColorEffect = Camera.Parameters.EFFECT_NONE;
		MainActivity.mPicOutputMode = MainActivity.MODE_3D_TV;
		MainActivity.mFlashMode = 1;
		MainActivity.mFocusAreaOn = 0;
		MainActivity.currentCameraId = -1;
		MainActivity.SettedPictureSize_Width = 0;
		MainActivity.SettedPictureSize_Height = 0;
		MainActivity.mediaStorageDirPath = null;
		MainActivity.mActZ = 0;
		PictureScanAct.isNewPhotoSaved = false;
		ShadowPhoneCamera.withoutFlash = false;
	}
}
