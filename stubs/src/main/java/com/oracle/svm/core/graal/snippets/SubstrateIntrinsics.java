// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import com.oracle.svm.core.hub.DynamicHub;

public class SubstrateIntrinsics {
    public static class Any {
    }

    /** The hub of a non-null object. */
    public static DynamicHub loadHub(Object object) {
        return DynamicHub.fromClass(object.getClass());
    }
}
