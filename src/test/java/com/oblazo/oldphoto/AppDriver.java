package com.oblazo.oldphoto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;

/** Drives MainActivity as a user would, and makes the pictures it is fed. */
final class AppDriver {

	/** A JPEG in external storage, red on its left half and blue on its right. */
	static File picture(String name, int w, int h, int exifOrientation) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		for (int x = 0; x < w / 2; x++)
			for (int y = 0; y < h; y++)
				b.setPixel(x, y, Color.RED);
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		if (exifOrientation != 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
			exif.saveAttributes();
		}
		return f;
	}

	static Intent sharing(Uri uri) {
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
	}

	static MainActivity launch(Intent intent) {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** Opens the edit screen on a shared picture and waits for its first full render. */
	static MainActivity edit(File picture) {
		MainActivity a = launch(sharing(Uri.fromFile(picture)));
		waitRender(a, null);
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Does what the user does, then waits for the full render that it starts. */
	static void render(MainActivity a, Runnable action) {
		Bitmap shown = a.photoView == null ? null : a.photoView.bitmap;
		action.run();
		waitRender(a, shown);
	}

	/** Idles the main looper while the renders run, until a full render other than the one shown is done. */
	static void waitRender(MainActivity a, Bitmap shown) {
		for (int i = 0; i < 6000; i++) {
			idle();
			if (a.photoView != null && a.photoView.bitmap != shown && !a.aplicando) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		fail("no render finished; status " + ((TextView) a.findViewById(R.id.loStatusTxt)).getText());
	}

	static void choose(MainActivity a, MenuH menu, int id) {
		render(a, () -> menu.getButtonById(id).iv.performClick());
	}
}
