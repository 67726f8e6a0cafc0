/*
 * Adds the AMD64 image heap address optimization phase to the low tier, just before the final
 * schedule phase, when image heap constant inlining is enabled. Runtime compilations get the phase
 * whenever that option is on. Hosted compilations get it only when the economy compiler
 * configuration is not in use.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.layeredimagesingleton.FeatureSingleton;
import com.oracle.svm.core.layeredimagesingleton.UnsavedSingleton;

import java.util.ListIterator;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
class ImageHeapAddressOptimizationFeature implements InternalFeature, FeatureSingleton, UnsavedSingleton {
    @Override
    public void registerGraalPhases(Providers providers, Suites suites, boolean hosted) {
        if (AMD64ImageHeapAddressOptimizationPhase.isImageHeapInliningEnabled() && (!hosted || !SubstrateOptions.useEconomyCompilerConfig())) {
            ListIterator<BasePhase<? super LowTierContext>> position = suites.getLowTier().findPhase(SchedulePhase.FinalSchedulePhase.class);
            // Stepping back one place means the add goes in front of the final schedule phase
            // instead of after it.
            position.previous();
            position.add(new AMD64ImageHeapAddressOptimizationPhase());
        }
    }
}
