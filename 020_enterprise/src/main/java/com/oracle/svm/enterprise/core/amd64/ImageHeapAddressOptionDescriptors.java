/*
 * Publishes the single option OptInlineImageHeapConstants to the compiler options framework, both
 * by name lookup and by iteration. The option is boolean, debug-typed, experimental and not
 * hosted, and it is declared by the AMD64 image heap address optimization phase. The iterator gets
 * its one element through the same lookup, so both routes give an equal descriptor.
 */
package com.oracle.svm.enterprise.core.amd64;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class ImageHeapAddressOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Only this exact name is recognised; every other name falls through to the null return
        // below.
        switch (value) {
            case "OptInlineImageHeapConstants": {
                return OptionDescriptor.create(
                                /*name*/ "OptInlineImageHeapConstants",
                                /*type*/ OptionType.Debug,
                                /*optionValueType*/ Boolean.class,
                                /*help*/ "Optimize address operations that involve image heap constants",
                                /*declaringClass*/ AMD64ImageHeapAddressOptimizationPhase.Options.class,
                                /*fieldName*/ "OptInlineImageHeapConstants",
                                /*option*/ AMD64ImageHeapAddressOptimizationPhase.Options.OptInlineImageHeapConstants,
                                /*stability*/ OptionStability.EXPERIMENTAL,
                                /*isHosted*/ false,
                                /*deprecationMessage*/ "");
            }
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts how many descriptors have been handed out so far.
            int i = 0;

            @Override
            public boolean hasNext() {
                // One option exists, so the iterator yields exactly one element.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment means the first call returns the descriptor and sets i to 1,
                // which makes hasNext false. Any further call throws NoSuchElementException, as
                // Iterator requires.
                switch (i++) {
                    case 0:
                        return ImageHeapAddressOptionDescriptors.this.get("OptInlineImageHeapConstants");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
