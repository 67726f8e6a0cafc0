/*
 * Describes the 27 options declared as fields of CAICompileQueueOptions, so that the Graal option
 * machinery can look each one up by name and list them all. get passes the requested name through
 * the lazily built container's unprefixed, matches it against a fixed switch and builds a
 * descriptor, returning null for names it does not know. The iterator walks a counter from 0 to 26
 * and asks get for one name per step, in the same name-sorted order as the switch. The switch
 * labels, the iterator's names and the hasNext bound of 27 must therefore change together whenever
 * an option is added, renamed or removed.
 */
package com.oracle.svm.enterprise.hosted.cai;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Every entry is OptionType.Debug with OptionStability.EXPERIMENTAL, uses the same string for the
 * option name and the field name, and binds the same-named static key of CAICompileQueueOptions.
 * Only one entry passes true for the flag before the trailing message.
 */
public class CAICompileQueueOptions_OptionDescriptors implements OptionDescriptors {

    /**
     * OptionDescriptor.create runs again on every matching call, so repeated lookups of one name
     * each build their own descriptor call rather than reading a stored one.
     */
    @Override
    public OptionDescriptor get(String value) {
        // The name is matched after the container's unprefixed step, so the case labels hold bare
        // field names. Any other input falls past every case to the null return below.
        switch (getContainer().unprefixed(value)) {
            // Boolean, like nine other entries here. The arguments run name, kind, value class,
            // help text, container, key, field name, stability, flag and message, and every case
            // below repeats this shape with a false flag and an empty message except
            // CAIColdCodeMaxInvocations.
            case "CAIAggressiveColdCodeOptimizations":
                return OptionDescriptor.create(
                        "CAIAggressiveColdCodeOptimizations",
                        OptionType.Debug,
                        Boolean.class,
                        "Determine if the optimizer should run aggressive optimizations on cold code (rarely executed code during the PGO run).",
                        getContainer(),
                        CAICompileQueueOptions.CAIAggressiveColdCodeOptimizations,
                        "CAIAggressiveColdCodeOptimizations",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean that acts on the hot side; the two preceding and following cold-code
            // booleans act on the opposite temperature class.
            case "CAIAggressivelyOptimizeHot":
                return OptionDescriptor.create(
                        "CAIAggressivelyOptimizeHot",
                        OptionType.Debug,
                        Boolean.class,
                        "Perform more aggressive optimization on compilation units deemed to be hot.",
                        getContainer(),
                        CAICompileQueueOptions.CAIAggressivelyOptimizeHot,
                        "CAIAggressivelyOptimizeHot",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean that governs whether sampling profiles are applied to inlining candidates
            // before inlining rather than after.
            case "CAIApplyProfilesWhileExpanding":
                return OptionDescriptor.create(
                        "CAIApplyProfilesWhileExpanding",
                        OptionType.Debug,
                        Boolean.class,
                        "Apply sampling based profiles to candidates for inlining before doing the inlining.",
                        getContainer(),
                        CAICompileQueueOptions.CAIApplyProfilesWhileExpanding,
                        "CAIApplyProfilesWhileExpanding",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Integer invocation threshold. It is the single entry whose flag is true and whose
            // trailing message is non-empty, and that message sends users to
            // -H:CAIRegularCompilationCoverage= for the regular versus cold split, so the two
            // options should be read together.
            case "CAIColdCodeMaxInvocations":
                return OptionDescriptor.create(
                        "CAIColdCodeMaxInvocations",
                        OptionType.Debug,
                        Integer.class,
                        "Maximum number of invocations of a non-sampled method beyond which that method will be considered cold. Will result in less optimizations performed on such compilation units.",
                        getContainer(),
                        CAICompileQueueOptions.CAIColdCodeMaxInvocations,
                        "CAIColdCodeMaxInvocations",
                        OptionStability.EXPERIMENTAL,
                        true,
                        "please use '-H:CAIRegularCompilationCoverage=' to fine tune the regular-cold method classification");
            // Integer priority bonus for hot cutoff nodes during exploration; per its help text, a
            // value of 0 turns the bonus off.
            case "CAIHotBonusWhileExpanding":
                return OptionDescriptor.create(
                        "CAIHotBonusWhileExpanding",
                        OptionType.Debug,
                        Integer.class,
                        "Apply a bonus to the priority of hot cutoff nodes during exploration. Set to 0 to disable.",
                        getContainer(),
                        CAICompileQueueOptions.CAIHotBonusWhileExpanding,
                        "CAIHotBonusWhileExpanding",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Integer counterpart of CAIHotBonusWhileExpanding, applied at inlining time instead
            // of during exploration, with 0 again meaning no bonus.
            case "CAIHotBonusWhileInlining":
                return OptionDescriptor.create(
                        "CAIHotBonusWhileInlining",
                        OptionType.Debug,
                        Integer.class,
                        "Apply a bonus to the priority of hot nodes during inlining. Set to 0 to disable.",
                        getContainer(),
                        CAICompileQueueOptions.CAIHotBonusWhileInlining,
                        "CAIHotBonusWhileInlining",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Double.class lets this threshold, a percentage of total time, take fractional values
            // rather than whole numbers only.
            case "CAIHotContextsRatio":
                return OptionDescriptor.create(
                        "CAIHotContextsRatio",
                        OptionType.Debug,
                        Double.class,
                        "The minimal percentage of the total time that has to be spent in a method invoked from a calling-context to consider them as hot.",
                        getContainer(),
                        CAICompileQueueOptions.CAIHotContextsRatio,
                        "CAIHotContextsRatio",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean gate on loop optimizations for units classed as cold.
            case "CAIOptimizeLoopsInColdCode":
                return OptionDescriptor.create(
                        "CAIOptimizeLoopsInColdCode",
                        OptionType.Debug,
                        Boolean.class,
                        "Determines if loop optimizations should be applied to cold code.",
                        getContainer(),
                        CAICompileQueueOptions.CAIOptimizeLoopsInColdCode,
                        "CAIOptimizeLoopsInColdCode",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean gate on partial escape analysis for units classed as cold, the companion of
            // CAIOptimizeLoopsInColdCode.
            case "CAIPartialEscapeAnalyzeColdCode":
                return OptionDescriptor.create(
                        "CAIPartialEscapeAnalyzeColdCode",
                        OptionType.Debug,
                        Boolean.class,
                        "Determines if partial escape analysis should be applied to cold code.",
                        getContainer(),
                        CAICompileQueueOptions.CAIPartialEscapeAnalyzeColdCode,
                        "CAIPartialEscapeAnalyzeColdCode",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean read by CompilationCalleePrinter.create, which returns the recording Active
            // printer when this is true and the do-nothing Inactive printer when it is false.
            case "CAIPrintCallees":
                return OptionDescriptor.create(
                        "CAIPrintCallees",
                        OptionType.Debug,
                        Boolean.class,
                        "Whether to print the hot compilation units.",
                        getContainer(),
                        CAICompileQueueOptions.CAIPrintCallees,
                        "CAIPrintCallees",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean whose help text makes it effective only together with
            // CAIRegularCompilationCoverage. CAIPrintColdMethodsFilter in turn matters only while
            // this one is on, forming a chain of three options.
            case "CAIPrintColdMethods":
                return OptionDescriptor.create(
                        "CAIPrintColdMethods",
                        OptionType.Debug,
                        Boolean.class,
                        "Print the cold methods (only works if -H:CAIRegularCompilationCoverage is used).",
                        getContainer(),
                        CAICompileQueueOptions.CAIPrintColdMethods,
                        "CAIPrintColdMethods",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // The only String-valued option among the 27. Its text narrows which cold methods get
            // printed when CAIPrintColdMethods is enabled.
            case "CAIPrintColdMethodsFilter":
                return OptionDescriptor.create(
                        "CAIPrintColdMethodsFilter",
                        OptionType.Debug,
                        String.class,
                        "Control which cold methods will be printed (when -H:+CAIPrintColdMethods is used).",
                        getContainer(),
                        CAICompileQueueOptions.CAIPrintColdMethodsFilter,
                        "CAIPrintColdMethodsFilter",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean for one hot, regular or cold line per compilation unit, the per-unit side of
            // the temperature reporting.
            case "CAIPrintTemperatureDetails":
                return OptionDescriptor.create(
                        "CAIPrintTemperatureDetails",
                        OptionType.Debug,
                        Boolean.class,
                        "For each compilation unit print whether its compiled as hot/regular/cold.",
                        getContainer(),
                        CAICompileQueueOptions.CAIPrintTemperatureDetails,
                        "CAIPrintTemperatureDetails",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean for one aggregate hot/regular/cold distribution rather than per-unit lines,
            // the summary side of CAIPrintTemperatureDetails.
            case "CAIPrintTemperatureSummary":
                return OptionDescriptor.create(
                        "CAIPrintTemperatureSummary",
                        OptionType.Debug,
                        Boolean.class,
                        "Print a summary of the distribution of hot/regular/cold compilation units.",
                        getContainer(),
                        CAICompileQueueOptions.CAIPrintTemperatureSummary,
                        "CAIPrintTemperatureSummary",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Double cut point in the distribution of combined call and conditional counts. Per
            // its help text, a lower value marks more methods cold, shrinking size at some cost to
            // speed. CAIPrintColdMethods and the trailing message of CAIColdCodeMaxInvocations
            // both refer to it.
            case "CAIRegularCompilationCoverage":
                return OptionDescriptor.create(
                        "CAIRegularCompilationCoverage",
                        OptionType.Debug,
                        Double.class,
                        "Control the portion of the method combined count (call count + conditional profiles) distribution that is used to classify regular and cold methods. The distribution is split using this value: smaller values will make more methods cold which will decrease the overall size, but also affect the performance.",
                        getContainer(),
                        CAICompileQueueOptions.CAIRegularCompilationCoverage,
                        "CAIRegularCompilationCoverage",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Boolean with no CAI prefix; because uppercase A sorts before lowercase o, it follows
            // every CAI entry in both the switch and the iterator. It enables use of PGO sampling
            // data for context-aware inlining.
            case "ContextAwareInlining":
                return OptionDescriptor.create(
                        "ContextAwareInlining",
                        OptionType.Debug,
                        Boolean.class,
                        "Use PGO sampling data to do context aware inlining",
                        getContainer(),
                        CAICompileQueueOptions.ContextAwareInlining,
                        "ContextAwareInlining",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // First of eleven HotCompilation entries. Each holds, for hot compilations only, a
            // value for the setting named after the prefix, here BaseTargetSpending as an Integer.
            case "HotCompilationBaseTargetSpending":
                return OptionDescriptor.create(
                        "HotCompilationBaseTargetSpending",
                        OptionType.Debug,
                        Integer.class,
                        "BaseTargetSpending value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationBaseTargetSpending,
                        "HotCompilationBaseTargetSpending",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Double-valued hot-compilation CompilerNodePenaltyCoefficient; the option text is
            // parsed as a floating-point number.
            case "HotCompilationCompilerNodePenaltyCoefficient":
                return OptionDescriptor.create(
                        "HotCompilationCompilerNodePenaltyCoefficient",
                        OptionType.Debug,
                        Double.class,
                        "CompilerNodePenaltyCoefficient value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationCompilerNodePenaltyCoefficient,
                        "HotCompilationCompilerNodePenaltyCoefficient",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Double-valued hot-compilation CutoffCodeSizePenaltyCoefficient, another of the
            // penalty coefficients in this group.
            case "HotCompilationCutoffCodeSizePenaltyCoefficient":
                return OptionDescriptor.create(
                        "HotCompilationCutoffCodeSizePenaltyCoefficient",
                        OptionType.Debug,
                        Double.class,
                        "CutoffCodeSizePenaltyCoefficient value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationCutoffCodeSizePenaltyCoefficient,
                        "HotCompilationCutoffCodeSizePenaltyCoefficient",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Integer-valued hot-compilation ExpansionInertiaBaseValue.
            case "HotCompilationExpansionInertiaBaseValue":
                return OptionDescriptor.create(
                        "HotCompilationExpansionInertiaBaseValue",
                        OptionType.Debug,
                        Integer.class,
                        "ExpansionInertiaBaseValue value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationExpansionInertiaBaseValue,
                        "HotCompilationExpansionInertiaBaseValue",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Double-valued hot-compilation LargeChildrenCountPenaltyCoefficient.
            case "HotCompilationLargeChildrenCountPenaltyCoefficient":
                return OptionDescriptor.create(
                        "HotCompilationLargeChildrenCountPenaltyCoefficient",
                        OptionType.Debug,
                        Double.class,
                        "LargeChildrenCountPenaltyCoefficient value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationLargeChildrenCountPenaltyCoefficient,
                        "HotCompilationLargeChildrenCountPenaltyCoefficient",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Integer cap on polymorphic dispatches for hot compilations; it pairs with the
            // probability floor in the next entry.
            case "HotCompilationMaxPolymorphicDispatches":
                return OptionDescriptor.create(
                        "HotCompilationMaxPolymorphicDispatches",
                        OptionType.Debug,
                        Integer.class,
                        "MaxPolymorphicDispatches value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationMaxPolymorphicDispatches,
                        "HotCompilationMaxPolymorphicDispatches",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Double probability floor for polymorphic dispatch in hot compilations, the
            // counterpart of the Integer count cap above.
            case "HotCompilationMinPolymorphicDispatchProbability":
                return OptionDescriptor.create(
                        "HotCompilationMinPolymorphicDispatchProbability",
                        OptionType.Debug,
                        Double.class,
                        "MinPolymorphicDispatchProbability value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationMinPolymorphicDispatchProbability,
                        "HotCompilationMinPolymorphicDispatchProbability",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Double-valued hot-compilation RelativeBenefitInliningCoefficient.
            case "HotCompilationRelativeBenefitInliningCoefficient":
                return OptionDescriptor.create(
                        "HotCompilationRelativeBenefitInliningCoefficient",
                        OptionType.Debug,
                        Double.class,
                        "RelativeBenefitInliningCoefficient value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationRelativeBenefitInliningCoefficient,
                        "HotCompilationRelativeBenefitInliningCoefficient",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Double-valued hot-compilation SmallRootIrPenaltyCoefficient, the last of the penalty
            // coefficients.
            case "HotCompilationSmallRootIrPenaltyCoefficient":
                return OptionDescriptor.create(
                        "HotCompilationSmallRootIrPenaltyCoefficient",
                        OptionType.Debug,
                        Double.class,
                        "SmallRootIrPenaltyCoefficient value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationSmallRootIrPenaltyCoefficient,
                        "HotCompilationSmallRootIrPenaltyCoefficient",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Integer graph size for hot compilations. Its name is a prefix of the next entry's
            // name, so it comes first in name order.
            case "HotCompilationTypicalGraphSize":
                return OptionDescriptor.create(
                        "HotCompilationTypicalGraphSize",
                        OptionType.Debug,
                        Integer.class,
                        "TypicalGraphSize value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationTypicalGraphSize,
                        "HotCompilationTypicalGraphSize",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            // Integer bonus paired with HotCompilationTypicalGraphSize; as the last name in sorted
            // order, it is index 26 in the iterator.
            case "HotCompilationTypicalGraphSizeInvokeBonus":
                return OptionDescriptor.create(
                        "HotCompilationTypicalGraphSizeInvokeBonus",
                        OptionType.Debug,
                        Integer.class,
                        "TypicalGraphSizeInvokeBonus value for the hot compilations.",
                        getContainer(),
                        CAICompileQueueOptions.HotCompilationTypicalGraphSizeInvokeBonus,
                        "HotCompilationTypicalGraphSizeInvokeBonus",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
        }
        // Unknown names produce null rather than an exception, so callers must check the result.
        return null;
    }

    /**
     * Null until getContainer first runs, then holds the container reused by every later lookup.
     */
    private OptionsContainer cachedContainer;

    /**
     * Builds a Default container over CAICompileQueueOptions on the first call and returns that
     * same instance afterwards. get calls it twice per match: once to unprefix the name and once
     * as a descriptor argument.
     */
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(CAICompileQueueOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each iterator has its own counter, so two iterations run independently and each yields
        // all 27 descriptors.
        return new Iterator<OptionDescriptor>() {

            // Index of the next descriptor; starts at 0 and reaches 27 after the last one is
            // served.
            int i = 0;

            @Override
            public boolean hasNext() {
                // 27 equals the number of cases in next. For example, after the 27th call to next,
                // i is 27 and this returns false.
                return i < 27;
            }

            @Override
            public OptionDescriptor next() {
                // The index is read before it is incremented, so the first call serves case 0 and
                // leaves i at 1. Each name must match a label in get exactly, or next returns null
                // instead of a descriptor.
                switch (i++) {
                    case 0:
                        return get("CAIAggressiveColdCodeOptimizations");
                    case 1:
                        return get("CAIAggressivelyOptimizeHot");
                    case 2:
                        return get("CAIApplyProfilesWhileExpanding");
                    case 3:
                        return get("CAIColdCodeMaxInvocations");
                    case 4:
                        return get("CAIHotBonusWhileExpanding");
                    case 5:
                        return get("CAIHotBonusWhileInlining");
                    case 6:
                        return get("CAIHotContextsRatio");
                    case 7:
                        return get("CAIOptimizeLoopsInColdCode");
                    case 8:
                        return get("CAIPartialEscapeAnalyzeColdCode");
                    case 9:
                        return get("CAIPrintCallees");
                    case 10:
                        return get("CAIPrintColdMethods");
                    case 11:
                        return get("CAIPrintColdMethodsFilter");
                    case 12:
                        return get("CAIPrintTemperatureDetails");
                    case 13:
                        return get("CAIPrintTemperatureSummary");
                    case 14:
                        return get("CAIRegularCompilationCoverage");
                    case 15:
                        return get("ContextAwareInlining");
                    case 16:
                        return get("HotCompilationBaseTargetSpending");
                    case 17:
                        return get("HotCompilationCompilerNodePenaltyCoefficient");
                    case 18:
                        return get("HotCompilationCutoffCodeSizePenaltyCoefficient");
                    case 19:
                        return get("HotCompilationExpansionInertiaBaseValue");
                    case 20:
                        return get("HotCompilationLargeChildrenCountPenaltyCoefficient");
                    case 21:
                        return get("HotCompilationMaxPolymorphicDispatches");
                    case 22:
                        return get("HotCompilationMinPolymorphicDispatchProbability");
                    case 23:
                        return get("HotCompilationRelativeBenefitInliningCoefficient");
                    case 24:
                        return get("HotCompilationSmallRootIrPenaltyCoefficient");
                    case 25:
                        return get("HotCompilationTypicalGraphSize");
                    case 26:
                        return get("HotCompilationTypicalGraphSizeInvokeBonus");
                }

                // Reached when i is 27 or more, for example on a 28th call; i has already been
                // incremented and keeps growing on each such call.
                throw new NoSuchElementException();
            }
        };
    }
}
