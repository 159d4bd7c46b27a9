/*
 * Checked exception for SASL failures, carrying a message and optionally the throwable that caused
 * it.
 */
package org.apache.mina.proxy;

/**
 * A SASL Exception.
 * 
 */
public class SaslException extends Exception {
    private static final long serialVersionUID = 1L;

    public SaslException(String message) {
        super(message);
    }

    public SaslException(String message, Throwable ex) {
        super(message, ex);
    }
}
