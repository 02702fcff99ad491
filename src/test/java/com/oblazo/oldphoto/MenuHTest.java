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
		for (int id = 1; id <= 3; id++)
			m.anadirBoton(id, 60, Color.DKGRAY, 8, null, "b" + id, Color.WHITE);
		return m;
	}

	/** The mark along the bottom of the button's picture: green when on. */
	static boolean markedOn(MenuH m, int id) {
		Bitmap b = ((BitmapDrawable) m.getButtonById(id).iv.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() - 1) == 0xFF00FF00;
	}

	@Test
	public void singleMenuKeepsOneButtonOn() {
		MenuH m = menu(false);
		m.setActiveList("1,2");
		assertEquals("2", m.getActiveList());
		assertEquals(2, m.activeButtonId);
		m.switchActive(3);
		m.switchActive(3);
		assertEquals("3", m.getActiveList());
		assertTrue(markedOn(m, 3));
		assertFalse(markedOn(m, 2));
	}

	@Test
	public void multiMenuTogglesEachButton() {
		MenuH m = menu(true);
		m.setActiveList("3,1");
		assertEquals("1,3", m.getActiveList());
		m.switchActive(1);
		assertEquals("3", m.getActiveList());
		assertFalse(markedOn(m, 1));
		assertTrue(markedOn(m, 3));
		m.setActiveList("2,2");
		assertEquals("", m.getActiveList());
	}
}
