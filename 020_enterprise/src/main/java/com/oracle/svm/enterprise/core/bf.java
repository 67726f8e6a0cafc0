/*
 * On native-only platforms, registers every descriptor from SafepointForeignCalls.foreignCalls
 * with the foreign-calls provider. Before analysis, it also marks each descriptor's target method
 * as an analysis root. Both steps iterate over the same array, so any descriptor added there gets
 * both treatments.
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

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
final class bf implements InternalFeature {

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(SafepointForeignCalls.foreignCalls);
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess a) {
        // The cast to the hosted implementation provides registerAsRoot and getMetaAccess, which
        // are used below.
        FeatureImpl.BeforeAnalysisAccessImpl access = (FeatureImpl.BeforeAnalysisAccessImpl) a;
        for (SnippetRuntime.SubstrateForeignCallDescriptor descriptor : SafepointForeignCalls.foreignCalls) {
            // findMethod resolves the descriptor's target through the analysis meta access. The
            // reason string records this class for diagnostics.
            access.registerAsRoot((AnalysisMethod) descriptor.findMethod(access.getMetaAccess()), true,
                            "TailCallForeignCalls, registered in " + bf.class);
        }
    }
}
