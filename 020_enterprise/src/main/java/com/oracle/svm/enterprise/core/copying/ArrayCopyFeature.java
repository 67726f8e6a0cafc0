/*
 * Wires the array-copy stubs into a native image build when the LLVM backend is not in use. Before
 * points-to analysis, it marks the target method of each ArrayCopyStubs foreign-call descriptor as
 * an analysis root. Later, registerForeignCalls registers those same descriptors and installs an
 * ArrayCopyStubs instance as the array-copy delegate. Rooting them keeps the stub methods
 * reachable even though no ordinary Java call leads to them.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.layeredimagesingleton.FeatureSingleton;
import com.oracle.svm.core.layeredimagesingleton.UnsavedSingleton;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class ArrayCopyFeature implements InternalFeature, FeatureSingleton, UnsavedSingleton {
    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // With the LLVM backend enabled, the feature is left out of the configuration, so neither
        // its rooting nor its registration happens.
        return !SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        // The cast exposes the hosted analysis API, which offers getMetaAccess and registerAsRoot
        // beyond the plain Feature interface.
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = accessImpl.getMetaAccess();
        for (SnippetRuntime.SubstrateForeignCallDescriptor d : ArrayCopyStubs.foreignCalls) {
            // Each descriptor is resolved to its analysis method and registered as a root; the
            // string records why the method is reachable.
            accessImpl.registerAsRoot((AnalysisMethod) d.findMethod(metaAccess), true,
                            "Array copy foreign calls, registered in " + ArrayCopyFeature.class);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(ArrayCopyStubs.foreignCalls);
        // Besides registering the descriptors, this makes an ArrayCopyStubs object the provider's
        // delegate for array-copy foreign calls.
        foreignCalls.registerArrayCopyForeignCallsDelegate(new ArrayCopyStubs());
    }
}
