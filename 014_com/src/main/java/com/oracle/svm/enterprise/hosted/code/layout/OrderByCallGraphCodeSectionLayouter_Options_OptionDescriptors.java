/*
 * Describes the two expert, experimental build options declared in
 * OrderByCallGraphCodeSectionLayouter.Options: the cap on how many of the hottest profiled methods
 * go into the call-graph clustering, and the switch for the page-size limit on merged clusters.
 * Callers can look a descriptor up by name through get, or walk both through iterator, which calls
 * get with each name in a fixed order. Each call to get builds a new descriptor, but all
 * descriptors share the one lazily created container.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class OrderByCallGraphCodeSectionLayouter_Options_OptionDescriptors implements OptionDescriptors {
    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        // The container is built on first use and then reused, so every descriptor points at the
        // same instance.
        if (cachedContainer == null) {
            cachedContainer = new jdk.graal.compiler.options.OptionsContainer.Default(OrderByCallGraphCodeSectionLayouter.Options.class);
        }
        return cachedContainer;
    }

    public OptionDescriptor get(String value) {
        // The lookup name is matched in its unprefixed form, as the container reports it, against
        // the plain option field names.
        switch (getContainer().unprefixed(value)) {
            case "CodeSectionLayoutOptimizationOrderByCallGraphGraphSize": {
                    return OptionDescriptor.create(
                                    "CodeSectionLayoutOptimizationOrderByCallGraphGraphSize",
                                    OptionType.Expert,
                                    Integer.class,
                                    "When code-section layout optimization is on, specify size of the graph used for closest-is-best algorithm.",
                                    getContainer(),
                                    OrderByCallGraphCodeSectionLayouter.Options.CodeSectionLayoutOptimizationOrderByCallGraphGraphSize,
                                    "CodeSectionLayoutOptimizationOrderByCallGraphGraphSize",
                                    OptionStability.EXPERIMENTAL,
                                    false,
                                    "");
                }
            case "CodeSectionLayoutOptimizationSizeLimit": {
                    return OptionDescriptor.create(
                                    "CodeSectionLayoutOptimizationSizeLimit",
                                    OptionType.Expert,
                                    Boolean.class,
                                    "When code-section layout optimization is on, define if a size limit within closest-is-best algorithm is used.",
                                    getContainer(),
                                    OrderByCallGraphCodeSectionLayouter.Options.CodeSectionLayoutOptimizationSizeLimit,
                                    "CodeSectionLayoutOptimizationSizeLimit",
                                    OptionStability.EXPERIMENTAL,
                                    false,
                                    "");
                }
        }
        // A name that matches neither option gives null, not an exception.
        return null;
    }

    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 2 must equal the number of cases in next; adding an option needs both
                // changed.
                return i < 2;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment advances the index before the switch returns, so each call
                // yields the next option.
                switch (i++) {
                    case 0:
                        return get("CodeSectionLayoutOptimizationOrderByCallGraphGraphSize");
                    case 1:
                        return get("CodeSectionLayoutOptimizationSizeLimit");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
