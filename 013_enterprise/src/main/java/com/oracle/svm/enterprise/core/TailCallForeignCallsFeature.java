/*
 * Build-time feature, registered automatically and active only on native platforms, that makes the
 * safepoint foreign call usable in the image. It registers the descriptors listed in
 * SafepointForeignCalls with the foreign calls provider. Before analysis it marks each
 * descriptor's target method as a root.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

/**
 * Registers the tail call foreign calls and marks their target methods as analysis roots.
 */
@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
final class TailCallForeignCallsFeature implements InternalFeature {

    /**
     * Uses the same descriptor array as beforeAnalysis, so a call added to that array is both
     * registered and rooted.
     */
    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(SafepointForeignCalls.foreignCallDescriptors);
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess a) {
        // The cast reaches the hosted implementation, which provides getMetaAccess and
        // registerAsRoot.
        FeatureImpl.BeforeAnalysisAccessImpl access = (FeatureImpl.BeforeAnalysisAccessImpl) a;
        for (SnippetRuntime.SubstrateForeignCallDescriptor descriptor : SafepointForeignCalls.foreignCallDescriptors) {
            // The method is resolved through the analysis meta access, which is why the result can
            // be cast to AnalysisMethod.
            AnalysisMethod method = (AnalysisMethod) descriptor.findMethod(access.getMetaAccess());
            String reason = "TailCallForeignCalls, registered in " + TailCallForeignCallsFeature.class;
            // The target is private and referenced only by name in its descriptor, so without this
            // root the analysis would find no Java call site leading to it.
            access.registerAsRoot(method, true, reason);
        }
    }
}
