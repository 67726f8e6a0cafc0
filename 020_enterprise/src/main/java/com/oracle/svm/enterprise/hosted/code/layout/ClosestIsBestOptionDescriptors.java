/*
 * Describes the two expert options that tune the closest-is-best layouter, so that the option
 * machinery can find them by name or list them. A lookup by name builds a descriptor that ties
 * together the option name, its value type, its help text and the key held in
 * CodeSectionLayoutOptimizer.Options. The iterator walks the same two names in a fixed order by
 * calling that lookup.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Service class for accessing the set of {@link OptionDescriptor}s available to configure
 * {@link CodeSectionLayoutOptimizer}.
 */
public class ClosestIsBestOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Names must match exactly; any other name falls through to the null return, which tells
        // the caller that this class does not describe that option.
        switch (value) {
            case "CodeSectionLayoutOptimizationClosestIsBestGraphSize": {
                return OptionDescriptor.create(
                                "CodeSectionLayoutOptimizationClosestIsBestGraphSize",
                                OptionType.Expert,
                                Integer.class,
                                "When code-section layout optimization is on, specify size of the graph used for closest-is-best algorithm.",
                                CodeSectionLayoutOptimizer.Options.class,
                                "CodeSectionLayoutOptimizationClosestIsBestGraphSize",
                                CodeSectionLayoutOptimizer.Options.CodeSectionLayoutOptimizationClosestIsBestGraphSize,
                                OptionStability.EXPERIMENTAL, false, "");
            }
            case "CodeSectionLayoutOptimizationSizeLimit": {
                return OptionDescriptor.create(
                                "CodeSectionLayoutOptimizationSizeLimit",
                                OptionType.Expert,
                                Boolean.class,
                                "When code-section layout optimization is on, define if a size limit within closest-is-best algorithm is used.",
                                CodeSectionLayoutOptimizer.Options.class,
                                "CodeSectionLayoutOptimizationSizeLimit",
                                CodeSectionLayoutOptimizer.Options.CodeSectionLayoutOptimizationSizeLimit,
                                OptionStability.EXPERIMENTAL, false, "");
            }
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // The counter is the only state. The bound of 2 in hasNext must match the number of cases
        // in next and in get, or enumeration will either miss an option or throw.
        return new Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 2;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("CodeSectionLayoutOptimizationClosestIsBestGraphSize");
                    case 1:
                        return get("CodeSectionLayoutOptimizationSizeLimit");
                }
                // Reached once both names have been returned, as the Iterator contract requires
                // when next is called past the end.
                throw new NoSuchElementException();
            }
        };
    }
}
