package com.zalverex.tm.cpe.tr069.cperpcmethod;

/**
 * The arguments of an RPC that the ACS calls on the CPE.
 */
public class CpeRpcMethodRequestArgs {
    /**
     * Null until setId is called; there is no default.
     */
    private String mId;

    /**
     * The cwmp:ID of the request.
     */
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
