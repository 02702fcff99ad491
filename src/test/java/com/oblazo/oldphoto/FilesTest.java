/*
 * Checks Files.copy and Files.copyStreamToFile on empty and missing input, inside a temporary
 * folder JUnit removes after each test.
 */
package com.oblazo.oldphoto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void copyingEmptyAndMissingInput() throws Exception {
		File empty = dir.newFile("empty");
		File copy = new File(dir.getRoot(), "copy");
		// An empty source copies successfully into an empty file.
		assertTrue(Files.copy(empty.getPath(), copy.getPath()));
		assertEquals(0, copy.length());

		File none = new File(dir.getRoot(), "none");
		// A missing source returns false and leaves no target file behind.
		assertFalse(Files.copy(new File(dir.getRoot(), "missing").getPath(), none.getPath()));
		assertFalse(none.exists());

		File streamed = new File(dir.getRoot(), "streamed");
		// An empty stream returns false yet still creates the file; 3000 bytes return true and are
		// all written.
		assertFalse(Files.copyStreamToFile(new ByteArrayInputStream(new byte[0]), streamed.getPath()));
		assertTrue(streamed.exists());
		assertTrue(Files.copyStreamToFile(new ByteArrayInputStream(new byte[3000]), streamed.getPath()));
		assertEquals(3000, streamed.length());
	}
}
