/*
 * Describes the single option ConstantPrototypeCalls to the compiler's option system. Its
 * container wraps the options class nested in PrototypeCallSupport. A lookup by name builds the
 * descriptor, and iteration yields that same descriptor once. Both paths go through get, so a
 * descriptor built by either path has the same values.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class PrototypeCallOptionDescriptors implements OptionDescriptors {
    private OptionsContainer container;

    @Override
    public OptionsContainer getContainer() {
        // Created on the first call and cached, so get and the iterator share one container.
        if (container == null) {
            container = new OptionsContainer.Default(PrototypeCallSupport.PrototypeCallOptions.class);
        }
        return container;
    }

    @Override
    public OptionDescriptor get(String name) {
        // The container prefix is removed before matching, and any other name yields null.
        switch (getContainer().unprefixed(name)) {
            case "ConstantPrototypeCalls":
                return OptionDescriptor.create(
                                "ConstantPrototypeCalls",
                                OptionType.Debug,
                                Boolean.class,
                                "Create constants for some prototype calls. Results in smaller code size.",
                                getContainer(),
                                PrototypeCallSupport.PrototypeCallOptions.ConstantPrototypeCalls,
                                "ConstantPrototypeCalls",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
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
                // The iterator holds exactly one element. Once index reaches 1, hasNext is false
                // and next throws NoSuchElementException.
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (index++) {
                    case 0:
                        return get("ConstantPrototypeCalls");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
