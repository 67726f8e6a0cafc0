/*
 * Keeps packages whose names start with com.oracle.svm.enterprise.profiling out of snapshot
 * scanning; every other package is scanned.
 */
package com.oracle.svm.enterprise.hosted.layeredimage;

import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.heap.SVMImageLayerSnapshotUtil;

public class ScanFilteringSnapshotUtil extends SVMImageLayerSnapshotUtil {

    public ScanFilteringSnapshotUtil(ImageClassLoader loader) {
        super(loader);
    }

    @Override
    protected boolean shouldScanPackage(String pkg) {
        return !pkg.startsWith("com.oracle.svm.enterprise.profiling");
    }

}
