package com.zalverex.tm.cpe.monitor.monitortask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images.
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    private static final int TIMEOUT = 10 * 1000;

    /**
     * Downloads an image and decodes it.
     *
     * @param url the image's url
     * @param sampleSize BitmapFactory's inSampleSize: 1 keeps the full size, n keeps every n-th pixel
     *            of each row and column
     * @param rgb565 decode to RGB_565 (half the memory, no alpha) rather than ARGB_8888
     * @return the image, or null when the data is not an image
     * @throws IOException when the image cannot be downloaded
     */
    public static Bitmap loadImageFromUrl(String url, int sampleSize, boolean rgb565) throws IOException {
        // The cast holds for http and https urls only. Other schemes throw ClassCastException
        // here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading may each wait up to 10 seconds.
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // The stream is closed and the connection released whether or not decoding succeeds.
        try (InputStream in = connection.getInputStream()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // E.g. 4 turns a 1920x1080 image into 480x270, a sixteenth of the pixels.
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            Log.i(TAG, "image from " + url + ": " + bitmap);
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }
}
