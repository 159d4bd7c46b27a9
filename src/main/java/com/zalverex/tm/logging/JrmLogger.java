package com.zalverex.tm.logging;

import android.util.Log;

/**
 * Logger of one class, over android.util.Log.
 */
public class JrmLogger {
    private final String mTag;

    /**
     * Package-private, so loggers can only be made within com.zalverex.tm.logging; every message
     * goes under this one tag.
     */
    JrmLogger(String tag) {
        mTag = tag;
    }

    public void debug(String msg) {
        Log.d(mTag, msg);
    }

    public void info(String msg) {
        Log.i(mTag, msg);
    }

    public void error(String msg) {
        Log.e(mTag, msg);
    }

    public void error(String msg, Throwable e) {
        Log.e(mTag, msg, e);
    }
}
