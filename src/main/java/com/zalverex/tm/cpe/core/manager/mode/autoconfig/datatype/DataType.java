package com.zalverex.tm.cpe.core.manager.mode.autoconfig.datatype;

import java.io.Serializable;

/**
 * A TR-069 data type.
 */
public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * True when the value is one of this type.
     */
    public abstract boolean isValid(String value);

    /**
     * Matching is exact and case-sensitive. Any other name gives the string type, which accepts
     * every non-null value.
     */
    public static DataType forName(String typeName) {
        if ("boolean".equals(typeName)) {
            return new DataTypeBoolean();
        } else if ("unsignedInt".equals(typeName)) {
            return new DataTypeUnsignedInt();
        }
        return new DataTypeString();
    }
}
