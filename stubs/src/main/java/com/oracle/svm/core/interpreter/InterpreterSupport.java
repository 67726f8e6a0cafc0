// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.interpreter;

import org.graalvm.nativeimage.ImageSingletons;

/** The interpreter that an image may include; present when its support is registered. */
public class InterpreterSupport {

    public static boolean isEnabled() {
        return ImageSingletons.contains(InterpreterSupport.class);
    }
}
