/*
 * Build-time feature, registered automatically on native platforms, that sets up the raw copy
 * foreign calls. Before analysis it installs a SubstrateEnterpriseRawMemCopyForeignCalls singleton
 * and marks the method behind each descriptor in FOREIGN_CALLS as an analysis root. The same
 * descriptors are then registered with the foreign calls provider.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.common.meta.MethodVariant;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class RawMemCopyForeignCallsFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // The feature is left out when the LLVM backend is in use.
        return SubstrateOptions.useLLVMBackend() == false;
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        ImageSingletons.add(SubstrateEnterpriseRawMemCopyForeignCalls.class, new SubstrateEnterpriseRawMemCopyForeignCalls());
        FeatureImpl.BeforeAnalysisAccessImpl impl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = impl.getMetaAccess();
        for (SnippetRuntime.SubstrateForeignCallDescriptor descriptor : SubstrateEnterpriseRawMemCopyForeignCalls.FOREIGN_CALLS) {
            AnalysisMethod method = (AnalysisMethod) descriptor.findMethod(metaAccess);
            // Each descriptor is resolved to its analysis method and registered as an invoked
            // root, so analysis keeps it even though calls to it appear only after lowering.
            impl.registerAsRoot(method, true, "Raw memory copy foreign calls, registered in " + RawMemCopyForeignCallsFeature.class, new MethodVariant.MethodVariantKey[0]);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // Registers the same FOREIGN_CALLS array that was rooted before analysis.
        foreignCalls.register(SubstrateEnterpriseRawMemCopyForeignCalls.FOREIGN_CALLS);
    }
}
