// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

public class SVMImageLayerSnapshotUtil {

    protected boolean shouldScanPackage(String packageName) {
        return false;
    }
}
