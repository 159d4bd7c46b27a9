package com.zalverex.tm.cpe.core.manager.mode.autoconfig.datatype;

/**
 * unsignedInt: 0 to 4294967295.
 */
public class DataTypeUnsignedInt extends DataType {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isValid(String value) {
        try {
            // Parsed as a long so 4294967295 fits. Null or non-numeric text counts as invalid.
            long number = Long.parseLong(value);
            return number >= 0 && number <= 0xffffffffL;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
