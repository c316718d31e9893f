/*
 * Round-trips a QR code through QRCodeUtil. Content containing non-ASCII characters is encoded
 * into a 300 by 300 bitmap and decoded back both from the bitmap and from a PNG file, and an
 * all-white bitmap decodes to null.
 */
package com.obtazo.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obtazo.library.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class QRCodeUtilTest {

	@Test
	public void aCreatedImageScansBackFromBitmapAndFile() throws Exception {
		String content = "http://127.0.0.1:18000/box?code=房间42";
		Bitmap image = QRCodeUtil.createImage(content, 300, 300);
		assertEquals(content, QRCodeUtil.scanningImage(image));

		// The same pixels as a PNG file, written without Android's encoder.
		BufferedImage png = new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = new int[300 * 300];
		// getPixels yields packed ARGB ints, the same layout TYPE_INT_ARGB takes in setRGB, with a
		// row stride of 300.
		image.getPixels(pixels, 0, 300, 0, 0, 300, 300);
		png.setRGB(0, 0, 300, 300, pixels, 0, 300);
		// The file goes in the app's cache directory, so the file-path overload of scanningImage
		// is exercised on a real file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
		ImageIO.write(png, "png", file);
		assertEquals(content, QRCodeUtil.scanningImage(file.getPath()));

		Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		// A blank image has no code to find, and null is the result for that case.
		assertNull(QRCodeUtil.scanningImage(blank));
	}
}
