package com.zalverex.tm.cpe.core;

import android.util.Log;

/**
 * A part of the CPE that the CpeContext starts and stops.
 */
public abstract class CpeComonent {

    /**
     * addComponent calls this before the component is ever started.
     */
    public abstract void setContext(CpeContext context);

    protected void onStart() throws Exception {
    }

    protected void onStop() throws Exception {
    }

    /**
     * An exception from onStart is logged and dropped, so one failing component does not keep the
     * others from starting, and the caller cannot tell. stop works the same way.
     */
    public void start() {
        try {
            onStart();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "start failed", e);
        }
    }

    public void stop() {
        try {
            onStop();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "stop failed", e);
        }
    }
}
