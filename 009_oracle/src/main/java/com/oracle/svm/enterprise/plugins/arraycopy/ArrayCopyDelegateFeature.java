/*
 * On AMD64, unless the LLVM backend is used, prepares the ArrayCopyForeignCalls stubs and makes a
 * new instance of that class the array copy delegate of the foreign calls provider. Before
 * analysis, the target method of each descriptor is looked up and registered as compiled so that
 * the stub bodies are part of the image. When foreign calls are registered, the same descriptors
 * are registered and the delegate is installed, so array copy lowering can ask it for a stub per
 * kind.
 */
package com.oracle.svm.enterprise.plugins.arraycopy;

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

/**
 * Registers the foreign calls of {@link ArrayCopyForeignCalls} and installs it as the array copy
 * delegate.
 */
@Platforms(Platform.AMD64.class)
@AutomaticFeature
class ArrayCopyDelegateFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // Excludes this feature from LLVM backend builds, which matches the copy plugin condition
        // in MemoryIntrinsics.
        return !SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = accessImpl.getMetaAccess();
        for (SubstrateForeignCallDescriptor d : ArrayCopyForeignCalls.foreignCallDescriptors) {
            AnalysisMethod method = (AnalysisMethod) d.findMethod(metaAccess);
            accessImpl.registerAsCompiled(method);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(ArrayCopyForeignCalls.foreignCallDescriptors);
        // The delegate is a separate instance from the image singleton added by ArrayCopyFeature.
        foreignCalls.registerArrayCopyForeignCallsDelegate(new ArrayCopyForeignCalls());
    }
}
