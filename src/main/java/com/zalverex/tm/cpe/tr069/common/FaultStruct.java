package com.zalverex.tm.cpe.tr069.common;

import android.util.Log;

import com.zalverex.tm.cpe.tr069.acsrpcmethod.AcsRpcMethodResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fault structure, used for returning fault info.
 */
public class FaultStruct extends AcsRpcMethodResponse {
	
	/**
	 * digest validated failed.
	 */
    public static final int FAULTCODE_DIGEST_FAILED = 8843;

	/**
	 * LockScreen fault code
	 */
    public static final int FAULTCODE_LOCK_SCREEN = 8844;

	/**
	 * Invalid Mac or factory.
	 */
    public static final int FAULTCODE_INVALID_MAC_OR_FACTORY = 8845;
    
	/**
	 * Just lock
	 */
    public static final int FAULTCODE_JUST_LOCK = 8846;

    /**
     * Uninstall App failed
     */
    public static final int FAULTCODE_UNINSTALL_FAILED = 8847;
    
    /**
     * SNAuth failed msg
     */
    public static final int FAULTCODE_SN_AUTH_FAILED = 8848;
    /**
     * productClass validate failed code
     */
    public static final int FAULTCODE_PRODUCTCLASS_VALIDATE_FAILED = 8849;
    /**
     * Download file failed.
     */
    public static final int FAULTCODE_DOWNLOAD_FAILED = 9800;
    /**
     * Install file failed.
     */
    public static final int FAULTCODE_INSTALL_FAILED = 9801;

    private static final String TAG = "FaultStruct";

    private Integer mFaultCode;

    private String mFaultString;

    /**
     * The empty constructor
     */
    public FaultStruct() {
    }

    /**
     * Provide the soap xml message for parsing [to build a struct object]
     * 
     * @param soapXml soap xml message
     */
    public FaultStruct(String soapXml) {
        // Parse failures are only printed, so the object can still be built with null code and
        // string.
        try {
            parseSoapXml(soapXml);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get fault code.
     * 
     * @return fault code
     */
    public Integer getFaultCode() {
        return mFaultCode;
    }

    /**
     * Set fault code. See <code>FAULTCODE_XXX</code>
     * 
     * @param faultCode fault code
     */
    public void setFaultCode(Integer faultCode) {
        this.mFaultCode = faultCode;
    }

    /**
     * Get human readable fault string.
     * 
     * @return fault string
     */
    public String getFaultString() {
        return mFaultString;
    }

    /**
     * Set human readable fault string.
     * 
     * @param faultString fault string
     */
    public void setFaultString(String faultString) {
        this.mFaultString = faultString;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "FaultStruct [faultCode=" + mFaultCode + ", faultString=" + mFaultString + "]";
    }

    /*
     * (non-Javadoc)
     * @see com.zalverex.tm.cpe.tr069.acsrpcmethod.AcsRpcMethodResponse#parseSoapXml(java.lang.String)
     */
    @Override
    public void parseSoapXml(String soapXml) throws SAXException, IOException, ParserConfigurationException {
        // Each call builds a fresh factory, so parser settings never leak between calls.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // reject DTDs so external entities cannot be resolved
        try {
            // Turning on this feature rejects any DOCTYPE; a parser without it throws, and parsing
            // goes on with entity expansion off as the only guard.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        factory.setExpandEntityReferences(false);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Bytes are encoded as UTF-8 before parsing; a null soapXml throws here and is not
            // caught.
            Document doc = builder.parse(new ByteArrayInputStream(soapXml.getBytes("UTF-8")));
            // get fault code
            NodeList faultCodeNodes = doc.getElementsByTagName("FaultCode");
            try {
                // A missing element, empty text or non-numeric value lands in the catch and leaves
                // mFaultCode as it was, null if never set.
                mFaultCode = Integer.parseInt(faultCodeNodes.item(0).getFirstChild()
                        .getNodeValue());
            } catch (Exception e) {
                // The empty string keeps the log call from getting null when the exception has no
                // message.
                Log.e(TAG, e.getMessage() + "");
            }
            // get fault string
            NodeList faultStringNodes = doc.getElementsByTagName("FaultString");
            // Handled apart from the code, so a bad fault code still lets the string be read.
            try {
                mFaultString = faultStringNodes.item(0).getFirstChild().getNodeValue();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() + "");
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw e;
        } catch (SAXException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
