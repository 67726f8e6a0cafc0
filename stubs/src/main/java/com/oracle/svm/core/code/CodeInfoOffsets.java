// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class CodeInfoOffsets {
    public static Object objectFields() { return null; }
    public static Object state() { return null; }
    public static Object gcData() { return null; }
    public static Object frameInfoObjectConstants() { return null; }
    public static Object frameInfoSourceClasses() { return null; }
    public static Object frameInfoSourceMethodNames() { return null; }
    public static Object frameInfoNames() { return null; }
    public static Object deoptimizationObjectConstants() { return null; }
    public static Object stackReferenceMapEncoding() { return null; }
    public static Object codeStart() { return null; }
    public static Object codeConstantsReferenceMapEncoding() { return null; }
    public static Object codeConstantsReferenceMapIndex() { return null; }
    public static Object areAllObjectsInImageHeap() { return null; }
    public static int objectConstants() {
        throw new UnsupportedOperationException("code info is laid out only by the builder");
    }
}
