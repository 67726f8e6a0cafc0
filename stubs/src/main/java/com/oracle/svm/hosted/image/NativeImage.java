// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

public class NativeImage {

    public void markCGlobalDataSymbolReferenceRelocation(Object arg0, String arg1) {
    }
}
