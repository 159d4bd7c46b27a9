package com.zalverex.tm.cpe.core.manager.mode.autoconfig.datatype;

/**
 * boolean: 0, 1, false or true.
 */
public class DataTypeBoolean extends DataType {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isValid(String value) {
        // 0 and 1 must match exactly. true and false match in any case.
        return "0".equals(value) || "1".equals(value) || "true".equalsIgnoreCase(value)
                || "false".equalsIgnoreCase(value);
    }
}
