/*
 * Robolectric tests that subclass each helper as callers do. Dialogo reports the pressed button to
 * its overridden botonPulsado, and with a default text it offers an input whose current text texto
 * returns. DelayedTask calls its overridden Do on the main looper once the delay has passed, with
 * intParam and stringParam set from its constructor.
 */
package com.oblazo.oldphoto;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Dialogo and DelayedTask, as callers use them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void dialogoButtonsAnswerTrueOrFalseAndTextoReturnsTheTypedText() {
		MainActivity a = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		List<Boolean> pressed = new ArrayList<>();
		new Dialogo(a, "Delete?", "Yes", "No") { void botonPulsado(boolean si) { pressed.add(si); } };
		// The positive button must answer true and the negative false, each after the looper is
		// idled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		new Dialogo(a, "Delete?", "Yes", "No") { void botonPulsado(boolean si) { pressed.add(si); } };
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertEquals(Arrays.asList(true, false), pressed);

		Dialogo named = new Dialogo(a, "Name", "OK", "Cancel", "old name");
		assertEquals("old name", named.texto());
		// texto reads the field as it is now, not the default it was built with.
		named.input.setText("new name");
		assertEquals("new name", named.texto());
	}

	@Test
	public void delayedTaskRunsDoAfterItsDelayWithItsParameters() {
		List<String> ran = new ArrayList<>();
		new DelayedTask(500, 7, "seven", null) { void Do() { ran.add(intParam + stringParam); } };
		// At 499 ms nothing has run; one more millisecond reaches the 500 ms delay and Do runs
		// once, giving "7seven".
		ShadowLooper.idleMainLooper(499, MILLISECONDS);
		assertTrue(ran.isEmpty());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertEquals(Arrays.asList("7seven"), ran);
	}
}
