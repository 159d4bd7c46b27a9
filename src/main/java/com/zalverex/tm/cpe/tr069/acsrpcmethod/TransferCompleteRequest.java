package com.zalverex.tm.cpe.tr069.acsrpcmethod;

import com.zalverex.tm.cpe.tr069.common.FaultStruct;

/**
 * TransferComplete: the end of a Download, with its fault if it failed.
 */
public class TransferCompleteRequest extends AcsRpcMethodRequest {
    private String mId;
    private String mCommandKey = "";
    private String mStartTime = "";
    private String mCompleteTime = "";
    private FaultStruct mFaultStruct;

    public void setId(String id) {
        mId = id;
    }

    public void setCommandKey(String commandKey) {
        mCommandKey = commandKey;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public void setCompleteTime(String completeTime) {
        mCompleteTime = completeTime;
    }

    public void setFaultStruct(FaultStruct faultStruct) {
        mFaultStruct = faultStruct;
    }

    @Override
    public String toSoapXml() {
        // Code 0 with an empty string stands for success. It is sent when there is no fault struct
        // or its code is null.
        int faultCode = 0;
        String faultString = "";
        // The code is checked for null before it is unboxed into the int, which would otherwise
        // throw.
        if (mFaultStruct != null && mFaultStruct.getFaultCode() != null) {
            faultCode = mFaultStruct.getFaultCode();
            faultString = mFaultStruct.getFaultString();
        }
        // The FaultStruct element is always written, even on success, between CommandKey and
        // StartTime.
        return "<cwmp:TransferComplete><CommandKey>" + InformRequest.escape(mCommandKey)
                + "</CommandKey><FaultStruct><FaultCode>" + faultCode + "</FaultCode><FaultString>"
                + InformRequest.escape(faultString) + "</FaultString></FaultStruct><StartTime>"
                + InformRequest.escape(mStartTime) + "</StartTime><CompleteTime>" + InformRequest.escape(mCompleteTime)
                + "</CompleteTime></cwmp:TransferComplete>";
    }

    @Override
    public AcsRpcMethodResponse createResponse() {
        return new TransferCompleteResponse();
    }
}
