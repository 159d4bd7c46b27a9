package com.zalverex.tm.cpe.tr069.cperpcmethod;

/**
 * DownloadResponse: status 1, the download is done later and its end told by TransferComplete,
 * so both times are the unknown time.
 */
public class DownloadResponse extends CpeRpcMethodResponse {
    private static final String UNKNOWN_TIME = "0001-01-01T00:00:00Z";

    @Override
    public String toSoapXml() {
        // The body never varies: every Download gets the same XML, whatever its arguments.
        return "<cwmp:DownloadResponse><Status>1</Status><StartTime>" + UNKNOWN_TIME + "</StartTime><CompleteTime>"
                + UNKNOWN_TIME + "</CompleteTime></cwmp:DownloadResponse>";
    }
}
