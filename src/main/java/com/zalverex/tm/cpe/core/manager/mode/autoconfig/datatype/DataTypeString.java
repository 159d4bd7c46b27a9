package com.zalverex.tm.cpe.core.manager.mode.autoconfig.datatype;

/**
 * string: any value.
 */
public class DataTypeString extends DataType {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isValid(String value) {
        // Rejects only null. An empty string is valid.
        return value != null;
    }
}
