/*
 * On AMD64, unless the LLVM backend is used, adds an ArrayCopyForeignCalls instance as an image
 * singleton and makes its stub methods available as foreign calls. beforeAnalysis must run before
 * the copyPrimitiveArray plugins look up the singleton; it also registers every descriptor's
 * target method as compiled. registerForeignCalls then registers the descriptors with the
 * provider, without installing a delegate.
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

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Installs the {@link ArrayCopyForeignCalls} image singleton and registers its foreign calls.
 */
@Platforms(Platform.AMD64.class)
@AutomaticFeature
class ArrayCopyFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // This uses the same condition as ArrayCopyDelegateFeature, so the two features are either
        // both in the build or both out of it.
        return !SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        // MemoryIntrinsics reads this singleton back with ImageSingletons.lookup whenever it
        // builds a PrimitiveArrayCopyNode.
        ImageSingletons.add(ArrayCopyForeignCalls.class, new ArrayCopyForeignCalls());
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        AnalysisMetaAccess metaAccess = accessImpl.getMetaAccess();
        for (SubstrateForeignCallDescriptor d : ArrayCopyForeignCalls.foreignCallDescriptors) {
            AnalysisMethod method = (AnalysisMethod) d.findMethod(metaAccess);
            // Registering the private stub methods as compiled keeps them in the image, since the
            // only code that calls them is generated code.
            accessImpl.registerAsCompiled(method);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(ArrayCopyForeignCalls.foreignCallDescriptors);
    }
}
