/*
 * Supplies the option descriptors for the two boolean debug options UseTypedArguments and
 * UseTypedResult, whose keys live in TruffleCallTargetSupport.TypedArgumentOptions. A single
 * OptionsContainer for that class is created lazily and passed into each descriptor, and both get
 * and the iterator go through it.
 */
package com.oracle.svm.enterprise.truffle.compiler;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class TruffleOptionDescriptors implements OptionDescriptors {

    private OptionsContainer container;

    public OptionsContainer getContainer() {
        // Created on first use and reused afterwards, so both calls inside get receive the same
        // instance.
        if (container == null) {
            container = new OptionsContainer.Default(TruffleCallTargetSupport.TypedArgumentOptions.class);
        }
        return container;
    }

    @Override
    public OptionDescriptor get(String name) {
        // The name is first passed through the container's unprefixed, so matching is done against
        // the bare option names; any other name falls through to null.
        switch (getContainer().unprefixed(name)) {
            case "UseTypedArguments":
                // A new descriptor object is built on every call; both options are Debug-type
                // Boolean options with experimental stability.
                return OptionDescriptor.create("UseTypedArguments", OptionType.Debug, Boolean.class,
                                "Use typed unboxed arguments for Truffle compilations",
                                getContainer(),
                                TruffleCallTargetSupport.TypedArgumentOptions.UseTypedArguments,
                                "UseTypedArguments",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            case "UseTypedResult":
                return OptionDescriptor.create("UseTypedResult", OptionType.Debug, Boolean.class,
                                "Use typed unboxed return value for Truffle compilations",
                                getContainer(),
                                TruffleCallTargetSupport.TypedArgumentOptions.UseTypedResult,
                                "UseTypedResult",
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts the descriptors already handed out; it must stay in step with the bound of 2
            // in hasNext and the cases in nextDescriptor.
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < 2;
            }

            public OptionDescriptor nextDescriptor() {
                // Trace: index 0 yields UseTypedArguments and becomes 1, index 1 yields
                // UseTypedResult and becomes 2, after which hasNext is false and a further next
                // throws NoSuchElementException.
                return switch (index++) {
                    case 0 -> get("UseTypedArguments");
                    case 1 -> get("UseTypedResult");
                    default -> throw new NoSuchElementException();
                };
            }

            @Override
            public OptionDescriptor next() {
                return nextDescriptor();
            }
        };
    }
}
