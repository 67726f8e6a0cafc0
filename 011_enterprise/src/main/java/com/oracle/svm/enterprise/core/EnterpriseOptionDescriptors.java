/*
 * Describes one option, OutlineAllocations, declared in OutlineAllocationsPhase.Options, to the
 * compiler options system. get matches a name and builds a descriptor for it. The iterator yields
 * exactly one element, obtained by calling get with that name, so both paths share a single
 * definition.
 */
package com.oracle.svm.enterprise.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class EnterpriseOptionDescriptors implements OptionDescriptors {

    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        // The container is created on the first call and returned unchanged on later calls.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(OutlineAllocationsPhase.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        OptionsContainer container = getContainer();
        // Matching uses the string returned by container.unprefixed, not the raw argument.
        switch (container.unprefixed(value)) {
            case "OutlineAllocations":
                // A new descriptor is built on every call: a Debug-type Boolean option marked
                // experimental.
                return OptionDescriptor.create(
                                "OutlineAllocations",
                                OptionType.Debug,
                                Boolean.class,
                                "Outline allocations into factory methods.",
                                container,
                                OutlineAllocationsPhase.Options.OutlineAllocations,
                                "OutlineAllocations",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            default:
                // Any other name yields null rather than an exception.
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {

            int i = 0;

            @Override
            public boolean hasNext() {
                // One element in total, matching the single case in get.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // i++ yields the old value and then advances the counter. The first call therefore
                // takes case 0, and any later call throws NoSuchElementException.
                switch (i++) {
                    case 0:
                        return EnterpriseOptionDescriptors.this.get("OutlineAllocations");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }

}
