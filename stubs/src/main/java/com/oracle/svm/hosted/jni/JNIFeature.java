// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.jni;

public class JNIFeature implements com.oracle.svm.core.feature.InternalFeature {

    protected void registerSingletons() {
    }
}
