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

    /**
     * A CWMP fault as the body element of a SOAP envelope.
     */
    public static String faultXml(int faultCode, String faultString) {
        // The SOAP faultcode is always Client and the faultstring always "CWMP fault". The CWMP
        // code and text sit under detail.
        return "<soap:Fault><faultcode>Client</faultcode><faultstring>CWMP fault</faultstring><detail>"
                + "<cwmp:Fault><FaultCode>" + faultCode + "</FaultCode><FaultString>" + faultString
                + "</FaultString></cwmp:Fault></detail></soap:Fault>";
    }
}
