// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

public class ModuleSupport {

    /** Whether the image's classes come from a module path rather than a class path. */
    public static boolean modulePathBuild;

    public static enum Access {
        EXPORT,
        OPEN;
    }

    /**
     * Does nothing in this stub, so no package is exported or opened as the builder's would.
     */
    public static void accessModule(Object arg0, Module arg1, Module arg2, String arg3) {
    }

    public static void accessModuleByClass(Object arg0, Object arg1, Class arg2) {
    }
}
