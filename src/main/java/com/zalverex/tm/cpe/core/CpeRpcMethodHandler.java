package com.zalverex.tm.cpe.core;

import com.zalverex.tm.cpe.tr069.cperpcmethod.CpeRpcMethodRequestArgs;
import com.zalverex.tm.cpe.tr069.cperpcmethod.CpeRpcMethodResponse;

/**
 * Handles one RPC method that the ACS calls on the CPE.
 */
public abstract class CpeRpcMethodHandler {
    protected CpeContext mContext;

    protected abstract CpeRpcMethodResponse handleCpeRpcMethodRequest(CpeRpcMethodRequestArgs requestArgs);

    protected abstract void postHandleCpeRpcMethod(CpeRpcMethodRequestArgs requestArgs,
            CpeRpcMethodResponse methodResponse);

    /**
     * Handles a request of the session and gives the response to post.
     */
    public CpeRpcMethodResponse handle(CpeRpcMethodRequestArgs requestArgs) {
        CpeRpcMethodResponse response = handleCpeRpcMethodRequest(requestArgs);
        // The post step always runs after the request step, gets its response, and sees the same
        // object that is then returned for the session to post.
        postHandleCpeRpcMethod(requestArgs, response);
        return response;
    }
}
