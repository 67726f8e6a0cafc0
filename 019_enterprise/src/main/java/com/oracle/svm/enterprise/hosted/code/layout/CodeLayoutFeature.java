/*
 * Enables code layout only when a strategy other than NoOpt is selected, the economy compiler
 * configuration is off and PGO is on. Before compilation it registers a fresh CallerCalleeCounts
 * in ImageSingletons, where CodeSectionLayoutCache later looks it up.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;

import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredFeature
public class CodeLayoutFeature implements InternalFeature {

    public enum LayoutOptimization {
        NoOpt,
        SortByHotness,
        ClusterByEdges,
        ClosestIsBest;

        /**
         * Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
         */
        static public LayoutOptimization fromName(String opt) {
            return Enum.valueOf(LayoutOptimization.class, opt);
        }
    }

    public static class FeatureOptions {
        /**
         * Selects the strategy built in CodeSectionLayoutCache; NoOpt turns the feature off
         * through isLayoutEnabled.
         */
        public static final HostedOptionKey<LayoutOptimization> CodeSectionLayoutOptimization = new HostedOptionKey<>(LayoutOptimization.ClusterByEdges);
    }

    public static boolean isLayoutEnabled() {
        return !FeatureOptions.CodeSectionLayoutOptimization.getValue().equals(LayoutOptimization.NoOpt) &&
                !SubstrateOptions.useEconomyCompilerConfig() && PGOFeature.isPGOEnabled();
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isLayoutEnabled();
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        var callerCalleeCounts = new CallerCalleeCounts();
        ImageSingletons.add(CallerCalleeCounts.class, callerCalleeCounts);
    }
}
