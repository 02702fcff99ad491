/*
 * Robolectric tests that drive MainActivity through AppDriver as a user would, from a picture
 * shared into the app to the edit screen, and check what comes out: the loaded photo's size and
 * turn, the three menus and their tabs, the settings dialog, saving, sharing, going back, a
 * picture that can't be decoded, and the photo view's touch handling. Each test makes its own
 * two-colour JPEG in external storage. Pixels are read from photoView.bitmap only after AppDriver
 * has waited for a full render, because the looper has to be idled before a render's result is
 * shown.
 */
package com.oblazo.oldphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

	/** The photo's pixel at a fraction of its width and height. */
	static int at(MainActivity a, float fx, float fy) {
		// Fractions are scaled by width-1 and height-1 so that 1 lands on the last pixel; in an
		// 800x400 photo, (0.25, 0.5) reads (199, 199), inside the red left half of AppDriver's
		// picture.
		Bitmap b = a.photoView.bitmap;
		return b.getPixel((int) (fx * (b.getWidth() - 1)), (int) (fy * (b.getHeight() - 1)));
	}

	/**
	 * Alpha is ignored and each of red, green and blue may differ by up to 7 levels, which leaves
	 * room for JPEG compression and scaling; the message gives both colours in hex.
	 */
	static void near(int expected, int actual) {
		assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
				Math.abs(Color.red(expected) - Color.red(actual)) < 8 && Math.abs(Color.green(expected) - Color.green(actual)) < 8
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	@Test
	public void editScreenLoadsThePictureTurnedByItsExifAndShowsOneMenuAtATime() throws Exception {
		// A 100x200 picture marked ROTATE_90 turns into 200x100, which the test expects enlarged
		// to 800x400; its red left half then lies on top, so (400, 80) is red and (400, 320) blue.
		MainActivity a = AppDriver.edit(AppDriver.picture("portrait.jpg", 100, 200, ExifInterface.ORIENTATION_ROTATE_90));
		assertEquals(800, a.bigBmp.getWidth());
		assertEquals(400, a.bigBmp.getHeight());
		near(Color.RED, a.bigBmp.getPixel(400, 80));
		near(Color.BLUE, a.bigBmp.getPixel(400, 320));

		// Frames and tabs line up by index, so tab i must show frame i alone and be the only tab
		// coloured pestana_activa.
		View[] frames = {a.loFiltersFrame, a.loTexturesFrame, a.loBordersFrame};
		int[] tabs = {R.id.loTabColorBase, R.id.loTabTexture, R.id.loTabBorder};
		for (int tab = 0; tab < 3; tab++) {
			a.findViewById(tabs[tab]).performClick();
			for (int i = 0; i < 3; i++) {
				assertEquals(i == tab ? View.VISIBLE : View.GONE, frames[i].getVisibility());
				int colour = a.getResources().getColor(i == tab ? R.color.pestana_activa : R.color.pestana_inactiva);
				assertEquals(colour, ((ColorDrawable) a.findViewById(tabs[i]).getBackground()).getColor());
			}
		}
	}

	@Test
	public void filterRendersThePreviewThenTheFullImage() throws Exception {
		MainActivity a = AppDriver.edit(AppDriver.picture("f.jpg", 200, 100, 0));
		// Reading taken with the app's starting settings, compared later against the plain render.
		int sepia = at(a, 0.25f, 0.5f);
		// Toggling 2001 and then 2008 turns off both textures that start on, so later pixels show
		// the filter alone.
		AppDriver.choose(a, a.menuTextures, 2001);
		AppDriver.choose(a, a.menuTextures, 2008);

		AppDriver.choose(a, a.menuFilters, MainActivity.FILTER_NONE);
		int normal = at(a, 0.25f, 0.5f);
		// With no filter and no texture the left half comes back near the red it was drawn in.
		near(Color.RED, normal);
		assertNotEquals(sepia, normal);

		List<String> statuses = new ArrayList<>();
		((TextView) a.findViewById(R.id.loStatusTxt)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
		});
		AppDriver.choose(a, a.menuFilters, MainActivity.FILTER_Grey);
		assertEquals(a.getString(R.string.processing_preview), statuses.get(0));
		// A full render is expected to pass through exactly three statuses: the preview, the final
		// pass labelled with the output size, then ready.
		assertEquals(Arrays.asList(a.getString(R.string.processing_preview), a.getString(R.string.processing_final) + " (800x400)",
				a.getString(R.string.ready)), statuses);
		int grey = at(a, 0.25f, 0.5f);
		// Grey is checked as equal red, green and blue rather than as a set value.
		assertEquals(Color.red(grey), Color.green(grey));
		assertEquals(Color.red(grey), Color.blue(grey));
		assertEquals(800, a.photoView.bitmap.getWidth());

		AppDriver.choose(a, a.menuFilters, MainActivity.FILTER_Sepia);
		int toned = at(a, 0.25f, 0.5f);
		// A sepia tone on the red half must keep red above green above blue.
		assertTrue(Color.red(toned) > Color.green(toned) && Color.green(toned) > Color.blue(toned));
	}

	@Test
	public void texturesToggleOnAndOffTogether() throws Exception {
		MainActivity a = AppDriver.edit(AppDriver.picture("t.jpg", 200, 100, 0));
		// Both textures start on.
		assertEquals("2008,2001", a.menuTextures.getActiveList());
		int centre = at(a, 0.25f, 0.5f);
		int edge = at(a, 0.1f, 0.5f);

		AppDriver.choose(a, a.menuTextures, 2001);
		assertEquals("2008", a.menuTextures.getActiveList());
		// Removing 2001 changes the centre-left pixel, and switching it back must give the very
		// same value, so renders with the same settings repeat exactly.
		assertNotEquals(centre, at(a, 0.25f, 0.5f));

		AppDriver.choose(a, a.menuTextures, 2001);
		assertEquals("2008,2001", a.menuTextures.getActiveList());
		assertEquals(centre, at(a, 0.25f, 0.5f));

		AppDriver.choose(a, a.menuTextures, 2008);
		assertEquals("2001", a.menuTextures.getActiveList());
		// 2008 alone leaves the pixel at a quarter of the width as it was but changes the one at a
		// tenth, nearer the edge.
		assertEquals(centre, at(a, 0.25f, 0.5f));
		assertNotEquals(edge, at(a, 0.1f, 0.5f));
	}

	@Test
	public void borderIsDrawnOnTheEdge() throws Exception {
		MainActivity a = AppDriver.edit(AppDriver.picture("b.jpg", 200, 100, 0));
		// Border 605 is expected black at the middle of the left edge and of the top edge, while
		// the inside keeps its colour.
		AppDriver.choose(a, a.menuBorders, 605);
		near(Color.BLACK, at(a, 0, 0.5f));
		near(Color.BLACK, at(a, 0.5f, 0));
		assertNotEquals(Color.BLACK, at(a, 0.25f, 0.5f));

		AppDriver.choose(a, a.menuBorders, 601);
		// Border 601 is white, checked at the left edge and at the bottom-right corner.
		near(Color.WHITE, at(a, 0, 0.5f));
		near(Color.WHITE, at(a, 1, 1));
	}

	@Test
	public void settingsLabelTheSizesAndReRenderAtTheChosenOne() throws Exception {
		MainActivity a = AppDriver.edit(AppDriver.picture("s.jpg", 200, 100, 0));
		a.findViewById(R.id.loSettings).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// For a 200x100 picture the three choices keep its 2:1 shape at 800, 1200 and 1920 wide.
		assertEquals("800x400", ((TextView) d.findViewById(R.id.loResStxt)).getText().toString());
		assertEquals("1200x600", ((TextView) d.findViewById(R.id.loResMtxt)).getText().toString());
		assertEquals("1920x960", ((TextView) d.findViewById(R.id.loResLtxt)).getText().toString());

		d.findViewById(R.id.loApplyBorderBefore).performClick();
		d.findViewById(R.id.loResM).performClick();
		// OK is clicked inside AppDriver.render because it starts a new render, and the test waits
		// for its result before checking the medium size and the border-first flag.
		AppDriver.render(a, () -> d.findViewById(R.id.loOkButton).performClick());
		assertTrue(a.applyBorderBefore);
		assertEquals(1200, a.photoView.bitmap.getWidth());
		assertEquals(600, a.photoView.bitmap.getHeight());
	}

	@Test
	public void saveWritesAJpegToTheAlbumAndAsksTheMediaScanner() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is mounted before launch, and the launch does not wait for the first
		// render, so the next two clicks may happen while it is still running.
		MainActivity a = AppDriver.launch(AppDriver.sharing(Uri.fromFile(AppDriver.picture("save.jpg", 200, 100, 0))));
		a.findViewById(R.id.loSave).performClick();
		a.findViewById(R.id.loShare).performClick();
		// Sharing before the render is done must start no activity; the early save must write
		// nothing either, since the album ends with exactly one file.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		AppDriver.waitRender(a, null);
		shadowOf(a).clickMenuItem(R.id.mItemSave);

		// Saved pictures go to OldPhoto under the public Pictures folder, named OldPhoto_ then
		// eight digits, an underscore, six digits and .JPG.
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OldPhoto");
		File[] saved = album.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("OldPhoto_\\d{8}_\\d{6}\\.JPG"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), o);
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(800, o.outWidth);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must carry the saved file's Uri.
		assertEquals(Uri.fromFile(saved[0]), broadcasts.get(broadcasts.size() - 1).getData());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.saved)));
	}

	@Test
	public void shareSendsAJpegThroughAChooserAndConfirmsTheResult() throws Exception {
		MainActivity a = AppDriver.edit(AppDriver.picture("share.jpg", 200, 100, 0));
		a.findViewById(R.id.loShare).performClick();
		// Sharing starts a chooser for a result, wrapping an ACTION_SEND whose type is
		// "image/jpg"; the file it sends sits in the folder of originalFname and is the full
		// 800-pixel render.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(a.originalFname).getParentFile(), sent.getParentFile());
		assertEquals(800, BitmapFactory.decodeFile(sent.getPath()).getWidth());

		// Returning RESULT_OK to that chooser is expected to show the shared_ok toast.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(a.getString(R.string.shared_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backReturnsToTheSelectScreenThenExitsCleaningUp() throws Exception {
		File picture = AppDriver.picture("back.jpg", 200, 100, 0);
		MainActivity a = AppDriver.edit(picture);
		File temp = new File(a.originalFname).getParentFile();
		// Back on the edit screen returns to the select screen and logs exactly one interstitial
		// ad event through OblaZoApplication.trackEvent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.SCREEN_SELECT_PIC, a.screen);
		assertNotNull(a.findViewById(R.id.loBrowseGallery));
		assertEquals(1, ShadowLog.getLogsForTag("OblaZoApplication").stream().filter(l -> l.msg.equals("stats/ad_clicked/interstitial/1")).count());

		// The gallery needs both storage permissions before it opens its picker; the picked file
		// brings the edit screen back.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.findViewById(R.id.loBrowseGallery).performClick();
		Intent picker = shadowOf(a).getNextStartedActivity();
		AppDriver.render(a, () -> shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture))));
		assertEquals(MainActivity.SCREEN_EDIT_PIC, a.screen);
		// Home also returns to the select screen, but the count stays 1, so here no second event
		// is logged, and the activity keeps running.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.SCREEN_SELECT_PIC, a.screen);
		assertEquals(1, ShadowLog.getLogsForTag("OblaZoApplication").stream().filter(l -> l.msg.equals("stats/ad_clicked/interstitial/1")).count());
		assertFalse(a.isFinishing());

		// Back on the select screen finishes the activity, removes the folder that held
		// originalFname and stores consentGiven in the config preferences.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertFalse(temp.exists());
		assertTrue(a.getSharedPreferences("config", 0).contains("consentGiven"));

		MainActivity b = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		// Home on a freshly launched select screen finishes at once.
		shadowOf(b).clickMenuItem(android.R.id.home);
		assertTrue(b.isFinishing());
	}

	@Test
	public void aPictureThatCantBeDecodedIsRetriedSmallerUntilTheAppGivesUp() throws Exception {
		File bad = new File(Environment.getExternalStorageDirectory(), "bad.jpg");
		FileOutputStream out = new FileOutputStream(bad);
		// Plain text saved as a .jpg, so every decode attempt fails.
		out.write("not a picture".getBytes());
		out.close();
		MainActivity a = AppDriver.launch(AppDriver.sharing(Uri.fromFile(bad)));
		// Up to 3000 rounds of 10 ms, idling the looper each time, until the app finishes itself.
		for (int i = 0; i < 3000 && !a.isFinishing(); i++) {
			AppDriver.idle();
			Thread.sleep(10);
		}
		assertTrue(a.isFinishing());
		// The output resolution is expected to end at 78, after nine toasts including the one
		// about reducing the resolution, the last being "OUT OF MEMORY".
		assertEquals(78, a.outputResolution);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.reducing_output_resolution)));
		assertEquals(9, ShadowToast.shownToastCount());
		assertEquals("OUT OF MEMORY", ShadowToast.getTextOfLatestToast());
	}

	static MotionEvent touch(int action, float... xy) {
		// Each x,y pair becomes one finger whose pointer id equals its index, so pointer 1 in a
		// later event is the same finger as before.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the remaining arguments give no meta state,
		// buttons, device, edge flags, source or flags, and a precision of 1.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void photoViewPansFitsBackAndUndoesExtremeZoom() throws Exception {
		MainActivity a = AppDriver.edit(AppDriver.picture("view.jpg", 200, 100, 0));
		MyImageView v = a.photoView;
		float[] fitted = new float[9], now = new float[9];
		// The matrix right after the first render is the fitted view that later steps are compared
		// with.
		v.drawMatrix.getValues(fitted);

		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 120));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 120));
		v.drawMatrix.getValues(now);
		// A one-finger drag by (40, 20) must move the translation by exactly that much.
		assertEquals(fitted[Matrix.MTRANS_X] + 40, now[Matrix.MTRANS_X], 0.01);
		assertEquals(fitted[Matrix.MTRANS_Y] + 20, now[Matrix.MTRANS_Y], 0.01);

		// Moves the test clock on so the drag's touch cannot pair with the taps; the two taps 100
		// ms apart form a double tap, which must restore the fitted matrix.
		SystemClock.sleep(500);
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		SystemClock.sleep(100);
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		v.drawMatrix.getValues(now);
		assertArrayEquals(fitted, now, 0.01f);

		SystemClock.sleep(500);
		float scale = v.getMatrixScale(v.drawMatrix);
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
		// The second finger goes down 400 pixels from the first, with its index 1 in the action's
		// pointer-index bits.
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 400, 100));
		for (float x : new float[] {800, 1600})
			v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 100, x, 100));
		// Spreading to 800 and then 1600 apart is expected to leave the scale at twice the fitted
		// one, not four times.
		assertEquals(2 * scale, v.getMatrixScale(v.drawMatrix), 0.01);
		// Even a spread of 40000 pixels and a later pull back to 2000 leave it at twice.
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 100, 40000, 100));
		assertEquals(2 * scale, v.getMatrixScale(v.drawMatrix), 0.01);
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 100, 2000, 100));
		assertEquals(2 * scale, v.getMatrixScale(v.drawMatrix), 0.01);
	}
}
