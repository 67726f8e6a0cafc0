/*
 * Describes the single option InterfacesForJNR so the option system can find it either by name or
 * by iterating. get returns a descriptor bound to JnrFeature.JnrOptions.InterfacesForJNR, and null
 * for any other name. The iterator yields that one descriptor, obtained by calling get, and then
 * reports that nothing is left.
 */
package com.oracle.svm.jnr;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class JnrOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "InterfacesForJNR":
                return OptionDescriptor.create(
                        "InterfacesForJNR",
                        OptionType.Debug,
                        String[].class,
                        "Register JNR FFI interfaces as comma-separated list of fully qualified class names)",
                        JnrFeature.JnrOptions.class,
                        "InterfacesForJNR",
                        JnrFeature.JnrOptions.InterfacesForJNR
                );

            default:
                // Returning null tells the caller the option name is unknown.
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int position = 0;

            @Override
            public boolean hasNext() {
                // The bound of 1 matches the single case in nextDescriptor, so adding an option
                // means raising this bound and adding a case together.
                return this.position < 1;
            }

            public OptionDescriptor nextDescriptor() {
                // Uses post-increment: the first call reads 0 and advances position to 1, after
                // which hasNext is false and any further call throws NoSuchElementException.
                switch (this.position++) {
                    case 0:
                        return get("InterfacesForJNR");
                    default:
                        throw new NoSuchElementException();
                }
            }

            @Override
            public OptionDescriptor next() {
                return nextDescriptor();
            }
        };
    }
}
