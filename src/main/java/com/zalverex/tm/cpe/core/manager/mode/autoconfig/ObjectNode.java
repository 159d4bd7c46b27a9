package com.zalverex.tm.cpe.core.manager.mode.autoconfig;

import java.util.Map;

/**
 * An object of the data model: a collection of parameters.
 */
public abstract class ObjectNode extends Node {
    private static final long serialVersionUID = 1L;

    /**
     * Protected, so only subclasses and this package reach the parameters directly.
     */
    protected abstract Map<String, ParameterNode> getParameterNode();

    public abstract int getMinEntries();

    public abstract int getMaxEntries();

    /**
     * The object's parameters as CWMP ParameterValueStruct elements.
     */
    public abstract String toSoapXml();

    /**
     * True when each parameter's value fits its type.
     */
    public abstract boolean isValidate();
}
