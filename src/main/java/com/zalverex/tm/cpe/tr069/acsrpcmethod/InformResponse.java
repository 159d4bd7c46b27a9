package com.zalverex.tm.cpe.tr069.acsrpcmethod;

/**
 * InformResponse of the ACS.
 */
public class InformResponse extends AcsRpcMethodResponse {
    private int mMaxEnvelopes = 1;

    @Override
    public void parseSoapXml(String soapXml) {
        // Without MaxEnvelopes the default of 1 stays. The text is trimmed before parsing, so " 2
        // " gives 2.
        int start = soapXml.indexOf("<MaxEnvelopes>");
        if (start >= 0) {
            int end = soapXml.indexOf("</MaxEnvelopes>", start);
            mMaxEnvelopes = Integer.parseInt(soapXml.substring(start + "<MaxEnvelopes>".length(), end).trim());
        }
    }

    @Override
    public String toString() {
        return "InformResponse [maxEnvelopes=" + mMaxEnvelopes + "]";
    }
}
