/*
 * Automatic AMD64 feature, active only without the LLVM backend, that wires the
 * PrimitiveArrayCopyStubs stubs into the image. Before analysis it marks each stub method as
 * compiled. When foreign calls are registered, it registers their descriptors and installs a
 * PrimitiveArrayCopyStubs instance as the delegate that resolves array copy descriptors.
 */
package com.oracle.svm.enterprise.stubs;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Feature responsible for foreign calls.
 */
@AutomaticFeature
@Platforms(Platform.AMD64.class)
class ArrayCopyFeature implements InternalFeature {
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return !SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = accessImpl.getMetaAccess();
        // Each of the 16 descriptors resolves to its stub method through the analysis meta access,
        // hence the cast to AnalysisMethod, and that method is registered as compiled so it is
        // part of the image.
        for (SubstrateForeignCallDescriptor descriptor : PrimitiveArrayCopyStubs.arrayCopyDescriptors) {
            accessImpl.registerAsCompiled((AnalysisMethod) descriptor.findMethod(metaAccess));
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(PrimitiveArrayCopyStubs.arrayCopyDescriptors);
        foreignCalls.registerArrayCopyForeignCallsDelegate(new PrimitiveArrayCopyStubs());
    }
}
