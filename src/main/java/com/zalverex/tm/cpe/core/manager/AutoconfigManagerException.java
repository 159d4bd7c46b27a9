package com.zalverex.tm.cpe.core.manager;

/**
 * A data-model failure with its CWMP fault code (9005 unknown name, 9007 bad value, 9008 not
 * writable).
 */
public class AutoconfigManagerException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int INVALID_PARAMETER_NAME = 9005;
    public static final int INVALID_PARAMETER_VALUE = 9007;
    public static final int NON_WRITABLE_PARAMETER = 9008;

    /**
     * One of the constants above or any other code the caller passes. The constructor does not
     * check it.
     */
    private final int mErrorCode;

    public AutoconfigManagerException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
