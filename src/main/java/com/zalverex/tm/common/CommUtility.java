package com.zalverex.tm.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Common helpers.
 */
public class CommUtility {

    /**
     * CWMP boolean: "1" or "true" (case ignored) is true, anything else false.
     */
    public static boolean toBoolean(String value) {
        // Null, "yes" and " 1" with a space are all false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * The current time as a CWMP dateTime.
     */
    public static String getCurrentTime() {
        // XXX writes the offset as "+08:00", or "Z" at UTC. A new formatter is made on each call
        // because SimpleDateFormat holds state and cannot be shared across threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
    }

    /**
     * Sleeps the given number of seconds.
     */
    public static void sleep(int seconds) {
        try {
            // The 1000L keeps the product in long, so large second counts do not overflow int.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            // The sleep ends early, and the interrupt flag is set again so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }
}
