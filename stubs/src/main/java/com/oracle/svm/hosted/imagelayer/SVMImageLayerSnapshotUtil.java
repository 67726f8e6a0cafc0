// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

import com.oracle.svm.hosted.ImageClassLoader;

public class SVMImageLayerSnapshotUtil {
    public SVMImageLayerSnapshotUtil(ImageClassLoader arg0) {
    }


    protected boolean shouldScanPackage(String packageName) {
        return false;
    }
}
