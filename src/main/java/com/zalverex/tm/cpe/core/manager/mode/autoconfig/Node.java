package com.zalverex.tm.cpe.core.manager.mode.autoconfig;

import java.io.Serializable;

/**
 * A node of the TR-069 data model.
 */
public abstract class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set by subclasses. getName returns it as it is, and null when it was never set.
     */
    protected String mName;

    /**
     * The node's full path, e.g. Device.ManagementServer.URL.
     */
    public String getName() {
        return mName;
    }
}
