// Stand-in for the Google Mobile Ads SDK, which is not served here: ad events do nothing until
// overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
