package com.zalverex.tm.cpe.tr069.cperpcmethod;

/**
 * What the CPE answers to an RPC of the ACS.
 */
public abstract class CpeRpcMethodResponse {
    private String mId;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * The response as the body element of a SOAP envelope.
     */
    public abstract String toSoapXml();
}
