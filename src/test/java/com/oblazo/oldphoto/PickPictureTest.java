/*
 * Robolectric tests of the ways a picture reaches the edit screen: a gallery pick, the camera, a
 * shared stream, and an activity rebuilt while it waits. Media, registered as the "media" provider
 * in setup, answers the activity's gallery queries from a static row list that each test starts
 * with one row, id 7, and that cameraAnswers grows with the camera's shot. camera makes the
 * capture intent resolvable with all permissions given, and results are fed back through
 * Robolectric's shadow activity while AppDriver waits for the render they start.
 */
package com.oblazo.oldphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickPictureTest {

	/** The "media" provider: answers Camera's two queries from the rows a test puts in. */
	public static class Media extends ContentProvider {
		/**
		 * Static so the provider Robolectric builds and the test see the same rows; setup clears
		 * it before each test.
		 */
		static List<Object[]> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// The first selection argument, when given, is the highest id already known, and only
			// newer rows are returned.
			int after = args == null ? -1 : Integer.parseInt(args[0]);
			// Walks backwards so the last row added comes first.
			for (int i = rows.size() - 1; i >= 0; i--) {
				Object[] row = rows.get(i); // _id, _data, _size
				if ((int) row[0] <= after) continue;
				MatrixCursor.RowBuilder b = c.newRow();
				for (String col : projection)
					b.add(col.equals(MediaStore.Images.Media._ID) ? row[0] : col.equals(MediaStore.Images.Media.DATA) ? row[1] : col.equals(MediaStore.Images.Media.SIZE) ? row[2] : 0);
			}
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	Application app;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Media.rows.clear();
		// One existing picture, id 7, which the tests expect as the newest id before the camera
		// opens.
		Media.rows.add(new Object[] {7, "/old.jpg", 1});
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** A device with a camera, an app that answers ACTION_IMAGE_CAPTURE, and the permissions granted. */
	void camera() {
		// The camera path needs the camera and both storage permissions, the camera feature, and
		// an activity that resolves ACTION_IMAGE_CAPTURE.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "camera.app";
		info.activityInfo.name = "camera.app.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
	}

	@Test
	public void galleryPickOpensTheEditorAndDeniedPermissionIsToasted() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity a = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		a.findViewById(R.id.loBrowseGallery).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The gallery opens through a chooser for a result; the wrapped intent picks any image
		// type.
		assertEquals(MainActivity.REQ_CODE_LOAD_PICTURE_KITKAT, started.requestCode);
		Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The flag stays set while the picker is out and clears once its result has loaded.
		assertTrue(a.waitingExternalPicture);

		File f = AppDriver.picture("gallery.jpg", 60, 30, 0);
		AppDriver.render(a, () -> shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f))));
		assertEquals(MainActivity.SCREEN_EDIT_PIC, a.screen);
		// The editor works on a copy of the picked file with the same length.
		assertEquals(f.length(), new File(a.originalFname).length());
		assertFalse(a.waitingExternalPicture);

		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity b = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		b.findViewById(R.id.loBrowseGallery).performClick();
		String[] asked = shadowOf(b).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
		// Denying the first asked permission is enough for the sorry toast, even with the second
		// granted.
		b.onRequestPermissionsResult(shadowOf(b).getLastRequestedPermission().requestCode, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertEquals(b.getString(R.string.sorry_permission_is_denied), ShadowToast.getTextOfLatestToast());
	}

	/** The camera app writes its picture, a newer gallery picture differs in size by sizeDelta, and the result comes back. */
	static File cameraAnswers(MainActivity a, ShadowActivity.IntentForResult started, int sizeDelta) throws Exception {
		// Plays the camera app by moving a fresh picture to the EXTRA_OUTPUT path, then adds
		// gallery row 8 whose size differs from that file by sizeDelta; with 0 the row matches the
		// shot as a copy the camera saved itself.
		File taken = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(AppDriver.picture("shot.jpg", 60, 30, 0).renameTo(taken));
		Media.rows.add(new Object[] {8, "/DCIM/camera.jpg", (int) taken.length() + sizeDelta});
		// The result carries no data, since the output file already holds the picture.
		AppDriver.render(a, () -> shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null));
		return taken;
	}

	@Test
	public void cameraPictureOpensTheEditorAndIsAddedToTheGallery() throws Exception {
		camera();
		MainActivity a = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		a.findViewById(R.id.loTakePicture).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQ_CODE_TAKE_PICTURE, started.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// Before capture the activity reads 7 as the newest gallery id and names an output file in
		// OldPhoto under the public Pictures folder.
		assertEquals(7, a.lastImageId);
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(a.takenPicturePath), new File(output.getPath()));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OldPhoto"),
				new File(output.getPath()).getParentFile());

		// With the newer row one byte larger, the taken file is kept and the last broadcast asks
		// the media scanner to scan it.
		File taken = cameraAnswers(a, started, 1);
		assertEquals(MainActivity.SCREEN_EDIT_PIC, a.screen);
		assertTrue(taken.exists());
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(taken), scan.getData());
	}

	/** The system rebuilds the activity while the camera app is open. */
	@Test
	public void aCopyTheCameraAppSavedItselfIsNotKeptTwice() throws Exception {
		camera();
		// Built without an intent and recreated after the camera starts, so the answer reaches a
		// new instance.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.idle();
		c.get().findViewById(R.id.loTakePicture).performClick();
		ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
		MainActivity a = c.recreate().get();
		File taken = cameraAnswers(a, started, 0);
		// The new instance still knows id 7; a gallery row of the same size makes the taken file
		// go, while the editor's copy remains.
		assertEquals(7, a.lastImageId);
		assertEquals(MainActivity.SCREEN_EDIT_PIC, a.screen);
		assertFalse(taken.exists());
		assertTrue(new File(a.originalFname).exists());
	}

	@Test
	public void noCameraNoCameraPermissionOrNoAlbumIsToasted() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity a = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		a.findViewById(R.id.loTakePicture).performClick();
		// Without the camera feature nothing starts and the not-possible toast shows.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.photo_from_camera_not_possible), ShadowToast.getTextOfLatestToast());

		camera();
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		a.findViewById(R.id.loTakePicture).performClick();
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		// With CAMERA denied the request lists it third, after the two storage permissions.
		assertEquals(Manifest.permission.CAMERA, asked[2]);
		shadowOf(a).getNextStartedActivity(); // the permission dialog
		// Denying only the third answer still ends in the sorry toast with nothing started.
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.sorry_permission_is_denied), ShadowToast.getTextOfLatestToast());

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// With permissions back but storage unmounted, nothing starts and the not-possible toast
		// shows again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		a.findViewById(R.id.loTakePicture).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.photo_from_camera_not_possible), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedImageOpensTheEditorButNotOneOfTheAppsOwnFiles() throws Exception {
		File f = AppDriver.picture("shared.jpg", 60, 30, 0);
		MainActivity a = AppDriver.edit(f);
		assertEquals(MainActivity.SCREEN_EDIT_PIC, a.screen);
		// A shared picture opens the editor on a copy of the same length.
		assertEquals(f.length(), new File(a.originalFname).length());

		File own = new File(app.getFilesDir(), "secret.jpg");
		assertTrue(f.renameTo(own));
		MainActivity b = AppDriver.launch(AppDriver.sharing(Uri.fromFile(own)));
		// A file in the app's own files folder, shared in, leaves the select screen up and
		// originalFname empty.
		assertEquals(MainActivity.SCREEN_SELECT_PIC, b.screen);
		assertEquals("", b.originalFname);
		File outside = Environment.getExternalStorageDirectory();
		// A path that starts in external storage and climbs back into the files folder through
		// ".." is turned away too.
		File around = new File(outside, outside.toPath().relativize(own.toPath()).toString());
		assertTrue(around.getPath().contains(".."));
		assertEquals(MainActivity.SCREEN_SELECT_PIC, AppDriver.launch(AppDriver.sharing(Uri.fromFile(around))).screen);
	}

	@Test
	public void aRebuiltActivityStillWaitsForTheGalleryPicture() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.idle();
		c.get().findViewById(R.id.loBrowseGallery).performClick();
		MainActivity before = c.get();
		// Recreating gives a new instance, which must still wait for the gallery result while
		// showing the select screen.
		MainActivity rebuilt = c.recreate().get();
		AppDriver.idle();
		assertNotSame(before, rebuilt);
		assertTrue(rebuilt.waitingExternalPicture);
		assertEquals(MainActivity.SCREEN_SELECT_PIC, rebuilt.screen);
	}
}
