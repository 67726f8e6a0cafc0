/*
 * Describes the single expert option that selects the layout strategy, so that the option
 * machinery can find it by name or by enumeration. The descriptor binds the option to the
 * LayoutStrategy enum and to the key in LayoutOptimizationFeature.LayoutOptions.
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
 * {@link LayoutOptimizationFeature}.
 */
public class LayoutOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Any name other than this one option returns null, meaning this class does not describe
        // it.
        switch (value) {
            case "CodeSectionLayoutOptimization": {
                // A new descriptor object is built on every call.
                return OptionDescriptor.create(
                                "CodeSectionLayoutOptimization",
                                OptionType.Expert,
                                LayoutOptimizationFeature.LayoutStrategy.class,
                                "Enable code-section layout optimization when writing the native image (optimization valid only with --pgo).",
                                LayoutOptimizationFeature.LayoutOptions.class,
                                "CodeSectionLayoutOptimization",
                                LayoutOptimizationFeature.LayoutOptions.CodeSectionLayoutOptimization,
                                OptionStability.EXPERIMENTAL, false, "");
            }
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound of 1 must match the single case in next; a further call to next throws
                // NoSuchElementException.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("CodeSectionLayoutOptimization");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
