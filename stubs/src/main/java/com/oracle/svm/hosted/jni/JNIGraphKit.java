// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.jni;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.UnwindNode;

public class JNIGraphKit {

    public ValueNode createInt(int arg0) {
        return null;
    }

    public Object getConstantReflection() {
        return null;
    }

    public void thenPart() {
    }

    public Object getMetaAccess() {
        return null;
    }

    public Object getGraph() {
        return null;
    }

    public Object getFrameState() {
        return null;
    }

    public Object bci() {
        return null;
    }

    public void endIf() {
    }

    public Object unique(Object arg0) {
        return null;
    }
    public void startIf(LogicNode arg0, Object arg1) {}
    public void append(UnwindNode arg0) {}
    public ValueNode unboxHandle(ValueNode arg0) { return null; }
    public Object getAssumptions() { return null; }
    public ValueNode getFieldOffsetFromId(ValueNode arg0) { return null; }
    public ValueNode boxObjectInLocalHandle(ValueNode arg0) { return null; }
    public void elsePart() {}

    public ValueNode createInvokeWithExceptionAndUnwind(Class arg0, String arg1, Object arg2) {
        return null;
    }
}
