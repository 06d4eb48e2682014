package com.wd.camera3d;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text: taking the left and right photos, the output modes and the formats. Back
 * returns to the camera.
 */
public class HelpView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_view);
	}
}
