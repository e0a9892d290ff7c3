/*
 * Round-trips text through QRCode and PBESecret, and checks that a ViewCircle inflated from a
 * layout under Robolectric draws its text with the colour and size set in that layout. The QR test
 * uses native graphics mode, so image encoding and decoding run on real bitmaps.
 */
package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.example.pinglundi.R;
import com.example.view.ViewCircle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrCodeWrittenByEncodeImageReadsBackThroughDecodeImage() throws Exception {
		File fImage = File.createTempFile("qrcode", ".png");
		fImage.deleteOnExit();
		// Mixing ASCII and non-ASCII characters makes the round trip check the character encoding,
		// not only the QR pattern.
		String strText = "http://www.portal.example/task/3?acco=微信号";
		assertTrue(QRCode.encodeImage(strText, fImage.getPath()));
		assertEquals(strText, QRCode.decodeImage(fImage.getPath()));
	}

	@Test
	public void pbeSecretGivesEveryTextBack() {
		// The empty string is included, so zero-length input must also come back as "".
		for (String strText : new String[] {"gizpsprw", "znckjdrh", "iujhpema", "", "a longer text of forty-odd letters here"}) {
			assertEquals(strText, PBESecret.decryptBase64("key", PBESecret.encryptBase64("key", strText)));
		}
	}

	@Test
	public void viewCircleDrawsItsTextInTheLayoutsColourAndSize() {
		View vwScreen = LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.activity_screen, null);
		ViewCircle secView = (ViewCircle) vwScreen.findViewById(R.id.secview);
		secView.layout(0, 0, 100, 100);
		secView.setValue("600 秒");
		final float[] arrText = new float[2];
		// The last drawText(String, float, float, Paint) call wins; other drawText overloads are
		// not captured.
		secView.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				arrText[0] = paint.getColor();
				arrText[1] = paint.getTextSize();
			}
		});
		// The float round trip is exact here because the colour, read as a signed int, is -29696,
		// well inside float's exact integer range.
		assertEquals(0xFFFF8C00, (int) arrText[0]);
		// The expected size is 14sp converted with the view's own display metrics, so the check
		// holds at any density.
		float fSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				vwScreen.getResources().getDisplayMetrics());
		assertEquals(fSize, arrText[1], 0.01f);

		secView.setNowTextSize(30);
		assertTrue("setNowTextSize redraws", secView.isDirty());
	}
}
