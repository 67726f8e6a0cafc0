/*
 * Declares the hosted options that tune profile-guided AOT inlining: on/off switches, hotness
 * ratios and thresholds, expansion limits and penalty coefficients, each with its default.
 * AOTInliner is the only key whose update has a side effect: setting it to true also sets
 * DebugOptions.AOTPriorityInline in the same option map. HottestPercentageThreshold is a plain
 * OptionKey rather than a hosted one.
 */
package com.oracle.svm.enterprise.hosted.hotcompile;

import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.core.DebugOptions;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.options.OptionKey;

public class AOTInlinerOptions {

    public static final HostedOptionKey<Boolean> AOTInliner = new HostedOptionKey<Boolean>(false) {

        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            applyPriorityInline(values, oldValue, newValue);
        }

        // Only a true value acts. Setting false leaves AOTPriorityInline unchanged, so switching
        // the inliner off never switches priority inlining off.
        protected void applyPriorityInline(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                DebugOptions.AOTPriorityInline.update(values, true);
            }
        }
    };

    public static final HostedOptionKey<Boolean> AOTInlinerPrintHot = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Double> AOTInlinerHotContextsRatio = new HostedOptionKey<>(0.05);

    public static final HostedOptionKey<Integer> AOTInlinerMinimumHotContexts = new HostedOptionKey<>(10);

    public static final HostedOptionKey<Boolean> AOTAggregateProfiles = new HostedOptionKey<>(false);

    /**
     * Read as a percentage. The inliner multiplies the total profile count by this value and
     * divides by 100, so 800,000 total counts with the default 0.125 give a hot threshold of
     * 1,000.
     */
    public static final OptionKey<Double> HottestPercentageThreshold = new OptionKey<>(0.125);

    /**
     * Caps the extra forced expansions after a first successful inline. The loop runs from the
     * number already inlined up to this value inclusive, so with one inlined and the default 3 it
     * tries up to three more.
     */
    public static final HostedOptionKey<Integer> AOTExpansionCount = new HostedOptionKey<>(3);

    public static final HostedOptionKey<Boolean> DumpSketches = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Double> HotCompilationSmallRootIrPenaltyCoefficient = new HostedOptionKey<>(0.0);

    public static final HostedOptionKey<Double> HotCompilationLargeChildrenCountPenaltyCoefficient = new HostedOptionKey<>(0.0);

    public static final HostedOptionKey<Double> HotCompilationCompilerNodePenaltyCoefficient = new HostedOptionKey<>(0.0);

    public static final HostedOptionKey<Double> HotCompilationCutoffCodeSizePenaltyCoefficient = new HostedOptionKey<>(0.0);

    public static final HostedOptionKey<Double> HotCompilationRelativeBenefitInliningCoefficient = new HostedOptionKey<>(0.0002);

    public static final HostedOptionKey<Double> HotCompilationMinPolymorphicDispatchProbability = new HostedOptionKey<>(0.09);

    public static final HostedOptionKey<Integer> HotCompilationTypicalGraphSize = new HostedOptionKey<>(8_000);

    public static final HostedOptionKey<Integer> HotCompilationTypicalGraphSizeInvokeBonus = new HostedOptionKey<>(20);

    public static final HostedOptionKey<Integer> HotCompilationExpansionInertiaBaseValue = new HostedOptionKey<>(550);

    public static final HostedOptionKey<Integer> HotCompilationBaseTargetSpending = new HostedOptionKey<>(300);

    public static final HostedOptionKey<Integer> HotCompilationMaxPolymorphicDispatches = new HostedOptionKey<>(3);
}
