// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.common.meta;

public interface MethodVariant {

    /** Whether this is the method itself rather than one of its variants. */
    boolean isOriginalMethod();


    public static interface MethodVariantKey {
    }
}
