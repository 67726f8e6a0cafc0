// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.deopt;

import org.graalvm.nativeimage.ImageSingletons;

/** Support for deoptimizing run-time compiled code, installed by the build when it needs it. */
public class DeoptimizationSupport {
    public static boolean enabled() {
        return ImageSingletons.contains(DeoptimizationSupport.class);
    }
}
