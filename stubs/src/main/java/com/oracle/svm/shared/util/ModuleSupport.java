// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

public class ModuleSupport {

    public static enum Access {
        EXPORT,
        OPEN;
    }
}
