// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class CodeInfoOffsets {
    /** The offsets of the fields of a code info in its raw memory: one word each, in this order. */
    public static int objectFields() { return offset(0); }
    public static int state() { return offset(1); }
    public static int gcData() { return offset(2); }
    public static int frameInfoObjectConstants() { return offset(3); }
    public static int frameInfoSourceClasses() { return offset(4); }
    public static int frameInfoSourceMethodNames() { return offset(5); }
    public static int frameInfoNames() { return offset(6); }
    public static int deoptimizationObjectConstants() { return offset(7); }
    public static int stackReferenceMapEncoding() { return offset(8); }
    public static int codeStart() { return offset(9); }
    public static int codeConstantsReferenceMapEncoding() { return offset(10); }
    public static int codeConstantsReferenceMapIndex() { return offset(11); }
    public static int areAllObjectsInImageHeap() { return offset(12); }

    private static int offset(int index) {
        return index * com.oracle.svm.core.config.ConfigurationValues.getTarget().wordSize;
    }

    public static int objectConstants() {
        throw new UnsupportedOperationException("code info is laid out only by the builder");
    }
}
