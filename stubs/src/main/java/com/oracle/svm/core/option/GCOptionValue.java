// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

public class GCOptionValue {

    public static GCOptionValue G1;

    public Object getValue() {
        return null;
    }
}
