/*
 * Chooses and builds the code-section layouter for the image and owns the call-edge map that the
 * layouters read. The strategy option works out its own default from other options. The static
 * predicates decide whether any profile-driven or name-based layout applies, and
 * createCodeSectionLayoutOptimizer maps the strategy to one layouter. The call-edge map is
 * registered as an image singleton during setup and cleared before heap layout, so layouting has
 * to happen between those two points.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.hosted.code.CodeLayoutOptimizationFeature;
import com.oracle.svm.hosted.code.CodeSectionLayouter;

import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;

import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class LayoutOptimizationFeature extends CodeLayoutOptimizationFeature {

    public enum LayoutStrategy {
        NoOpt,
        SortByHotness,
        ClusterByEdges,
        ClosestIsBest,
        SortByMethodNameSemantics;

        public static LayoutStrategy fromName(String element) {
            // The name must match a constant exactly, including case; any other string makes
            // Enum.valueOf throw IllegalArgumentException.
            return Enum.valueOf(LayoutStrategy.class, element);
        }
    }

    public static class LayoutOptions {
        // @formatter:off
        public static final HostedOptionKey<LayoutStrategy> CodeSectionLayoutOptimization = new HostedOptionKey<>(null) {
            // Order of precedence: once LayerUse has been set, NoOpt wins even over an explicit
            // setting. After that an explicit value wins, then PGO selects ClusterByEdges, and
            // otherwise the name-based layout is chosen.
            public LayoutStrategy resolveValue(UnmodifiableEconomicMap<OptionKey<?>, Object> v) {
                if (SubstrateOptions.LayerUse.hasBeenSet()) {
                    /* Do not run any code layout optimization with -H:LayerUse. */
                    return LayoutStrategy.NoOpt;
                }
                if (v.containsKey(this)) {
                    // An explicitly set value takes precedence
                    return super.getValueOrDefault(v);
                }
                if (PGOFeature.isPGOEnabled(v)) {
                    // Default value is ClusterByEdges if --pgo is enabled
                    return LayoutStrategy.ClusterByEdges;
                } else {
                    return LayoutStrategy.SortByMethodNameSemantics;
                }
            }

            public LayoutStrategy resolveFromOptionValues(OptionValues v) {
                return resolveValue(v.getMap());
            }

            @Override
            public LayoutStrategy getValueOrDefault(UnmodifiableEconomicMap<OptionKey<?>, Object> v) {
                return resolveValue(v);
            }

            @Override
            public LayoutStrategy getValue(OptionValues v) {
                return resolveFromOptionValues(v);
            }
        };

        // @formatter:on
    }

    public static boolean usesMethodNameSemantics() {
        return LayoutOptions.CodeSectionLayoutOptimization.getValue().equals(LayoutStrategy.SortByMethodNameSemantics);
    }

    public static boolean usesProfileLayout() {
        // True only when PGO is on and the strategy is SortByHotness, ClusterByEdges or
        // ClosestIsBest.
        return !LayoutOptions.CodeSectionLayoutOptimization.getValue().equals(LayoutStrategy.NoOpt) && !LayoutOptions.CodeSectionLayoutOptimization.getValue().equals(LayoutStrategy.SortByMethodNameSemantics) &&
                        PGOFeature.isPGOEnabled();
    }

    public static boolean layoutOptimizationActive() {
        // The economy compiler configuration turns off every strategy, including the name-based
        // one that needs no profile.
        return !SubstrateOptions.useEconomyCompilerConfig() && (usesProfileLayout() || usesMethodNameSemantics());
    }

    @Override
    protected CodeSectionLayouter createCodeSectionLayoutOptimizer() {
        if (layoutOptimizationActive()) {
            BaseLayouter layouter;
            switch (LayoutOptions.CodeSectionLayoutOptimization.getValue()) {
                case SortByHotness:
                    layouter = new HotnessLayouter();
                    break;
                case ClusterByEdges:
                    layouter = new ClusterByEdgesLayouter();
                    break;
                case ClosestIsBest:
                    layouter = new CodeSectionLayoutOptimizer();
                    break;
                case SortByMethodNameSemantics:
                    layouter = new MethodNameLayouter();
                    break;
                // Active layout excludes NoOpt, since neither predicate accepts it, so no strategy
                // should reach this branch.
                default:
                    throw VMError.shouldNotReachHere("Code layout optimization enabled, but a code layout optimizer is not set.");
            }
            return layouter;
        } else {
            return super.createCodeSectionLayoutOptimizer();
        }
    }

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        ImageSingletons.add(CallEdgeMap.class, new CallEdgeMap());
    }

    @Override
    public void beforeHeapLayout(Feature.BeforeHeapLayoutAccess access) {
        ImageSingletons.lookup(CallEdgeMap.class).clear();
    }
}
