package com.zalverex.tm.cpe.webserver;

import android.util.Log;

import com.zalverex.tm.cpe.core.CpeContext;

import java.io.IOException;

/**
 * A server of the CPE that the CPE start starts and its end stops.
 */
public abstract class Server<T extends CpeContext> {
    private static final String TAG = "Server";

    protected abstract void onStart() throws IOException;

    protected abstract void onStop();

    /**
     * An IOException from onStart is logged and not thrown on, so callers cannot tell the server
     * failed to start; other exceptions still propagate.
     */
    public void start() {
        try {
            onStart();
        } catch (IOException e) {
            Log.e(TAG, getClass().getSimpleName() + " not started", e);
        }
    }

    public void stop() {
        onStop();
    }
}
