/*
 * Holds the option keys and default values for the AOT inliner; most are hosted options, four are
 * plain compiler option keys, and only the AOTInliner switch runs code when its value is set.
 */
package com.oracle.svm.enterprise.hosted.aotinliner;

import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.core.EnterpriseOptions;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.options.OptionKey;

public class AOTInlinerOptions {

    /** Enabling the AOT inliner also enables priority inlining. */
    public static final HostedOptionKey<Boolean> AOTInliner = new HostedOptionKey<Boolean>(false) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            applyPriorityInline(values, oldValue, newValue);
        }

        protected void applyPriorityInline(EconomicMap<OptionKey<?>, Object> compileOptions, Boolean oldValue, Boolean newValue) {
            // Only a true new value has an effect; the old value is ignored, and a false update
            // never resets AOTPriorityInline.
            if (newValue) {
                EnterpriseOptions.AOTPriorityInline.update(compileOptions, true);
            }
        }
    };

    /**
     * One of four plain OptionKey fields, with aotTraceEnabled, aotMaxExpansion and
     * aotDecayFactor; all the other fields are HostedOptionKey.
     */
    public static final OptionKey<Boolean> aotSpeculativeEnabled = new OptionKey<>(true);

    public static final HostedOptionKey<Boolean> AOTInlinerPrintCallees = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Boolean> AOTPrintPrefixTree = new HostedOptionKey<>(false);

    /**
     * The default is a bare relative file name with no directory part.
     */
    public static final HostedOptionKey<String> AOTPrintPrefixTreePath = new HostedOptionKey<>("prefixTree.txt");

    public static final OptionKey<Boolean> aotTraceEnabled = new OptionKey<>(true);

    public static final OptionKey<Integer> aotMaxExpansion = new OptionKey<>(50);

    public static final HostedOptionKey<Double> AOTInlinerHotContextsRatio = new HostedOptionKey<>(0.05D);

    public static final HostedOptionKey<Integer> AOTInlinerMinimumHotContexts = new HostedOptionKey<>(10);

    public static final HostedOptionKey<Boolean> AOTAggregateProfiles = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Integer> AOTExpansionCount = new HostedOptionKey<>(3);

    public static final HostedOptionKey<Double> HotCompilationSmallRootIrPenaltyCoefficient = new HostedOptionKey<>(0.0);

    public static final HostedOptionKey<Double> HotCompilationLargeChildrenCountPenaltyCoefficient = new HostedOptionKey<>(0.0);

    public static final HostedOptionKey<Double> HotCompilationCompilerNodePenaltyCoefficient = new HostedOptionKey<>(0.0);

    public static final HostedOptionKey<Double> HotCompilationCutoffCodeSizePenaltyCoefficient = new HostedOptionKey<>(0.0);

    public static final HostedOptionKey<Double> HotCompilationRelativeBenefitInliningCoefficient = new HostedOptionKey<>(0.0002);

    public static final HostedOptionKey<Double> HotCompilationMinPolymorphicDispatchProbability = new HostedOptionKey<>(0.09);

    /**
     * The default is written as 60 * 72, which evaluates to 4320 at compile time.
     */
    public static final HostedOptionKey<Integer> HotCompilationTypicalGraphSize = new HostedOptionKey<>(60 * 72);

    public static final HostedOptionKey<Integer> HotCompilationTypicalGraphSizeInvokeBonus = new HostedOptionKey<>(20);

    public static final HostedOptionKey<Integer> HotCompilationExpansionInertiaBaseValue = new HostedOptionKey<>(550);

    public static final HostedOptionKey<Integer> HotCompilationBaseTargetSpending = new HostedOptionKey<>(300);

    public static final HostedOptionKey<Integer> HotCompilationMaxPolymorphicDispatches = new HostedOptionKey<>(3);

    public static final OptionKey<Double> aotDecayFactor = new OptionKey<>(0.125);
}
