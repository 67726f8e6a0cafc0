// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.common.meta;

public class MethodVariant {

    public static interface MethodVariantKey {
    }
}
