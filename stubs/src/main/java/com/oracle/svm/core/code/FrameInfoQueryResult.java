// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

/** A frame at an instruction pointer: its method and bytecode index. */
public class FrameInfoQueryResult {
    private int sourceMethodId;
    private String sourceClassName;
    private String sourceMethodName;
    private int bci;

    public int getSourceMethodId() {
        return sourceMethodId;
    }

    public String getSourceClassName() {
        return sourceClassName;
    }

    public String getSourceMethodName() {
        return sourceMethodName;
    }

    public int getBci() {
        return bci;
    }
}
