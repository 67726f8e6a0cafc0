// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import java.util.Set;

public class NativeImageGeneratorRunner {

    public static Set<Module> getNativeImageBuilderModules() {
        return null;
    }
}
