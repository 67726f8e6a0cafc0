/*
 * Exposes the two options declared in CodeSectionLayoutOptimizationFeature.Options to the options
 * framework: the strategy selector and the PrintCodeLayout report switch. It uses the same scheme
 * as the closest-is-best descriptors. One container is built on first use, get maps a name to a
 * newly created descriptor, and the iterator passes the two names through get.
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
 * Registers and initializes options used to configure code-section layout optimization.
 */
public class CodeSectionLayoutOptionDescriptors implements OptionDescriptors {
    /**
     * Created on first use and reused, so all descriptors from this class share one container.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(CodeSectionLayoutOptimizationFeature.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        switch (getContainer().unprefixed(value)) {
            // The descriptor's value type is the Optimization enum rather than a string.
            case "CodeSectionLayoutOptimization" -> {
                return OptionDescriptor.create(
                                "CodeSectionLayoutOptimization",
                                OptionType.Expert,
                                CodeSectionLayoutOptimizationFeature.Optimization.class,
                                "Enable code-section layout optimization when writing the native image (optimization valid only with --pgo).",
                                getContainer(),
                                CodeSectionLayoutOptimizationFeature.Options.CodeSectionLayoutOptimization, "CodeSectionLayoutOptimization", OptionStability.EXPERIMENTAL, false,
                                "");
            }
            // Registered with the Debug type rather than Expert, since it only switches on the
            // layout report.
            case "PrintCodeLayout" -> {
                return OptionDescriptor.create(
                                "PrintCodeLayout",
                                OptionType.Debug,
                                Boolean.class,
                                "Prints compilation units information in order in which they are written in the image code section.",
                                getContainer(),
                                CodeSectionLayoutOptimizationFeature.Options.PrintCodeLayout, "PrintCodeLayout", OptionStability.EXPERIMENTAL, false, "");
            }

            default -> {
                // Unknown names give null rather than an exception.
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
                // Must stay equal to the number of cases in next and in get.
                return index < 2;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment advances even past the last slot, so later calls keep
                // reaching the throw.
                switch (index++) {
                    case 0 -> {
                        return get("CodeSectionLayoutOptimization");
                    }
                    case 1 -> {
                        return get("PrintCodeLayout");
                    }
                }
                throw new NoSuchElementException();
            }
        };
    }
}
