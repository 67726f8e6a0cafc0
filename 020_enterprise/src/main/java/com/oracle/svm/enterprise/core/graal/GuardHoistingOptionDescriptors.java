/*
 * Describes the seven options of GuardHoistingLoopDuplicationPhase.Options to the option system.
 * get maps an option name to a descriptor built around the matching OptionKey, and the iterator
 * walks the same names in a fixed order by calling get. The value of len, the cases of next and
 * the cases of get must stay in step, since the iterator returns get's result for each index below
 * len.
 */
package com.oracle.svm.enterprise.core.graal;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class GuardHoistingOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Each call builds a new descriptor from the name, option type, value class, help text,
        // declaring class, field name and key.
        switch (value) {
            case "GuardHoistingLoopDuplication":
                // This is the only option of type Debug; the others are Expert.
                return OptionDescriptor.create("GuardHoistingLoopDuplication", OptionType.Debug, Boolean.class, "Duplicate certain loops and eliminate their guards", GuardHoistingLoopDuplicationPhase.Options.class,
                                "GuardHoistingLoopDuplication",
                                GuardHoistingLoopDuplicationPhase.Options.enabled, OptionStability.EXPERIMENTAL, false, "");
            case "GuardHoistingLoopDuplicationHoistFraction":
                return OptionDescriptor.create("GuardHoistingLoopDuplicationHoistFraction", OptionType.Expert, Double.class, "Duplicate only loops where at least this fraction of guards can be hoisted",
                                GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationHoistFraction", GuardHoistingLoopDuplicationPhase.Options.hoistFraction,
                                OptionStability.EXPERIMENTAL, false, "");
            case "GuardHoistingLoopDuplicationMaxSize":
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMaxSize", OptionType.Expert, Integer.class, "Duplicate only loops up to this estimated size",
                                GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMaxSize", GuardHoistingLoopDuplicationPhase.Options.maxSize,
                                OptionStability.EXPERIMENTAL, false, "");
            case "GuardHoistingLoopDuplicationMaxSizeHotCode":
                // The HotCode variants only refer to the help text of their base option.
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMaxSizeHotCode", OptionType.Expert, Integer.class, "See GuardHoistingLoopDuplicationMaxSize",
                                GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMaxSizeHotCode", GuardHoistingLoopDuplicationPhase.Options.maxSizeHotCode,
                                OptionStability.EXPERIMENTAL, false, "");
            case "GuardHoistingLoopDuplicationMinBodyIterations":
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMinBodyIterations", OptionType.Expert, Integer.class, "Duplicate only loops with at least this many expected iterations of the loop body",
                                GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMinBodyIterations", GuardHoistingLoopDuplicationPhase.Options.minBodyIterations,
                                OptionStability.EXPERIMENTAL, false, "");
            case "GuardHoistingLoopDuplicationMinBodyIterationsHotCode":
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMinBodyIterationsHotCode", OptionType.Expert, Integer.class, "See GuardHoistingLoopDuplicationMinBodyIterations",
                                GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMinBodyIterationsHotCode", GuardHoistingLoopDuplicationPhase.Options.minBodyIterationsHotCode,
                                OptionStability.EXPERIMENTAL, false, "");
            case "GuardHoistingLoopDuplicationMinHotness":
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMinHotness", OptionType.Expert, Long.class, "Duplicate only loops in methods executed at least this number of times",
                                GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMinHotness", GuardHoistingLoopDuplicationPhase.Options.minHotness,
                                OptionStability.EXPERIMENTAL, false, "");
            // An unknown name gives null instead of throwing, so callers can probe for names.
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            // Position in the fixed order below; next advances it even when it throws.
            int index = 0;

            @Override
            public boolean hasNext() {
                // Correct only while len equals the number of cases in next; a larger len would
                // make next throw while hasNext still returns true.
                return index < len;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment moves to the next position before the lookup, so each name is
                // returned once, in the same order as the cases of get.
                switch (index++) {
                    case 0:
                        return get("GuardHoistingLoopDuplication");
                    case 1:
                        return get("GuardHoistingLoopDuplicationHoistFraction");
                    case 2:
                        return get("GuardHoistingLoopDuplicationMaxSize");
                    case 3:
                        return get("GuardHoistingLoopDuplicationMaxSizeHotCode");
                    case 4:
                        return get("GuardHoistingLoopDuplicationMinBodyIterations");
                    case 5:
                        return get("GuardHoistingLoopDuplicationMinBodyIterationsHotCode");
                    case 6:
                        return get("GuardHoistingLoopDuplicationMinHotness");
                    // Reached after the seventh descriptor, as the Iterator contract requires.
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }

    /**
     * Number of descriptors the iterator returns, matching cases 0 to 6 in next.
     */
    private static final int len = 7;
}
