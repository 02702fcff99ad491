/*
 * Tests of MenuH's active buttons on a menu of three buttons with ids 0 to 2, once allowing one
 * active button and once several. markedOn reads the mark drawn on each button's picture, so each
 * check confirms the picture follows the active list.
 */
package com.oblazo.oldphoto;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuHTest {

	static MenuH menu(boolean multi) {
		MenuH m = new MenuH(RuntimeEnvironment.getApplication(), 100, 5, 5, 10);
		m.multiActive = multi;
		for (int id = 0; id <= 2; id++)
			m.anadirBoton(id, 60, Color.DKGRAY, 8, null, "b" + id, Color.WHITE);
		return m;
	}

	/** The mark along the bottom of the button's picture: green when on. */
	static boolean markedOn(MenuH m, int id) {
		Bitmap b = ((BitmapDrawable) m.getButtonById(id).iv.getDrawable()).getBitmap();
		// Bottom-centre pixel of the button's picture; 0xFF00FF00 is opaque green.
		return b.getPixel(b.getWidth() / 2, b.getHeight() - 1) == 0xFF00FF00;
	}

	@Test
	public void singleMenuKeepsOneButtonOn() {
		MenuH m = menu(false);
		m.setActiveList("0,1");
		// In single mode only the last id of a list stays active, and switching the active button
		// again leaves it on.
		assertEquals("1", m.getActiveList());
		assertFalse(markedOn(m, 0));
		assertEquals(1, m.activeButtonId);
		m.switchActive(2);
		m.switchActive(2);
		assertEquals("2", m.getActiveList());
		assertTrue(markedOn(m, 2));
		assertFalse(markedOn(m, 1));
	}

	@Test
	public void multiMenuTogglesEachButton() {
		MenuH m = menu(true);
		m.setActiveList("2,0");
		// In multi mode the list comes back in button order; switchActive toggles one button, and
		// setActiveList replaces the whole set, an id given twice ending off.
		assertEquals("0,2", m.getActiveList());
		m.switchActive(0);
		assertEquals("2", m.getActiveList());
		assertFalse(markedOn(m, 0));
		assertTrue(markedOn(m, 2));
		m.setActiveList("1,1");
		assertEquals("", m.getActiveList());
		assertFalse(markedOn(m, 2));
	}
}
