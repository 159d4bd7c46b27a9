package com.zalverex.tm.cpe.tr069.cperpcmethod;

import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of SetParameterValues.
 */
public class ParameterValuesArgs extends CpeRpcMethodRequestArgs {
    /**
     * The list is returned live for the caller to fill. The parameter key is empty until set, and
     * setting null stores null.
     */
    private final List<ParameterNode> mParameterList = new ArrayList<ParameterNode>();
    private String mParameterKey = "";

    public List<ParameterNode> getParameterList() {
        return mParameterList;
    }

    public String getParameterKey() {
        return mParameterKey;
    }

    public void setParameterKey(String parameterKey) {
        mParameterKey = parameterKey;
    }
}
