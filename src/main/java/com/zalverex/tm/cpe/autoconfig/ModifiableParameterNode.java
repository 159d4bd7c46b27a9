package com.zalverex.tm.cpe.autoconfig;

import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.Syntax;

/**
 * A parameter node whose fields can be set.
 */
public class ModifiableParameterNode extends ParameterNode {
    private static final long serialVersionUID = 1L;

    public void setName(String name) {
        mName = name;
    }

    /**
     * Any value is taken unchecked against the syntax; AutoConfigComponent.set validates each
     * value before it calls this.
     */
    public void setValue(String value) {
        mValue = value;
    }

    public void setSyntax(Syntax syntax) {
        mSyntax = syntax;
    }

    public void setWritable(boolean writable) {
        mWritable = writable;
    }
}
