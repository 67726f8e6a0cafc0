// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import org.graalvm.nativeimage.impl.RuntimeReflectionSupport;

public class PreserveOptionsSupport {

    public static void registerType(RuntimeReflectionSupport arg0, Object arg1) {
    }
}
