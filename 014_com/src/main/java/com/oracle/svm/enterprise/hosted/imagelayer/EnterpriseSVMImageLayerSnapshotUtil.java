/*
 * Narrows the snapshot utility's package scan by skipping every package whose name starts with the
 * enterprise profiling prefix; all other packages are scanned.
 */
package com.oracle.svm.enterprise.hosted.imagelayer;

import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerSnapshotUtil;

public class EnterpriseSVMImageLayerSnapshotUtil extends SVMImageLayerSnapshotUtil {

    public EnterpriseSVMImageLayerSnapshotUtil(ImageClassLoader imageClassLoader) {
        super(imageClassLoader);
    }

    /**
     * Because startsWith is a prefix test, subpackages of the profiling package are skipped too.
     */
    @Override
    protected boolean shouldScanPackage(String packageName) {
        // Profiling classes are excluded from scanning.
        return !packageName.startsWith("com.oracle.svm.enterprise.profiling");
    }
}
