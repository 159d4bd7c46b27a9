package com.zalverex.tm.cpe.tr069.acsrpcmethod;

/**
 * TransferCompleteResponse of the ACS; it has no arguments.
 */
public class TransferCompleteResponse extends AcsRpcMethodResponse {

    /**
     * Nothing is read, so any body is accepted.
     */
    @Override
    public void parseSoapXml(String soapXml) {
    }
}
