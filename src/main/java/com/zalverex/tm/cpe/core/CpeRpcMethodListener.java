package com.zalverex.tm.cpe.core;

import java.util.Map;

/**
 * Listens to a CPE RPC method broadcast. A parameter listener gets the changed parameters that it
 * names, with their values; the other kind gets the RPC's arguments, keyed by their position.
 */
public abstract class CpeRpcMethodListener {
    private final String mAction;
    private final boolean mParameter;
    private final String[] mNames;

    /**
     * Defaults to a parameter listener.
     */
    public CpeRpcMethodListener(String action, String[] names) {
        this(action, true, names);
    }

    public CpeRpcMethodListener(String action, boolean parameter, String[] names) {
        mAction = action;
        mParameter = parameter;
        mNames = names;
    }

    public String getAction() {
        return mAction;
    }

    public boolean isParameter() {
        return mParameter;
    }

    /**
     * Returns the array itself, not a copy, so changes to it show in this listener.
     */
    public String[] getNames() {
        return mNames;
    }

    /**
     * Which maps a listener gets is decided by isParameter.
     */
    public abstract void onReceive(Map<String, String> changedMaps, String parameterKey, String taskId);
}
