package com.zalverex.tm.cpe.core.manager.mode.autoconfig;

import com.zalverex.tm.cpe.core.manager.mode.autoconfig.datatype.DataType;

import java.io.Serializable;

/**
 * The type of a parameter.
 */
public class Syntax implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DataType mDataType;

    /**
     * @param typeName the TR-069 type name: boolean, string, int or unsignedInt
     */
    public Syntax(String typeName) {
        // Names other than boolean and unsignedInt, int and null included, give the string type.
        mDataType = DataType.forName(typeName);
    }

    public DataType getDataType() {
        return mDataType;
    }
}
