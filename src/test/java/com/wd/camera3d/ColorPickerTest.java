/*
 * Lays a ColorPickerImageView out at 600 x 2 px and draws it into a bitmap. It checks that
 * interpColor and the drawn pixels agree at x 250, and that x -5 and x 600 both give opaque red.
 */
package com.wd.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	@Test
	public void drawsHueGradientAndMapsPositionToItsColour() {
		ColorPickerImageView view = new ColorPickerImageView(RuntimeEnvironment.getApplication(), null);
		view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2, View.MeasureSpec.EXACTLY));
		// Measured and laid out first so the view has its size before drawing.
		view.layout(0, 0, 600, 2);
		Bitmap bitmap = Bitmap.createBitmap(600, 2, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));

		// the worked example of interpColor's comment: halfway from blue to cyan
		assertEquals(Color.argb(255, 0, 128, 255), view.interpColor(250));
		assertEquals(0xFFFF0000, view.interpColor(-5));
		assertEquals(0xFFFF0000, view.interpColor(600));
		int drawn = bitmap.getPixel(250, 0);
		// Tolerances of 20 allow for the drawn gradient not matching the exact interpolation to
		// the unit.
		assertTrue(Color.red(drawn) < 20 && Math.abs(Color.green(drawn) - 128) < 20 && Color.blue(drawn) > 235);
	}
}
