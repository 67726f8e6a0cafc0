/*
 * Registers the tail-call foreign call descriptors with the foreign calls provider. Before static
 * analysis, it resolves each descriptor to its Java method and registers that method as an
 * analysis root, so the slow-path targets are analyzed and compiled even when no Java code calls
 * them directly.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.common.meta.MethodVariant;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

import jdk.vm.ci.meta.ResolvedJavaMethod;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
final class TailCallForeignCallsFeature implements InternalFeature {

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(TailCallForeignCalls.FOREIGN_CALLS);
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        for (SnippetRuntime.SubstrateForeignCallDescriptor foreignCall : TailCallForeignCalls.FOREIGN_CALLS) {
            ResolvedJavaMethod method = foreignCall.findMethod(accessImpl.getMetaAccess());
            // The cast relies on the hosted meta access returning analysis methods. The reason
            // string names this feature so the root can be traced back to it, and the empty
            // variant key array adds no method variants.
            accessImpl.registerAsRoot((AnalysisMethod) method, true, "TailCallForeignCalls, registered in " + TailCallForeignCallsFeature.class, new MethodVariant.MethodVariantKey[0]);
        }
    }
}
