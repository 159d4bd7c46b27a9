package com.zalverex.tm.cpe.tr069.acsrpcmethod;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * What the ACS answers to a request of the CPE.
 */
public abstract class AcsRpcMethodResponse {

    /**
     * Reads the response out of the ACS's SOAP envelope.
     */
    public abstract void parseSoapXml(String soapXml) throws SAXException, IOException, ParserConfigurationException;
}
