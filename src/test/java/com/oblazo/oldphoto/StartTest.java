/*
 * Robolectric tests of the first launch and the consent dialog. The first test checks the select
 * screen, the consent dialog, the launch counter in the apprater preferences and its log line; the
 * second agrees, relaunches to see no new dialog, then resets last_run_version so consent is asked
 * again, and refuses it.
 */
package com.oblazo.oldphoto;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start: README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchShowsSelectScreenWithConsentOnFirstRun() {
		MainActivity a = AppDriver.launch(new Intent(Intent.ACTION_MAIN));

		assertEquals(MainActivity.SCREEN_SELECT_PIC, a.screen);
		for (int id : new int[] {R.id.loBrowseGallery, R.id.loTakePicture, R.id.loAbout, R.id.loRateApp, R.id.loShareApp})
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		assertTrue(a.getSupportActionBar().isShowing());
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		assertNotNull(consent.findViewById(R.id.iAgreeBtn));
		// A fresh run stores launch_count 1, matching the logged stats/onStart/launch_count/1
		// message.
		assertEquals(1, a.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		assertTrue(ShadowLog.getLogsForTag("OblaZoApplication").stream().anyMatch(l -> l.msg.equals("stats/onStart/launch_count/1")));
	}

	@Test
	public void agreeingIsRememberedAndRefusingCloses() {
		MainActivity a = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		ShadowDialog.getLatestDialog().findViewById(R.id.iAgreeBtn).performClick();
		assertTrue(a.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("consentGiven", false));
		assertFalse(a.isFinishing());

		// A relaunch after agreeing adds no dialog: consent is not asked again, and at launch
		// count 2 with no backdating no rate prompt is shown.
		int shown = ShadowDialog.getShownDialogs().size();
		AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		// Setting last_run_version to 0 makes the next launch show the consent dialog again, which
		// the following lines rely on.
		a.getSharedPreferences("apprater", 0).edit().putInt("last_run_version", 0).commit();
		MainActivity b = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		ShadowDialog.getLatestDialog().findViewById(R.id.iDoNotAgreeBtn).performClick();
		assertTrue(b.isFinishing());
		// The default true would come back if the key were absent, so reading false shows that
		// refusing writes false.
		assertFalse(b.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("consentGiven", true));
	}
}
