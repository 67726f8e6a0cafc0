/*
 * Adds the enterprise array copy foreign calls to native images built without the LLVM backend.
 * Before analysis, the target method of each descriptor in
 * SubstrateEnterpriseArrayCopyLookup.FOREIGN_CALLS is registered as an analysis root, so it stays
 * reachable even with no direct Java caller. When foreign calls are registered, the same
 * descriptors go to the foreign calls provider, and a SubstrateEnterpriseArrayCopyLookup instance
 * becomes the array copy delegate.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class ArrayCopyForeignCallsFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return !SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl impl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = impl.getMetaAccess();
        for (SnippetRuntime.SubstrateForeignCallDescriptor descriptor : SubstrateEnterpriseArrayCopyLookup.FOREIGN_CALLS) {
            // The cast relies on the meta access from the before-analysis access being an
            // AnalysisMetaAccess, which resolves descriptors to analysis methods.
            AnalysisMethod method = (AnalysisMethod) descriptor.findMethod(metaAccess);
            impl.registerAsRoot(method, true, "Array copy foreign calls, registered in " + ArrayCopyForeignCallsFeature.class);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(SubstrateEnterpriseArrayCopyLookup.FOREIGN_CALLS);
        foreignCalls.registerArrayCopyForeignCallsDelegate(new SubstrateEnterpriseArrayCopyLookup());
    }
}
