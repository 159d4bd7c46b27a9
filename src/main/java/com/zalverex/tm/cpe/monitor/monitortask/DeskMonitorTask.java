package com.zalverex.tm.cpe.monitor.monitortask;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

/**
 * Watches the space left on the data partition.
 */
public class DeskMonitorTask {
    private static final String TAG = "DeskMonitorTask";

    /**
     * The partition counts as full when less than this share (in percent) of it is available.
     */
    private static final long FREE_PERCENT_MIN = 10;

    /**
     * Whether the data partition is nearly full; false when its size cannot be read.
     */
    public static boolean isDeskFull() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long total = stat.getTotalBytes();
            long available = stat.getAvailableBytes();
            Log.d(TAG, "data partition: " + available + " of " + total + " bytes available");
            // Cross-multiplied to avoid division: 5 GB available of 64 GB gives 500 < 640, so the
            // partition is full. A total of 0 never counts as full.
            return total > 0 && available * 100 < total * FREE_PERCENT_MIN;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "data partition not readable: " + e.getMessage());
            return false;
        }
    }
}
