package com.zalverex.tm.cpe.tr069.acsrpcmethod;

/**
 * The outcome of a call to the ACS: its response, or a FaultStruct (null when the ACS could not
 * be reached).
 */
public interface AcsRpcMethodCallback {

    /**
     * Receives the ACS's answer when the call went through; failed calls go to onFailed instead.
     */
    void onResponse(AcsRpcMethodResponse response);

    void onFailed(AcsRpcMethodResponse response);
}
