/*
 * Option descriptor table for the single OutlineAllocations option, whose field is in
 * OutlineAllocationsPhase.Options. Lookup by name builds a new descriptor on each call, and the
 * iterator walks the table by calling that lookup with each known name, so the two must list the
 * same names.
 */
package com.oracle.svm.enterprise.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class OutlineAllocationsOptions implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Switching on a null name throws NullPointerException, and any name other than
        // OutlineAllocations falls through to return null.
        switch (value) {
            case "OutlineAllocations":
                return OptionDescriptor.create(
                                /* optionName */ "OutlineAllocations",
                                /* type */ OptionType.Debug,
                                /* optionType */ Boolean.class,
                                /* help */ "Outline allocations into factory methods.",
                                /* declaringClass */ OutlineAllocationsPhase.Options.class,
                                /* fieldName */ "OutlineAllocations",
                                /* option */ OutlineAllocationsPhase.Options.OutlineAllocations,
                                /* optionStability */ OptionStability.EXPERIMENTAL,
                                /* deprecated */ false,
                                /* deprecationMessage */ "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            // Counts the descriptors already returned; it starts at zero so the first next yields
            // index 0.
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment moves the cursor even when the call throws, so after one
                // descriptor hasNext is false and each further next throws NoSuchElementException.
                return switch (i++) {
                    case 0 -> get("OutlineAllocations");
                    default -> throw new NoSuchElementException();
                };
            }
        };
    }
}
