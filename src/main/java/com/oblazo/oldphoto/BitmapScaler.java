package com.oblazo.oldphoto;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable resource scaled proportionally to a given width. The decoder first samples the
 * picture down by a power of two that keeps it at least that wide, so a large one is not loaded
 * whole.
 */
public class BitmapScaler {
	private Bitmap scaled;

	BitmapScaler(Resources resources, int id_resource, int req_width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, id_resource, options);
		// The decoder rounds the sample size down to a power of two.
		options.inSampleSize = options.outWidth / req_width;
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeResource(resources, id_resource, options);
		scaled = Bitmap.createScaledBitmap(bm, req_width, bm.getHeight() * req_width / bm.getWidth(), true);
	}

	Bitmap getScaled() {
		return scaled;
	}
}
