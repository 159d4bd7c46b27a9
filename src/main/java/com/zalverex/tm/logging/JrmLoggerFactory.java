package com.zalverex.tm.logging;

/**
 * Hands out the logger of a class.
 */
public class JrmLoggerFactory {

    public static JrmLogger getInstance(Class<?> clazz) {
        // Each call makes a new logger named by the simple class name only, so same-named classes
        // in different packages share that name.
        return new JrmLogger(clazz.getSimpleName());
    }
}
