/*
 * On module-path builds, calls propagateQualifiedExports from the module of SubstrateOptions to
 * the module of class b. On class-path builds it does nothing.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.hosted.NativeImageClassLoaderPostProcessing;
import com.oracle.svm.hosted.NativeImageClassLoaderSupport;
import com.oracle.svm.util.ModuleSupport;

public class ModulePathClassLoaderPostProcessing implements NativeImageClassLoaderPostProcessing {
    @Override
    public void apply(NativeImageClassLoaderSupport classLoaderSupport) {
        if (ModuleSupport.modulePathBuild) {
            classLoaderSupport.propagateQualifiedExports(SubstrateOptions.class.getModule().getName(), b.class.getModule().getName());
        }
    }
}
