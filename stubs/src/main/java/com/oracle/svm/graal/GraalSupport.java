// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal;

import com.oracle.svm.core.graal.meta.RuntimeConfiguration;

/** The compiler configuration used for compilations at image run time. */
public class GraalSupport {
    public static RuntimeConfiguration getRuntimeConfig() {
        throw new UnsupportedOperationException("the run-time compiler configuration exists only in a built image");
    }
}
