package com.zalverex.tm.cpe.autoconfig;

import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ObjectNode;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.InformRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object node that holds its parameters, keyed by their last name part.
 */
public class ModifiableObjectNode extends ObjectNode {
    private static final long serialVersionUID = 1L;

    private final Map<String, ParameterNode> mParameters = new LinkedHashMap<String, ParameterNode>();

    public ModifiableObjectNode(String name) {
        mName = name;
    }

    @Override
    public Map<String, ParameterNode> getParameterNode() {
        return mParameters;
    }

    /**
     * A minimum and a maximum of 1 make this a single-instance object.
     */
    @Override
    public int getMinEntries() {
        return 1;
    }

    @Override
    public int getMaxEntries() {
        return 1;
    }

    @Override
    public String toSoapXml() {
        // Only the ParameterValueStruct elements are written, in insertion order, with names and
        // values escaped. An object with no parameters gives an empty string.
        StringBuilder xml = new StringBuilder();
        for (ParameterNode node : mParameters.values()) {
            xml.append("<ParameterValueStruct><Name>").append(InformRequest.escape(node.getName()))
                    .append("</Name><Value>").append(InformRequest.escape(node.getValue()))
                    .append("</Value></ParameterValueStruct>");
        }
        return xml.toString();
    }

    @Override
    public boolean isValidate() {
        // One invalid value makes the whole object invalid. An object with no parameters is valid.
        for (ParameterNode node : mParameters.values()) {
            if (!node.getSyntax().getDataType().isValid(node.getValue())) {
                return false;
            }
        }
        return true;
    }
}
