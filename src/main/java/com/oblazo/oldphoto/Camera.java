/*
 * Checks for a camera and a camera app, launches the capture intent with a file in a public
 * Pictures album as its output, and tells the media scanner about the saved photo. getLastImageId
 * gives the newest MediaStore image id. checkDuplicatedImages later uses that snapshot to look
 * only at images added after it and compares their sizes with the captured file.
 * startIntentTakePicture returns the file path, which the caller keeps until the activity result
 * arrives.
 */
package com.oblazo.oldphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Camera {
   public static final String JPEG_FILE_PREFIX = "IMG_";
   public static final String JPEG_FILE_SUFFIX = ".jpg";
   
   public static boolean isInstalled(Context ctx) {
	   return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
   }
   
   /**
    * True only when the device has a camera and at least one activity answers ACTION_IMAGE_CAPTURE
    * under the default match.
    */
   public static boolean isAvailable_ACTION_IMAGE_CAPTURE(Context ctx) {
	   if (!isInstalled(ctx))
		   return false;
	   else {
		   Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		   List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		   if (list.size() > 0)
			   return true;
		   else //No camera apps
			   return false; 
	   }
   }
   
   private static File getAlbumStorageDir(String albumName) {
       return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
   
   /**
    * Returns null when external storage is not mounted, or when the album folder can neither be
    * created nor found.
    */
   private static File getAlbumDir(String albumName) {
       File storageDir = null;
       if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
           storageDir = getAlbumStorageDir(albumName);
           // mkdirs also returns false when the folder already exists, so exists() tells that case
           // apart from a real failure.
           if (storageDir != null && ! storageDir.mkdirs()) {
	            if (! storageDir.exists()){
	                return null;
	            }
          }
       }
       return storageDir;
   }  
   
   /**
    * Relies on getAlbumDir returning a folder, which needs mounted storage.
    */
   public static String pathToAlbum(String album) {
	   return getAlbumDir(album).getAbsolutePath();
   }
   
   private static File setUpPhotoFile(String albumName) throws IOException {
       // The name is IMG_ plus a yyyyMMdd_HHmmss timestamp, a random part and ".jpg". Without an
       // album folder there is no place that the camera app can write to.
       File album = getAlbumDir(albumName);
       if (album == null) throw new IOException("No album folder");
       File f = File.createTempFile(
    		   JPEG_FILE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), 
    		   JPEG_FILE_SUFFIX, 
    		   album
    		   );
       return f;
   }
   
   /**
    * Returns the path of the file the camera should write to, or null when no file could be
    * created, in which case no activity is started. TAKE_PICTURE is the request code handed back
    * to onActivityResult.
    */
   public static String startIntentTakePicture(Activity act, int TAKE_PICTURE, String album)
   {
	   String mCurrentPhotoPath = null;
       Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
       try {
           File f = setUpPhotoFile(album);
           mCurrentPhotoPath = f.getAbsolutePath();
           takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
       } catch (IOException e) {
    	   e.printStackTrace();
    	   return null;
       }
       act.startActivityForResult(takePictureIntent, TAKE_PICTURE);
       return mCurrentPhotoPath;
   }
   
   /**
    * Broadcasts a media scan for the file so it appears in the MediaStore and the gallery.
    */
   public static void galleryAddPic(Activity act, String path) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(path);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    act.sendBroadcast(mediaScanIntent);
   }
   
   /**
    * Ordering by _ID descending puts the newest image first. It returns 0 when there are no
    * images, so every later image counts as newer.
    */
   public static int getLastImageId(Activity act){
	    final String[] imageColumns = { MediaStore.Images.Media._ID };
	    final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
	    Cursor imageCursor = act.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
	    if(imageCursor.moveToFirst()){
	        int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
	        imageCursor.close();
	        return id;
	    }else{
	        imageCursor.close();
	        return 0;
	    }
	}

    public static boolean checkDuplicatedImages(Activity act, int latestGalleryImageId, String capturedImageFilePath){        
        boolean ret = false;
        final String[] imageColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID};
        final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
        final String imageWhere = MediaStore.Images.Media._ID+">?";
        final String[] imageArguments = {Integer.toString(latestGalleryImageId)};
        // Only images added after the id snapshot taken before capture, meaning _ID greater than
        // latestGalleryImageId, are checked.
        Cursor imageCursor = act.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, imageWhere, imageArguments, imageOrderBy);
        // Look for a newer image with the same size as the captured file
        while(imageCursor.getCount() > 0 && imageCursor.moveToNext()) {
	        int otherId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
	        int fileSize = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
	        String filePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
	        MainActivity ma = (MainActivity)act;
	        // When the development flag is set, each examined row is shown in a toast.
	        if (ma._DESARROLLO) {
	        	ma.Toast("ID=" + otherId + "\nPATH=" + filePath);
	        }
	        // Compares the store's recorded byte size with the captured file's length. For
	        // example, a 1,234,567 byte gallery entry matches a 1,234,567 byte capture, and the
	        // first match ends the loop.
	        if (fileSize == new File(capturedImageFilePath).length()) {
	            ret = true;
	            break;
	        }
        }
        imageCursor.close();
        return ret;
    }
}
