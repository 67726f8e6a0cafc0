/*
 * Describes the single IntrinsifyStringFormat option to the compiler's option system. Lookup by
 * name goes through get, and the iterator yields that descriptor once, by calling get with the
 * same name.
 */
package com.oracle.svm.enterprise.core.stringformat;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class StringFormatOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "IntrinsifyStringFormat":
                // Builds a Boolean Debug option marked experimental, bound to the
                // IntrinsifyStringFormat field of StringFormatPhase.StringFormatOptions.
                return OptionDescriptor.create("IntrinsifyStringFormat", OptionType.Debug, Boolean.class, "Intrinsify String.format with constant format strings.", StringFormatPhase.StringFormatOptions.class, "IntrinsifyStringFormat", StringFormatPhase.StringFormatOptions.IntrinsifyStringFormat, OptionStability.EXPERIMENTAL, false, "");
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // One descriptor in all, so iteration ends after index 0.
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment advances the index, so a second call falls to the default
                // case and throws NoSuchElementException.
                switch (index++) {
                    case 0:
                        return get("IntrinsifyStringFormat");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }

}
