/*
 * Automatic AMD64 feature, active only without the LLVM backend, that makes the byte-copy stubs
 * available. Before analysis it adds a ByteCopyStubs image singleton and registers both stub
 * methods as compiled. Later it registers their descriptors as foreign calls. The singleton has to
 * exist before graph building, since the JavaMemoryUtil copy plugins look it up when they are
 * applied.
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

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Feature responsible for foreign calls.
 */
@AutomaticFeature
@Platforms(Platform.AMD64.class)
class CopyStubFeature implements InternalFeature {
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return !SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        // made available for lookup by the primitive array copy intrinsics
        ImageSingletons.add(ByteCopyStubs.class, new ByteCopyStubs());
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = accessImpl.getMetaAccess();
        // Two descriptors, copyDisjoint then copyConjoint, each mapped to its analysis method and
        // registered as compiled so the stubs are part of the image.
        for (SubstrateForeignCallDescriptor descriptor : ByteCopyStubs.copyDescriptors) {
            accessImpl.registerAsCompiled((AnalysisMethod) descriptor.findMethod(metaAccess));
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(ByteCopyStubs.copyDescriptors);
    }
}
