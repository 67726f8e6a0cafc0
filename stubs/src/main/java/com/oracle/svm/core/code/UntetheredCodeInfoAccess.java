// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class UntetheredCodeInfoAccess {
    /**
     * Always false in this stub; the real method tells from the state of the code information
     * whether it is alive.
     */
    public static boolean isAlive(UntetheredCodeInfo arg0) { return false; }

    /** Whether the code was built into the image rather than compiled at run time. */
    public static boolean isAOTImageCode(UntetheredCodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    /** The tether of code information that the caller keeps alive some other way. */
    public static Object getTetherUnsafe(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }
}
