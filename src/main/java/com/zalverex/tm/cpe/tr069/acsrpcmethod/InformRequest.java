package com.zalverex.tm.cpe.tr069.acsrpcmethod;

import com.zalverex.tm.common.CommUtility;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Inform: the CPE's DeviceId, its events and parameters.
 */
public class InformRequest extends AcsRpcMethodRequest {

    /**
     * An event of the Inform, e.g. "0 BOOTSTRAP", with its command key.
     */
    public static class EventStruct {
        private String mEventCode;
        private String mCommandKey = "";

        public EventStruct() {
        }

        public EventStruct(String eventCode) {
            mEventCode = eventCode;
        }

        public String getEventCode() {
            return mEventCode;
        }

        public void setEventCode(String eventCode) {
            mEventCode = eventCode;
        }

        public String getCommandKey() {
            return mCommandKey;
        }

        public void setCommandKey(String commandKey) {
            // A null key is stored as empty, so the event is always written with an empty
            // CommandKey element rather than a missing one.
            mCommandKey = commandKey == null ? "" : commandKey;
        }
    }

    private String mManufacturer = "";
    private String mOui = "";
    private String mProductClass = "";
    private String mSerialNumber = "";
    private int mRetryCount;
    /**
     * Both lists are returned live by their getters, and callers fill them before toSoapXml. Each
     * arrayType length is the list size when the XML is built, so a list must not change during
     * the build.
     */
    private final List<EventStruct> mEvents = new ArrayList<EventStruct>();
    private final List<ParameterNode> mParameters = new ArrayList<ParameterNode>();

    public void setDeviceId(String manufacturer, String oui, String productClass, String serialNumber) {
        mManufacturer = manufacturer;
        mOui = oui;
        mProductClass = productClass;
        mSerialNumber = serialNumber;
    }

    public void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public List<EventStruct> getEvents() {
        return mEvents;
    }

    public List<ParameterNode> getParameters() {
        return mParameters;
    }

    @Override
    public String toSoapXml() {
        // Elements follow the Inform argument order. The arrayType length is the event count; for
        // example, two events give cwmp:EventStruct[2].
        StringBuilder xml = new StringBuilder("<cwmp:Inform><DeviceId><Manufacturer>").append(escape(mManufacturer))
                .append("</Manufacturer><OUI>").append(escape(mOui)).append("</OUI><ProductClass>")
                .append(escape(mProductClass)).append("</ProductClass><SerialNumber>").append(escape(mSerialNumber))
                .append("</SerialNumber></DeviceId><Event soapenc:arrayType=\"cwmp:EventStruct[")
                .append(mEvents.size()).append("]\">");
        for (EventStruct event : mEvents) {
            xml.append("<EventStruct><EventCode>").append(escape(event.getEventCode())).append("</EventCode><CommandKey>")
                    .append(escape(event.getCommandKey())).append("</CommandKey></EventStruct>");
        }
        // MaxEnvelopes is always 1. CurrentTime is read anew on every call, so rebuilding the XML
        // gives a fresh time.
        xml.append("</Event><MaxEnvelopes>1</MaxEnvelopes><CurrentTime>").append(CommUtility.getCurrentTime())
                .append("</CurrentTime><RetryCount>").append(mRetryCount)
                .append("</RetryCount><ParameterList soapenc:arrayType=\"cwmp:ParameterValueStruct[")
                .append(mParameters.size()).append("]\">");
        for (ParameterNode node : mParameters) {
            xml.append("<ParameterValueStruct><Name>").append(escape(node.getName())).append("</Name><Value>")
                    .append(escape(node.getValue())).append("</Value></ParameterValueStruct>");
        }
        return xml.append("</ParameterList></cwmp:Inform>").toString();
    }

    @Override
    public AcsRpcMethodResponse createResponse() {
        return new InformResponse();
    }

    /**
     * Escapes a text for an XML element.
     */
    public static String escape(String text) {
        // & is replaced first so the & of &lt; and &gt; is not escaped a second time; for example,
        // a<b&c gives a&lt;b&amp;c. A null text gives an empty element.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
