package com.zalverex.tm.cpe.core.manager.mode.autoconfig;

import android.util.Log;

import com.zalverex.tm.cpe.autoconfig.ModifiableObjectNode;

import java.util.Map;

/**
 * A node in the TR-069 devive data model, which represent a collection of leaf parameters and a set of multiple object that can be in the each row of a
 * table.<br>
 * It has a number of attributes.<br>
 * Different from class com.zalverex.tm.cpe.core.manager.mode.autoconfig.ObjectNode, LocalObjectNode delegates to a
 * com.zalverex.tm.cpe.autoconfig.ModifiableObjectNode.
 *
 */
public class LocalObjectNode extends ObjectNode {

    private static final long serialVersionUID = 2697235549501992735L;

    /**
     * Contains infomation of a object node, the set of all objects will form a data model, include the relationship between parent and child object.
     * 
     */

    protected ModifiableObjectNode mProxyObjectNode;

    /**
     * constructor with parameter.
     * 
     * @param node com.zalverex.tm.cpe.autoconfig.ModifiableObjectNode
     */
    public LocalObjectNode(final ModifiableObjectNode node) {
        mProxyObjectNode = node;
    }

    /**
     * get field value from its parameterNode according paramName.
     * 
     * @param paramName parameter name
     * @return String
     */
    protected String getStringValue(final String paramName) {
        // Null means either the wrapped node has no parameter map or the name is not in it;
        // callers cannot tell the two apart.
        String result = null;
        if (mProxyObjectNode.getParameterNode() != null) {
            ParameterNode node = mProxyObjectNode.getParameterNode().get(paramName);
            if (node != null) {
                result = node.getValue();
            }
        }
        return result;
    }

    /**
     * Returns the value for the specified parameter name as a Boolean, false if it is missing.
     * 
     * @param paramName parameter name
     * @return the boolean parameter value
     */
    protected Boolean getBooleanValue(final String paramName) {
        // Defaults to false, so a missing parameter, a missing value and any text other than
        // "true" (case ignored) all read as false.
        Boolean result = false;
        if (mProxyObjectNode.getParameterNode() != null) {
            ParameterNode node = mProxyObjectNode.getParameterNode().get(paramName);
            if (node != null) {
                String stringValue = node.getValue();
                if (stringValue != null) {
                    result = Boolean.parseBoolean(stringValue);
                }
            }
        }
        return result;
    }

    /**
     * get long value from it parameter value.
     * 
     * @param paramName parameter name
     * @return Long value
     */
    protected Long getLongValue(final String paramName) {
        // Unlike getIntValue, a non-numeric value is not caught here: Long.parseLong throws
        // NumberFormatException to the caller, and an empty string throws too.
        Long result = null;
        if (mProxyObjectNode.getParameterNode() != null) {
            ParameterNode node = mProxyObjectNode.getParameterNode().get(paramName);
            if (node != null) {
                String stringValue = node.getValue();
                if (stringValue != null) {
                    result = Long.parseLong(stringValue);
                }
            }
        }
        return result;
    }

    /**
     * Returns the value for the specified parameter name as an int.
     * 
     * @param paramName the name of the int parameter
     * @return the int parameter value
     */
    protected int getIntValue(final String paramName) {
        // Returns 0 for a missing parameter, an empty value or an unparsable one, so a stored 0
        // cannot be told apart from a failure.
        int result = 0;
        if (mProxyObjectNode.getParameterNode() != null) {
            ParameterNode node = mProxyObjectNode.getParameterNode().get(paramName);
            if (node != null) {
                String stringValue = node.getValue();
                if (stringValue != null && !stringValue.equals("")) {
                    try {
                        result = Integer.parseInt(stringValue);
                    } catch (Exception e) {
                        // Parse errors are only logged, and the method returns 0.
                        Log.d("LocalObjectNode", e.getMessage());
                    }
                }
            }
        }
        return result;
    }

    /**
     * The overrides below all forward to the wrapped node, so this node holds no data of its own
     * and reflects any change made to mProxyObjectNode.
     */
    @Override
    protected Map<String, ParameterNode> getParameterNode() {
        return mProxyObjectNode.getParameterNode();
    }

    @Override
    public int getMinEntries() {
        return mProxyObjectNode.getMinEntries();
    }

    @Override
    public int getMaxEntries() {
        return mProxyObjectNode.getMaxEntries();
    }

    @Override
    public String toSoapXml() {
        return mProxyObjectNode.toSoapXml();
    }

    @Override
    public boolean isValidate() {
        return mProxyObjectNode.isValidate();
    }
}
