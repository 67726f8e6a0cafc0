/*
 * Describes the two closest-is-best tuning options declared in CodeSectionLayoutOptimizer.Options,
 * so the options framework can look them up by name or enumerate them. getContainer builds one
 * container on first use and reuses it. get turns a name into a descriptor bound to that container
 * and to the matching option key. The iterator feeds the same two names through get, so lookup and
 * enumeration return matching descriptors.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Registers and initializes options used to configure the closest-is-best algorithm if
 * code-section layout optimization is on.
 */
public class ClosestIsBestOptionDescriptors implements OptionDescriptors {

    /**
     * Created on the first getContainer call and shared by every descriptor built afterwards.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(CodeSectionLayoutOptimizer.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The incoming name goes through the container's unprefixed before it is matched against
        // the bare option names in the cases.
        switch (getContainer().unprefixed(value)) {
            case "CodeSectionLayoutOptimizationClosestIsBestGraphSize" -> {
                // A new descriptor object is built on every call; nothing here caches it.
                return OptionDescriptor.create(
                        "CodeSectionLayoutOptimizationClosestIsBestGraphSize",
                        OptionType.Expert,
                        Integer.class,
                        "When code-section layout optimization is on, specify size of the graph used for closest-is-best algorithm.",
                        getContainer(),
                        CodeSectionLayoutOptimizer.Options.CodeSectionLayoutOptimizationClosestIsBestGraphSize,
                        "CodeSectionLayoutOptimizationClosestIsBestGraphSize", OptionStability.EXPERIMENTAL, false, "");
            }
            case "CodeSectionLayoutOptimizationSizeLimit" -> {
                return OptionDescriptor.create(
                        "CodeSectionLayoutOptimizationSizeLimit",
                        OptionType.Expert,
                        Boolean.class,
                        "When code-section layout optimization is on, define if a size limit within closest-is-best algorithm is used.",
                        getContainer(),
                        CodeSectionLayoutOptimizer.Options.CodeSectionLayoutOptimizationSizeLimit,
                        "CodeSectionLayoutOptimizationSizeLimit", OptionStability.EXPERIMENTAL, false, "");
            }

            default -> {
                // Any other name yields null rather than an exception.
                return null;
            }
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound 2 equals the number of cases in next and in get, so adding an option
                // means updating all three together.
                return index < 2;
            }

            @Override
            public OptionDescriptor next() {
                // index++ advances even past slot 1, so every call after the end keeps reaching
                // the throw.
                switch (index++) {
                    case 0 -> {
                        return get("CodeSectionLayoutOptimizationClosestIsBestGraphSize");
                    }
                    case 1 -> {
                        return get("CodeSectionLayoutOptimizationSizeLimit");
                    }
                }
                // Reached only when next is called after hasNext has turned false, as the Iterator
                // contract requires.
                throw new NoSuchElementException();
            }
        };
    }
}
