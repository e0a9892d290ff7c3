/*
 * Opens the app through AppDriver and waits until the login tab shows. It then lays out the
 * window's decor view at a fixed 360 by 640 pixels and draws it into a bitmap. It writes that
 * bitmap as a PNG and closes the driver.
 */
package com.example.pinglundi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The start (README): the stand-in server and MainActivity under Robolectric, as the host runs
// them; what the screen shows once the splash is gone goes to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		AppDriver d = new AppDriver();
		d.open();
		d.waitTab("LOGIN");
		View vwScreen = d.main.get().getWindow().getDecorView();
		// Measures and lays out by hand at the bitmap's own size, so draw paints a view whose
		// bounds are set and match the capture exactly.
		vwScreen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		vwScreen.layout(0, 0, 360, 640);
		Bitmap bmScreen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		vwScreen.draw(new Canvas(bmScreen));
		// The path is relative to the working directory; the target folder has to exist already,
		// or the stream constructor throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmScreen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		d.close();
	}
}
