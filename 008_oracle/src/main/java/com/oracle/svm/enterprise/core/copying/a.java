/*
 * Feature that makes the primitive array copy foreign calls usable in the image. Before analysis,
 * each descriptor's method is registered as an analysis root. When foreign calls are registered,
 * the same descriptors are registered and a PrimitiveArrayCopyLookup is installed as the array
 * copy delegate. Both hooks iterate the same PrimitiveArrayCopyLookup.allDescriptors list, so
 * every registered foreign call also has its method analyzed.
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

import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.InternalPlatform;

/**
 * Registers the array copy foreign calls and marks their methods as analysis roots.
 */
@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class a implements InternalFeature {

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // The feature is left out entirely when the LLVM backend is used, so none of its hooks run
        // in that configuration.
        return !SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl config = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = config.getMetaAccess();
        // Each descriptor's method is resolved through the analysis meta access and cast to
        // AnalysisMethod; registering it as a root makes analysis include the method.
        for (SnippetRuntime.SubstrateForeignCallDescriptor desc : PrimitiveArrayCopyLookup.allDescriptors) {
            config.registerAsRoot((AnalysisMethod) desc.findMethod(metaAccess), true);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(PrimitiveArrayCopyLookup.allDescriptors);
        // The delegate is a new PrimitiveArrayCopyLookup instance, registered after the descriptor
        // list itself.
        foreignCalls.registerArrayCopyForeignCallsDelegate(new PrimitiveArrayCopyLookup());
    }
}
