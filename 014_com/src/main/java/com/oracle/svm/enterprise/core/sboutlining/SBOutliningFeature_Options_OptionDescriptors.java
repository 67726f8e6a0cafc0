/*
 * Describes the six debug options in SBOutliningFeature.Options to the compiler's option system.
 * get turns an option name into a newly built Boolean, Debug, EXPERIMENTAL descriptor. The
 * iterator returns the six names in a fixed order by delegating to get. All descriptors share one
 * lazily created options container, so each refers back to the same SBOutliningFeature.Options
 * class. To add an option, update the switch in get, the bound in hasNext and the cases in next
 * together.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// @formatter:off
public class SBOutliningFeature_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Null until getContainer first runs, then reused by every descriptor this class builds.
     */
    private OptionsContainer cachedContainer;

    /**
     * The container for SBOutliningFeature.Options is created on the first call and returned from
     * the field on every call after that.
     */
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SBOutliningFeature.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The name is first run through the container's unprefixed method and then compared
        // exactly against the six option names.
        switch (getContainer().unprefixed(value)) {
            // Each call builds a new descriptor instead of caching one, so two lookups of the same
            // name return distinct but equivalent objects.
            case "OutlineIndyStringConcatenations": return OptionDescriptor.create(
                "OutlineIndyStringConcatenations",
                OptionType.Debug,
                Boolean.class,
                "Outline string concatenation operations represented by invoke dynamic (indy) calls.",
                getContainer(),
                SBOutliningFeature.Options.OutlineIndyStringConcatenations,
                "OutlineIndyStringConcatenations",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            // Same shape as the other cases: Debug type, Boolean value, EXPERIMENTAL stability,
            // false and an empty string as the last two arguments.
            case "OutlineSBMaterializations": return OptionDescriptor.create(
                "OutlineSBMaterializations",
                OptionType.Debug,
                Boolean.class,
                "Allow outlined sequences of (StringBuilder|StringBuffer).append() to be materialized into a (StringBuilder|StringBuilder) instance.",
                getContainer(),
                SBOutliningFeature.Options.OutlineSBMaterializations,
                "OutlineSBMaterializations",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            case "OutlineStringBufferAppends": return OptionDescriptor.create(
                "OutlineStringBufferAppends",
                OptionType.Debug,
                Boolean.class,
                "Attempt to outline sequences of StringBuffer.append() operations.",
                getContainer(),
                SBOutliningFeature.Options.OutlineStringBufferAppends,
                "OutlineStringBufferAppends",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            case "OutlineStringBuilderAppends": return OptionDescriptor.create(
                "OutlineStringBuilderAppends",
                OptionType.Debug,
                Boolean.class,
                "Attempt to outline sequences of StringBuilder.append() operations.",
                getContainer(),
                SBOutliningFeature.Options.OutlineStringBuilderAppends,
                "OutlineStringBuilderAppends",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            case "PrintOutlinedSBMethodMetrics": return OptionDescriptor.create(
                "PrintOutlinedSBMethodMetrics",
                OptionType.Debug,
                Boolean.class,
                "Print histogram and metrics about the OutlinedSBMethods created.",
                getContainer(),
                SBOutliningFeature.Options.PrintOutlinedSBMethodMetrics,
                "PrintOutlinedSBMethodMetrics",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            case "PrintSBOutliningCounters": return OptionDescriptor.create(
                "PrintSBOutliningCounters",
                OptionType.Debug,
                Boolean.class,
                "Print counters collected while attempting to outline sequences of StringBuffer and StringBuilder operations.",
                getContainer(),
                SBOutliningFeature.Options.PrintSBOutliningCounters,
                "PrintSBOutliningCounters",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            // An unknown name gives null instead of an exception, so callers of get must check for
            // null.
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Index of the next option to return, from 0 up to the bound checked in hasNext.
            int id = 0;

            @Override
            public boolean hasNext() {
                // The bound 6 must equal the number of cases in next; a smaller value would hide
                // options and a larger one would make next throw.
                return this.id < 6;
            }

            @Override
            public OptionDescriptor next() {
                // id is post-incremented, so the first call returns case 0 and leaves id at 1.
                // After six calls id is 6, hasNext is false, and a seventh call throws
                // NoSuchElementException.
                switch (this.id++) {
                    // Names come in the same alphabetical order as the cases in get, and each one
                    // must match a case there or next returns null.
                    case 0: return get("OutlineIndyStringConcatenations");
                    case 1: return get("OutlineSBMaterializations");
                    case 2: return get("OutlineStringBufferAppends");
                    case 3: return get("OutlineStringBuilderAppends");
                    case 4: return get("PrintOutlinedSBMethodMetrics");
                    case 5: return get("PrintSBOutliningCounters");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
// @formatter:on
