/*
 * Native-image feature, active only when the LLVM backend is off, that makes the copy stubs
 * available to compiled code. Before analysis, it installs an ArrayCopyDescriptors singleton and
 * marks the method behind each descriptor as an analysis root, so the stubs are reachable even
 * without direct callers. It then registers the same descriptor list as foreign calls. Both steps
 * read ArrayCopyDescriptors.allDescriptors, so a descriptor added there is handled by both.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

// registers the copy stubs as analysis roots and as foreign calls
@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class p implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        /*
         * The copy stubs are not used with the LLVM backend.
         */
        return !SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        /*
         * Register implementation of copy routines as roots.
         */
        ImageSingletons.add(ArrayCopyDescriptors.class, new ArrayCopyDescriptors());
        // The hosted implementation of the access is needed for getMetaAccess and registerAsRoot.
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = accessImpl.getMetaAccess();
        // Each descriptor's target method is looked up through the analysis meta access before
        // being rooted.
        for (SnippetRuntime.SubstrateForeignCallDescriptor descriptor : ArrayCopyDescriptors.allDescriptors) {
            accessImpl.registerAsRoot((AnalysisMethod) descriptor.findMethod(metaAccess), true);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // Registers the same list that was rooted above, so every rooted stub can be called as a
        // foreign call.
        foreignCalls.register(ArrayCopyDescriptors.allDescriptors);
    }
}
