/*
 * Describes the four guard hoisting options declared in GuardHoistingPhase.GuardHoistingOptions so
 * the Graal options framework can look them up by name or enumerate them. get maps each option
 * name to a newly created OptionDescriptor that carries its kind, value type, help text, declaring
 * class, field name and OptionKey. The iterator walks the same four names in a fixed order and
 * obtains each descriptor by calling get, so the two views always agree on content.
 */
package com.oracle.svm.enterprise.core.guardhoisting;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class GuardHoistingOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Names are matched exactly and case-sensitively. Each call builds a new descriptor rather
        // than returning a cached one.
        switch (value) {
            case "GuardHoistingLoopDuplication": {
                return OptionDescriptor.create(
                        /*name=*/"GuardHoistingLoopDuplication",
                        /*type=*/OptionType.Debug,
                        /*optionValueType=*/Boolean.class,
                        /*help=*/"Duplicate certain loops and eliminate their guards",
                        /*declaringClass=*/GuardHoistingPhase.GuardHoistingOptions.class,
                        /*fieldName=*/"GuardHoistingLoopDuplication",
                        /*option=*/GuardHoistingPhase.GuardHoistingOptions.GuardHoistingLoopDuplication,
                        false,
                        "");
            }
            // The declared value type must match the generic type of the OptionKey field it
            // describes: Integer here and for MinFrequency, Long for MinHotness.
            case "GuardHoistingLoopDuplicationMaxSize": {
                return OptionDescriptor.create(
                        /*name=*/"GuardHoistingLoopDuplicationMaxSize",
                        /*type=*/OptionType.Expert,
                        /*optionValueType=*/Integer.class,
                        /*help=*/"Duplicate only loops up to this estimated size",
                        /*declaringClass=*/GuardHoistingPhase.GuardHoistingOptions.class,
                        /*fieldName=*/"GuardHoistingLoopDuplicationMaxSize",
                        /*option=*/GuardHoistingPhase.GuardHoistingOptions.GuardHoistingLoopDuplicationMaxSize,
                        false,
                        "");
            }
            case "GuardHoistingLoopDuplicationMinFrequency": {
                return OptionDescriptor.create(
                        /*name=*/"GuardHoistingLoopDuplicationMinFrequency",
                        /*type=*/OptionType.Expert,
                        /*optionValueType=*/Integer.class,
                        /*help=*/"Duplicate only loops with at least this frequency",
                        /*declaringClass=*/GuardHoistingPhase.GuardHoistingOptions.class,
                        /*fieldName=*/"GuardHoistingLoopDuplicationMinFrequency",
                        /*option=*/GuardHoistingPhase.GuardHoistingOptions.GuardHoistingLoopDuplicationMinFrequency,
                        false,
                        "");
            }
            case "GuardHoistingLoopDuplicationMinHotness": {
                return OptionDescriptor.create(
                        /*name=*/"GuardHoistingLoopDuplicationMinHotness",
                        /*type=*/OptionType.Expert,
                        /*optionValueType=*/Long.class,
                        /*help=*/"Duplicate only loops in methods executed at least this number of times",
                        /*declaringClass=*/GuardHoistingPhase.GuardHoistingOptions.class,
                        /*fieldName=*/"GuardHoistingLoopDuplicationMinHotness",
                        /*option=*/GuardHoistingPhase.GuardHoistingOptions.GuardHoistingLoopDuplicationMinHotness,
                        false,
                        "");
            }
        }
        // Any name not listed above, including one that differs only in case, yields null rather
        // than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call returns an independent iterator with its own index, so a second iteration
        // starts over from the first option.
        return new Iterator<OptionDescriptor>() {

            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound 4 must equal the number of cases in nextDescriptor and in get. Adding
                // an option means updating all three places.
                return index < 4;
            }

            public OptionDescriptor nextDescriptor() {
                // The switch uses the current index and then advances it. The first call returns
                // GuardHoistingLoopDuplication and leaves index at 1; the fourth leaves it at 4,
                // and hasNext then reports false.
                switch (index++) {
                    case 0: {
                        return get("GuardHoistingLoopDuplication");
                    }
                    case 1: {
                        return get("GuardHoistingLoopDuplicationMaxSize");
                    }
                    case 2: {
                        return get("GuardHoistingLoopDuplicationMinFrequency");
                    }
                    case 3: {
                        return get("GuardHoistingLoopDuplicationMinHotness");
                    }
                }
                // Reached once index is 4 or more, following the Iterator contract that calling
                // next past the end throws NoSuchElementException. The index still gets
                // incremented before the throw.
                throw new NoSuchElementException();
            }

            @Override
            public OptionDescriptor next() {
                return nextDescriptor();
            }
        };
    }

}
