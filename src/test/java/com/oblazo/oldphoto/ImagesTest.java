/*
 * Robolectric tests that call the image routines directly on tiny bitmaps and check exact pixel
 * values, so a change in rounding or clamping shows at once. row builds a one-pixel-high bitmap
 * from colours, engine runs the combined filter on one pixel, and redSide and whiteRuns read back
 * where colour lands after decoding and border drawing.
 */
package com.oblazo.oldphoto;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the renders rest on: the filter engine, selections, resizing, EXIF turns and film borders. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	static Bitmap row(int... colours) {
		Bitmap b = Bitmap.createBitmap(colours.length, 1, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < colours.length; x++)
			b.setPixel(x, 0, colours[x]);
		return b;
	}

	/** The engine with no selection, so each setting is used as it is. */
	static int engine(int colour, int brightness, int contrast, int saturation, int red) {
		Bitmap b = row(colour);
		Images.do2valCombiFilterBriConSatRGB(null, null, b, brightness, brightness, contrast, contrast, saturation, saturation,
				red, red, 0, 0, 0, 0, null, null);
		return b.getPixel(0, 0);
	}

	@Test
	public void engineTablesAndClamps() {
		// In these expectations one step of brightness or red moves a channel by 2.5 levels: 20
		// adds 50 to 100, 12 adds 30 to red only, and results clamp to 0..255, as 230 + 50 becomes
		// 255 and 40 - 50 becomes 0.
		assertEquals(Color.rgb(150, 150, 150), engine(Color.rgb(100, 100, 100), 20, 0, 0, 0));
		assertEquals(Color.rgb(255, 255, 50), engine(Color.rgb(230, 240, 0), 20, 0, 0, 0));
		assertEquals(Color.rgb(0, 0, 50), engine(Color.rgb(30, 40, 100), -20, 0, 0, 0));
		assertEquals(Color.rgb(231, 231, 231), engine(Color.rgb(200, 200, 200), 0, 20, 0, 0));
		assertEquals(Color.rgb(0, 0, 0), engine(Color.rgb(20, 20, 20), 0, 100, 0, 0));
		// Saturation -100 turns pure red into its luminance, 76, the same grey doGreyScaleAll
		// gives.
		assertEquals(Color.rgb(76, 76, 76), engine(Color.rgb(255, 0, 0), 0, 0, -100, 0));
		assertEquals(Color.rgb(130, 100, 100), engine(Color.rgb(100, 100, 100), 0, 0, 0, 12));

		Bitmap b = row(Color.rgb(100, 100, 100), Color.rgb(100, 100, 100));
		// With a selection each pixel picks between the two values of every pair by its alpha:
		// alpha 0 gets the second value, -20, giving 50, and alpha 127 the first, 20, giving 150.
		Bitmap sel = row(Color.argb(0, 255, 0, 0), Color.argb(127, 255, 0, 0));
		Images.do2valCombiFilterBriConSatRGB(null, null, b, 20, -20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, sel, new SelectionInterpolator(2, 1, sel));
		assertEquals(Color.rgb(50, 50, 50), b.getPixel(0, 0));
		assertEquals(Color.rgb(150, 150, 150), b.getPixel(1, 0));
	}

	@Test
	public void greyAndSepiaToningUseTheLuminance() {
		Bitmap b = row(Color.rgb(255, 0, 0), Color.rgb(200, 200, 200));
		Images.doGreyScaleAll(null, null, b);
		assertEquals(Color.rgb(76, 76, 76), b.getPixel(0, 0));
		assertEquals(Color.rgb(200, 200, 200), b.getPixel(1, 0));

		b = row(Color.rgb(255, 0, 0), Color.rgb(200, 200, 200));
		// Sepia adds 64 times 1.0, 0.5 and 0.0 to the luminance: red's 76 becomes 140, 108, 76,
		// and grey 200 becomes 255 after clamping, 232, 200.
		Images.doSepiaToningAll(null, null, b, 64, 1.0, 0.5, 0.0);
		assertEquals(Color.rgb(140, 108, 76), b.getPixel(0, 0));
		assertEquals(Color.rgb(255, 232, 200), b.getPixel(1, 0));
	}

	@Test
	public void radialFiltersFollowTheRadialSelection() {
		Bitmap b = Images.createBitmapBgColor(200, 100, Color.rgb(100, 100, 100));
		Images.Combi_RadialGrey(RuntimeEnvironment.getApplication(), null, b, false);
		// On a flat 100 grey the radial grey gives 110 at the centre and 69 at the corner.
		assertEquals(Color.rgb(110, 110, 110), b.getPixel(100, 50));
		assertEquals(Color.rgb(69, 69, 69), b.getPixel(0, 0));
	}

	@Test
	public void selectionInterpolatorAtTheEdges() {
		// With no selection every point reads 127.
		assertEquals(127, new SelectionInterpolator(3, 2, null).value(2, 1));
		Bitmap sel = row(Color.argb(0, 255, 0, 0), Color.argb(100, 255, 0, 0));
		// A two-pixel selection stretched over four keeps its first value at the left edge and its
		// last value at the right.
		SelectionInterpolator s = new SelectionInterpolator(4, 1, sel);
		assertEquals(0, s.value(0, 0));
		assertEquals(100, s.value(3, 0));
		assertEquals(100, new SelectionInterpolator(2, 1, sel).value(1, 0));
	}

	@Test
	public void resizingFitsInsideOrCoversAndCutsTheExcessEvenly() {
		Bitmap tall = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		// Fitting 300x400 inside 200x200 scales by one half, to 150x200.
		Bitmap fit = Images.resizeProportionally(tall, 200, 200);
		assertEquals(150, fit.getWidth());
		assertEquals(200, fit.getHeight());

		Bitmap wide = Images.createBitmapBgColor(400, 300, Color.BLUE);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 300; y++)
				wide.setPixel(x, y, Color.RED);
		// Covering 200x200 scales 400x300 to about 267x200 and cuts about 33 columns from each
		// side, so the red strip, about 67 columns after scaling, ends near column 33: column 10
		// is red, column 50 blue.
		Bitmap cut = Images.resizeProportionallyCutExcess(wide, 200, 200);
		assertEquals(200, cut.getWidth());
		assertEquals(200, cut.getHeight());
		assertEquals(Color.RED, cut.getPixel(10, 100));
		assertEquals(Color.BLUE, cut.getPixel(50, 100));
	}

	/** Which side of the decoded picture holds the red half of AppDriver's picture. */
	static String redSide(Bitmap b) {
		// Samples one eighth in from each side at its middle and names the first side found red,
		// with the bitmap's size.
		int w = b.getWidth(), h = b.getHeight();
		String[] sides = {"left", "top", "right", "bottom"};
		int[][] at = {{w / 8, h / 2}, {w / 2, h / 8}, {w - 1 - w / 8, h / 2}, {w / 2, h - 1 - h / 8}};
		for (int i = 0; i < 4; i++)
			if (Color.red(b.getPixel(at[i][0], at[i][1])) > 200) return sides[i] + " " + w + "x" + h;
		return "none";
	}

	/** The long side comes out at the asked size once the picture is turned, also when the strips are narrow. */
	@Test
	public void decodingTurnsThePictureAsItsExifSays() throws Exception {
		int[] orientation = {0, ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270};
		// A 64x32 picture decoded to 320 is scaled five times; each turn moves the red left half a
		// quarter round, to top, right and bottom, and 90 and 270 swap width and height.
		String[] expected = {"left 320x160", "top 160x320", "right 320x160", "bottom 160x320"};
		for (int i = 0; i < 4; i++) {
			String path = AppDriver.picture("exif" + i + ".jpg", 64, 32, orientation[i]).getPath();
			assertEquals(expected[i], redSide(Images.decodeOrientedBitmapFromFile(path, 320)));
		}
		String tall = AppDriver.picture("tall.jpg", 300, 1801, 0).getPath();
		// Runs on another thread with a 30-second limit, so a decode that never returns fails the
		// test instead of hanging it; the expected 133x798 keeps the tall picture's shape just
		// under 800.
		Bitmap narrow = CompletableFuture.supplyAsync(() -> Images.decodeOrientedBitmapFromFile(tall, 800)).get(30, TimeUnit.SECONDS);
		assertEquals("left 133x798", redSide(narrow));
	}

	static int whiteRuns(Bitmap b, int x, int y, int dx, int dy) {
		// Counts the places where a run of pure white starts along the line from (x, y) in steps
		// of (dx, dy).
		int runs = 0;
		boolean inside = false;
		for (; x < b.getWidth() && y < b.getHeight(); x += dx, y += dy) {
			boolean white = b.getPixel(x, y) == Color.WHITE;
			if (white && !inside) runs++;
			inside = white;
		}
		return runs;
	}

	@Test
	public void filmBordersPunchAHoleEveryTwoUnits() {
		Bitmap h = Images.createBitmapBgColor(320, 160, Color.GRAY);
		BorderMaker.filmBorderH(h);
		// A 320x160 picture gets 16 holes along the rows 11 pixels from the top and from the
		// bottom, and pixel (2, 80) is black.
		assertEquals(16, whiteRuns(h, 0, 11, 1, 0));
		assertEquals(16, whiteRuns(h, 0, 160 - 11, 1, 0));
		assertEquals(Color.BLACK, h.getPixel(2, 80));

		Bitmap v = Images.createBitmapBgColor(170, 330, Color.GRAY);
		BorderMaker.filmBorderV(v);
		// The vertical border on 170x330 gets 16 holes down column 11, and pixel (85, 2) is black.
		assertEquals(16, whiteRuns(v, 11, 0, 0, 1));
		assertEquals(Color.BLACK, v.getPixel(85, 2));
	}
}
