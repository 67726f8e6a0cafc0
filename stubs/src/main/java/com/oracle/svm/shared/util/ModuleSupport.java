// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

public class ModuleSupport {

    public static enum Access {
        EXPORT,
        OPEN;
    }

    public static void accessModule(Object arg0, Module arg1, Module arg2, String arg3) {
    }

    public static void accessModuleByClass(Object arg0, Object arg1, Class arg2) {
    }
}
