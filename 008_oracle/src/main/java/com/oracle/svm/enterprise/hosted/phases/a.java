/*
 * Feature, active unless the economy compiler configuration is used, that places a
 * ClassInitializationEliminationPhase in the high tier right before its lowering phase, for hosted
 * compilations only.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import java.util.ListIterator;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
final class a implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return !SubstrateOptions.useEconomyCompilerConfig();
    }

    @Override
    public void registerGraalPhases(Providers providers, SnippetReflectionProvider snippetReflection, Suites suites, boolean hosted) {
        // Runtime compilation suites are left unchanged.
        if (hosted) {
            ListIterator position = suites.getHighTier().findPhase(LoweringPhase.class);
            // findPhase leaves the iterator just past the lowering phase; stepping back makes add
            // insert before it.
            position.previous();
            position.add(new ClassInitializationEliminationPhase());
        }
    }
}
