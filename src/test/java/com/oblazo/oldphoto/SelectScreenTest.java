/*
 * Robolectric tests of the select screen's about, rate and share buttons and of when the rate
 * prompt appears. Each test starts MainActivity through AppDriver.launch and checks the dialogs
 * and started intents that Robolectric records; rateDialogs counts rate prompts over all launches
 * in a test, so its count is cumulative.
 */
package com.oblazo.oldphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectScreenTest {

	static final Intent MAIN = new Intent(Intent.ACTION_MAIN);

	@Test
	public void aboutRateAndShareAppLinks() {
		MainActivity a = AppDriver.launch(MAIN);
		a.findViewById(R.id.loAbout).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.loVersion)).getText().toString());
		String text = ((TextView) about.findViewById(R.id.loAboutTxt)).getText().toString();
		assertTrue(text.contains(Files.loadRawTxt(a, R.raw.version_history)));
		assertFalse(text.contains("<<<"));

		a.findViewById(R.id.loRateApp).performClick();
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.oblazo.oldphoto"), rate.getData());

		a.findViewById(R.id.loShareApp).performClick();
		// Share starts an intent that wraps the real send intent in its EXTRA_INTENT extra, so the
		// send intent is unpacked from there.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(a.getString(R.string.help__share_intent_txt) + "\nhttps://play.google.com/store/apps/details?id=com.oblazo.oldphoto",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * A dialog counts as a rate prompt when it holds the loRateNever view; every dialog shown so
	 * far in the test is counted, not only the latest.
	 */
	static int rateDialogs() {
		return (int) ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.loRateNever) != null).count();
	}

	@Test
	public void ratePromptComesAfterThreeDaysThenEveryFifthLaunchUntilNever() {
		MainActivity first = AppDriver.launch(MAIN);
		SharedPreferences prefs = first.getSharedPreferences("apprater", 0);
		assertEquals(0, rateDialogs());
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Backdates the first launch by 3*24*3600*1000L = 259,200,000 ms, three days; the long
		// factor keeps the product in long arithmetic.
		prefs.edit().putLong("date_firstlaunch", firstLaunch - 3 * 24 * 3600 * 1000L).commit();

		// Launch counts here run from 2 to 7: the prompt first appears on launch 2, then again on
		// launch 7, five launches later.
		int[] expected = {1, 1, 1, 1, 1, 2};
		for (int launch = 0; launch < expected.length; launch++) {
			AppDriver.launch(MAIN);
			assertEquals("launch " + launch, expected[launch], rateDialogs());
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.loRateNever).performClick();
		assertTrue(prefs.getBoolean("dontshowagain", false));
		for (int launch = 0; launch < 6; launch++)
			AppDriver.launch(MAIN);
		// Six launches after choosing never add no prompt, so the count stays at 2.
		assertEquals(2, rateDialogs());
	}
}
