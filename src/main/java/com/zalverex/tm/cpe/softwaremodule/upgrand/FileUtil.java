package com.zalverex.tm.cpe.softwaremodule.upgrand;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies src to dest, replacing dest.
     *
     * @return whether the whole file was copied
     */
    public static boolean copyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy " + src + " to " + dest + " failed: " + e.getMessage());
            return false;
        }
    }
}
