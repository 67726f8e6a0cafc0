/*
 * Maps option names from AOTInlinerOptions to option descriptors, serving both lookup by exact
 * name and a fixed-order walk over all nineteen entries. The iterator does not keep its own table:
 * each index in its switch turns into a name and calls get, so every descriptor the walk yields
 * comes from the same place a name lookup uses. The only state is the per-iterator cursor, which
 * starts at zero and goes up by one on each call to next.
 */
package com.oracle.svm.enterprise.hosted.options;

import com.oracle.svm.enterprise.hosted.hotcompile.AOTInlinerOptions;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/**
 * Exposes the options declared in AOTInlinerOptions as descriptors, both by name lookup and by
 * iteration. Each option name appears three times, in get, in nextDescriptor and in the hasNext
 * bound. Adding or removing an option means updating all three together.
 */
public class EnterpriseOptionDescriptors implements OptionDescriptors {
    /**
     * Looks up a descriptor by its exact, case-sensitive option name and builds it by calling
     * OptionDescriptor.create each time, so two lookups of one name make two create calls. A null
     * name throws NullPointerException, since a switch on a null String does that before any case
     * is tested.
     */
    @Override
    public OptionDescriptor get(String value) {
        // Each case passes the option name twice, once as the descriptor name and once as the
        // field name in AOTInlinerOptions, together with the static option value itself. All
        // entries are OptionType.Debug with false and an empty string as their last two arguments.
        switch (value) {
            case "AOTAggregateProfiles":
                // The value class given here has to match the type held by the AOTInlinerOptions
                // field. Boolean options here take Boolean.class, counts take Integer.class and
                // ratios or coefficients take Double.class.
                return OptionDescriptor.create("AOTAggregateProfiles", OptionType.Debug, Boolean.class, "Use a different policy for approximating the incomplete profiling information.", AOTInlinerOptions.class, "AOTAggregateProfiles", AOTInlinerOptions.AOTAggregateProfiles, false, "");
            case "AOTExpansionCount":
                // The help text is passed through unchanged, so any wording shown to users for
                // this option comes from this string.
                return OptionDescriptor.create("AOTExpansionCount", OptionType.Debug, Integer.class, "Minimum number of contexts to use for expansion. Increasing this will determine that more code is hot, which may improve performance and increase image size.", AOTInlinerOptions.class, "AOTExpansionCount", AOTInlinerOptions.AOTExpansionCount, false, "");
            case "AOTInliner":
                return OptionDescriptor.create("AOTInliner", OptionType.Debug, Boolean.class, "Use expansion inlining during AOT compilation.", AOTInlinerOptions.class, "AOTInliner", AOTInlinerOptions.AOTInliner, false, "");
            case "AOTInlinerHotContextsRatio":
                return OptionDescriptor.create("AOTInlinerHotContextsRatio", OptionType.Debug, Double.class, "The minimal percentage of the total time that has to be spent in a method invoked from a calling-context to consider them as hot.", AOTInlinerOptions.class, "AOTInlinerHotContextsRatio", AOTInlinerOptions.AOTInlinerHotContextsRatio, false, "");
            case "AOTInlinerMinimumHotContexts":
                return OptionDescriptor.create("AOTInlinerMinimumHotContexts", OptionType.Debug, Integer.class, "Minimum number of hot contexts to use in the initial expansion.", AOTInlinerOptions.class, "AOTInlinerMinimumHotContexts", AOTInlinerOptions.AOTInlinerMinimumHotContexts, false, "");
            case "AOTInlinerPrintHot":
                return OptionDescriptor.create("AOTInlinerPrintHot", OptionType.Debug, Boolean.class, "Whether to print the hot compilation units.", AOTInlinerOptions.class, "AOTInlinerPrintHot", AOTInlinerOptions.AOTInlinerPrintHot, false, "");
            case "DumpSketches":
                return OptionDescriptor.create("DumpSketches", OptionType.Debug, Boolean.class, "Visualize the code marked as hot using sketches.", AOTInlinerOptions.class, "DumpSketches", AOTInlinerOptions.DumpSketches, false, "");
            case "HotCompilationBaseTargetSpending":
                return OptionDescriptor.create("HotCompilationBaseTargetSpending", OptionType.Debug, Integer.class, "BaseTargetSpending value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationBaseTargetSpending", AOTInlinerOptions.HotCompilationBaseTargetSpending, false, "");
            case "HotCompilationCompilerNodePenaltyCoefficient":
                return OptionDescriptor.create("HotCompilationCompilerNodePenaltyCoefficient", OptionType.Debug, Double.class, "CompilerNodePenaltyCoefficient value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationCompilerNodePenaltyCoefficient", AOTInlinerOptions.HotCompilationCompilerNodePenaltyCoefficient, false, "");
            case "HotCompilationCutoffCodeSizePenaltyCoefficient":
                return OptionDescriptor.create("HotCompilationCutoffCodeSizePenaltyCoefficient", OptionType.Debug, Double.class, "CutoffCodeSizePenaltyCoefficient value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationCutoffCodeSizePenaltyCoefficient", AOTInlinerOptions.HotCompilationCutoffCodeSizePenaltyCoefficient, false, "");
            case "HotCompilationExpansionInertiaBaseValue":
                return OptionDescriptor.create("HotCompilationExpansionInertiaBaseValue", OptionType.Debug, Integer.class, "ExpansionInertiaBaseValue value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationExpansionInertiaBaseValue", AOTInlinerOptions.HotCompilationExpansionInertiaBaseValue, false, "");
            case "HotCompilationLargeChildrenCountPenaltyCoefficient":
                return OptionDescriptor.create("HotCompilationLargeChildrenCountPenaltyCoefficient", OptionType.Debug, Double.class, "LargeChildrenCountPenaltyCoefficient value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationLargeChildrenCountPenaltyCoefficient", AOTInlinerOptions.HotCompilationLargeChildrenCountPenaltyCoefficient, false, "");
            case "HotCompilationMaxPolymorphicDispatches":
                return OptionDescriptor.create("HotCompilationMaxPolymorphicDispatches", OptionType.Debug, Integer.class, "MaxPolymorphicDispatches value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationMaxPolymorphicDispatches", AOTInlinerOptions.HotCompilationMaxPolymorphicDispatches, false, "");
            case "HotCompilationMinPolymorphicDispatchProbability":
                return OptionDescriptor.create("HotCompilationMinPolymorphicDispatchProbability", OptionType.Debug, Double.class, "MinPolymorphicDispatchProbability value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationMinPolymorphicDispatchProbability", AOTInlinerOptions.HotCompilationMinPolymorphicDispatchProbability, false, "");
            case "HotCompilationRelativeBenefitInliningCoefficient":
                return OptionDescriptor.create("HotCompilationRelativeBenefitInliningCoefficient", OptionType.Debug, Double.class, "RelativeBenefitInliningCoefficient value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationRelativeBenefitInliningCoefficient", AOTInlinerOptions.HotCompilationRelativeBenefitInliningCoefficient, false, "");
            case "HotCompilationSmallRootIrPenaltyCoefficient":
                return OptionDescriptor.create("HotCompilationSmallRootIrPenaltyCoefficient", OptionType.Debug, Double.class, "SmallRootIrPenaltyCoefficient value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationSmallRootIrPenaltyCoefficient", AOTInlinerOptions.HotCompilationSmallRootIrPenaltyCoefficient, false, "");
            case "HotCompilationTypicalGraphSize":
                return OptionDescriptor.create("HotCompilationTypicalGraphSize", OptionType.Debug, Integer.class, "TypicalGraphSize value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationTypicalGraphSize", AOTInlinerOptions.HotCompilationTypicalGraphSize, false, "");
            case "HotCompilationTypicalGraphSizeInvokeBonus":
                return OptionDescriptor.create("HotCompilationTypicalGraphSizeInvokeBonus", OptionType.Debug, Integer.class, "TypicalGraphSizeInvokeBonus value for the hot compilations.", AOTInlinerOptions.class, "HotCompilationTypicalGraphSizeInvokeBonus", AOTInlinerOptions.HotCompilationTypicalGraphSizeInvokeBonus, false, "");
            case "HottestPercentageThreshold":
                return OptionDescriptor.create("HottestPercentageThreshold", OptionType.Debug, Double.class, "The minimal percentage of the time spent in the method invoked from the specific calling-context compared to the total time spent.", AOTInlinerOptions.class, "HottestPercentageThreshold", AOTInlinerOptions.HottestPercentageThreshold, false, "");
        }
        // Reached for any name not listed above, including names that differ only in case, such as
        // "aotinliner". Callers get null rather than an exception and have to check for it.
        return null;
    }

    /**
     * Each call returns a new iterator with its own cursor starting at zero, so separate walks do
     * not affect one another.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // No remove method is overridden, so the default Iterator.remove from the JDK applies and
        // throws UnsupportedOperationException.
        return new Iterator<OptionDescriptor>() {
            // Position of the next descriptor to return. It is only ever increased, and it is read
            // by both hasNext and nextDescriptor.
            int index = 0;
            @Override
            public boolean hasNext() {
                // The bound 19 equals the number of cases in nextDescriptor, 0 through 18. Once
                // index reaches 19, hasNext returns false.
                return index < 19;
            }

            @Override
            public OptionDescriptor next() {
                // Delegates without checking hasNext. The bounds check happens in nextDescriptor,
                // which throws when it falls past the last case.
                return nextDescriptor();
            }

            // Turns the current index into an option name and resolves it through get. For
            // example, on the third call index is 2, case 2 returns get("AOTInliner"), and index
            // becomes 3.
            public OptionDescriptor nextDescriptor() {
                // The post-increment advances the cursor before a case is chosen, so the cursor
                // moves even on a call that ends in an exception. Calling next at index 19 leaves
                // index at 20 and throws.
                switch (index++) {
                    // The order of these cases fixes the order in which descriptors are iterated.
                    // Every name here must be a case in get, or the iterator yields null for that
                    // position.
                    case 0: return get("AOTAggregateProfiles");
                    case 1: return get("AOTExpansionCount");
                    case 2: return get("AOTInliner");
                    case 3: return get("AOTInlinerHotContextsRatio");
                    case 4: return get("AOTInlinerMinimumHotContexts");
                    case 5: return get("AOTInlinerPrintHot");
                    case 6: return get("DumpSketches");
                    case 7: return get("HotCompilationBaseTargetSpending");
                    case 8: return get("HotCompilationCompilerNodePenaltyCoefficient");
                    case 9: return get("HotCompilationCutoffCodeSizePenaltyCoefficient");
                    case 10: return get("HotCompilationExpansionInertiaBaseValue");
                    case 11: return get("HotCompilationLargeChildrenCountPenaltyCoefficient");
                    case 12: return get("HotCompilationMaxPolymorphicDispatches");
                    case 13: return get("HotCompilationMinPolymorphicDispatchProbability");
                    case 14: return get("HotCompilationRelativeBenefitInliningCoefficient");
                    case 15: return get("HotCompilationSmallRootIrPenaltyCoefficient");
                    case 16: return get("HotCompilationTypicalGraphSize");
                    case 17: return get("HotCompilationTypicalGraphSizeInvokeBonus");
                    // Last valid position. After it returns, index is 19 and hasNext reports that
                    // the walk is over.
                    case 18: return get("HottestPercentageThreshold");
                }
                // Thrown for any index outside 0 to 18, which keeps to the Iterator contract for a
                // call to next after the last element.
                throw new NoSuchElementException();
            }
        };
    }
}
