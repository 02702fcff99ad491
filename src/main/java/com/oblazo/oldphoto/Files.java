/*
 * Handles file chores: a base folder and a temp folder under external storage, created on demand,
 * plus deleting, copying and reading raw text resources. The delete, copy and read helpers catch
 * their own exceptions and report failure, if at all, through a false or partial return value.
 */
package com.oblazo.oldphoto;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Files {
    public static String tempExt = ".jpg";
    /**
     * Computed once when the class loads; baseDir() and tempDir() recreate the folders on each
     * call and ignore whether mkdirs succeeded.
     */
    private static String baseDir = Environment.getExternalStorageDirectory()+"/OldPhoto";
    private static String tempDir = baseDir + "/temp";

    public static String baseDir() {
        Files.createFolderIfNotExists(Files.baseDir);
        return Files.baseDir;
    }

    public static String tempDir() {
        createFolderIfNotExists(Files.baseDir);
        createFolderIfNotExists(Files.tempDir);
        return Files.tempDir;
    }

    public static void createFolderIfNotExists(String fname) {
        File f = new File(fname);
        if (!f.exists()) f.mkdirs();
    }

    public static void deleteFile(String fname) {
        try {
            new File(fname).delete();
        }
        catch (Exception e) {
        }
    }

    /**
     * Deletes only direct children; a non-empty subfolder stays, since File.delete cannot remove
     * it. For a missing folder list() returns null and the resulting exception is swallowed, so
     * nothing happens.
     */
    public static void deleteAllFilesInDir(String dirName) {
        try {
            File dir = new File(dirName);
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Overwrites the destination and returns true only when the whole copy finished, so an empty
     * source gives true, unlike copyStreamToFile. On failure the destination may be left partly
     * written.
     */
    public static boolean copy(String srcFilePath, String destFilePath) {
        boolean copied = false;

        try (InputStream in = new FileInputStream(srcFilePath);
             OutputStream out = new FileOutputStream(destFilePath)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            copied = true;
        }
        catch (Exception e) {
        }
        return copied;
    }

    /**
     * Returns true only if at least one byte was written and no error came, so an empty stream
     * gives false even though the destination file is created. The caller's stream is closed.
     */
    public static boolean copyStreamToFile(InputStream in, String destFilePath) {
        boolean copied = false;

        try (in; OutputStream out = new FileOutputStream(destFilePath)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
                copied = true;
            }
            in.close();
            out.close();
        }
        catch (Exception e) {
            copied = false;
        }
        return copied;
    }

    /**
     * A newline follows every line, the last included; on an error the text read so far is
     * returned.
     */
    public static String loadRawTxt(Context context, int resourceId) {
        String txt="";

        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

            String read;
            while (( read = in.readLine()) != null) {
                txt += read + "\n";
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return txt;
    }
}
