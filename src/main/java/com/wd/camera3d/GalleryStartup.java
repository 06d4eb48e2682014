package com.wd.camera3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Asks which picture folder under mediaDirPath to browse (3D TV, 3D phone or 2D) and starts
 * PictureScanAct on it. It finishes either way, so back from the gallery returns to the camera.
 */
public class GalleryStartup extends Activity {
	private static final String[] FOLDERS = { MainActivity.NAME_3D_TV, MainActivity.NAME_3D_PHONE,
			MainActivity.NAME_2D };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String mediaDirPath = getIntent().getExtras().getString("mediaDirPath");
		String[] names = { getString(R.string.text_folder_3d_tv),
				getString(R.string.text_folder_3d_phone), getString(R.string.text_folder_2d) };

		new AlertDialog.Builder(this)
				.setTitle(R.string.text_gallery_title)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(GalleryStartup.this, PictureScanAct.class);
						intent.putExtra("3DPicturesDirPath", mediaDirPath + File.separator
								+ FOLDERS[which] + File.separator);
						startActivity(intent);
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}
}
