package com.zalverex.tm.cpe.core.manager.mode.autoconfig;

/**
 * A leaf parameter of the data model.
 */
public class ParameterNode extends Node {
    private static final long serialVersionUID = 1L;

    protected String mValue;

    /**
     * A parameter is a string unless a subclass sets another syntax.
     */
    protected Syntax mSyntax = new Syntax("string");

    /**
     * False by default, so a parameter is read-only unless this is set.
     */
    protected boolean mWritable;

    public String getValue() {
        return mValue;
    }

    public Syntax getSyntax() {
        return mSyntax;
    }

    public boolean isWritable() {
        return mWritable;
    }
}
