// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal;

public class RuntimeCompilation {
    /**
     * Always false here, unlike the real check, which answers whether run-time compilation is
     * enabled.
     */
    public static boolean isEnabled() { return false; }
}
