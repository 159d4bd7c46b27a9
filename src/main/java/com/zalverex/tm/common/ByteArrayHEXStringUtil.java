package com.zalverex.tm.common;

/**
 * Bytes as a hex string.
 */
public class ByteArrayHEXStringUtil {

    /**
     * Two upper-case hex digits per byte, in order.
     */
    public static String ByteArrayToHEXString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask makes each argument 0 to 255, so the byte -1 comes out as "FF".
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
