package com.zalverex.tm.cpe.tr069.acsrpcmethod;

/**
 * A request of the CPE to the ACS.
 */
public abstract class AcsRpcMethodRequest {

    /**
     * The request as the body element of a SOAP envelope.
     */
    public abstract String toSoapXml();

    /**
     * An empty response of this request's kind, for the agent to parse the ACS's answer into.
     */
    public abstract AcsRpcMethodResponse createResponse();
}
