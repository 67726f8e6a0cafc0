// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class StaticFieldsSupport {
    /**
     * Both give null in this stub; the real methods return the arrays holding the static fields.
     */
    public static Object getStaticObjectFields() { return null; }
    public static Object getStaticPrimitiveFields() { return null; }
}
