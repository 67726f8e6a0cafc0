/*
 * Build-time feature for native targets that wires the safepoint foreign calls into the image. It
 * registers their descriptors with the foreign-calls provider and, before analysis, marks each
 * target method as an analysis root.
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
final class ax implements InternalFeature {
    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        foreignCalls.register(SafepointForeignCalls.foreignCalls);
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        final FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;

        for (SnippetRuntime.SubstrateForeignCallDescriptor descriptor : SafepointForeignCalls.foreignCalls) {
            // The target is private and has no Java caller here, so the analysis would not include
            // it unless it were a root; the string records the reason for the root.
            accessImpl.registerAsRoot((AnalysisMethod) descriptor.findMethod(accessImpl.getMetaAccess()), true, "TailCallForeignCalls, registered in " + ax.class);
        }
    }
}
