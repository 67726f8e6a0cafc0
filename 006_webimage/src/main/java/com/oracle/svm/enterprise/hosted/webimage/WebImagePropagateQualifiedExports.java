/*
 * Runs as a class loader post-processing step. It takes both module names at run time from one
 * class in each module, then asks the loader support to propagate qualified exports from the first
 * module to the second.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.hosted.NativeImageClassLoaderPostProcessing;
import com.oracle.svm.hosted.NativeImageClassLoaderSupport;

/**
 * Propagates the qualified exports of the module containing {@link SubstrateOptions} to this
 * module.
 */
public class WebImagePropagateQualifiedExports implements NativeImageClassLoaderPostProcessing {
    @Override
    public void apply(NativeImageClassLoaderSupport nativeImageClassLoaderSupport) {
        // Because the names come from classes, renaming either module needs no change here.
        String fromTargetModuleName = SubstrateOptions.class.getModule().getName();
        String toTargetModuleName = EnterpriseWebImageFeature.class.getModule().getName();
        nativeImageClassLoaderSupport.propagateQualifiedExports(fromTargetModuleName, toTargetModuleName);
    }
}
