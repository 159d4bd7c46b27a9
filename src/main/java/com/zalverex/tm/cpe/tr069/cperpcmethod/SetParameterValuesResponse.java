package com.zalverex.tm.cpe.tr069.cperpcmethod;

/**
 * SetParameterValuesResponse: status 0 (applied) or 1 (applied on reboot). A CWMP fault code
 * (9000 and up) as status is answered as that SOAP Fault.
 */
public class SetParameterValuesResponse extends CpeRpcMethodResponse {
    private int mStatus;

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public String toSoapXml() {
        // Any status of 9000 or more becomes a SOAP Fault with that code, e.g. 9005. Lower values,
        // negatives included, go out as Status.
        if (mStatus >= 9000) {
            return faultXml(mStatus, "SetParameterValues fault");
        }
        return "<cwmp:SetParameterValuesResponse><Status>" + mStatus + "</Status></cwmp:SetParameterValuesResponse>";
    }
}
