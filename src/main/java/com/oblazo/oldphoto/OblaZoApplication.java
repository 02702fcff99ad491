package com.oblazo.oldphoto;

import android.app.Application;
import android.util.Log;

/**
 * The app's Application. Stand-in: the analytics service behind trackEvent can't be had here, so
 * each event is written to the Android log instead of being sent.
 */
public class OblaZoApplication extends Application {

	public void trackEvent(String category, String action, String label, long value) {
		Log.i("OblaZoApplication", category + "/" + action + "/" + label + "/" + value);
	}
}
