/*
 * Supplies the option descriptor for the single option CONSTANT_BINARY_FORMAT held in
 * ConstantBinaryFormatOptions, so the option framework can look it up by name or list it. Lookups
 * go through get, which strips the container prefix and builds a new descriptor on each match. The
 * iterator yields exactly one descriptor, by calling get with the bare name.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Describes the options declared in {@link ConstantBinaryFormatOptions}.
 */
public class ConstantBinaryFormatOptionDescriptors implements OptionDescriptors {
    /**
     * Created on the first call to getContainer and reused afterwards, so every descriptor
     * returned by get points at the same container.
     */
    private OptionsContainer container;

    public OptionsContainer getContainer() {
        if (container == null) {
            container = new OptionsContainer.Default(ConstantBinaryFormatOptions.class);
        }
        return container;
    }

    @Override
    public OptionDescriptor get(String value) {
        // Matching is done on the name after unprefixed, so the case label holds the bare option
        // name.
        switch (getContainer().unprefixed(value)) {
            case "ConstantBinaryFormat":
                return OptionDescriptor.create(
                                /*name*/ "ConstantBinaryFormat",
                                /*optionType*/ OptionType.Debug,
                                /*optionValueType*/ ConstantBinaryFormatOptions.BinaryFormat.class,
                                /*help*/ "Determines which binary format is used for objects constructed at build-time.",
                                /*optionsContainer*/ getContainer(),
                                /*option*/ ConstantBinaryFormatOptions.CONSTANT_BINARY_FORMAT,
                                /*fieldName*/ "ConstantBinaryFormat",
                                /*stability*/ OptionStability.EXPERIMENTAL,
                                /*deprecated*/ false,
                                /*deprecationMessage*/ "");
        }
        // An unknown name yields null rather than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int position = 0;

            @Override
            public boolean hasNext() {
                // Only one option is declared, so iteration ends once position reaches 1.
                return position < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (position++) {
                    case 0:
                        return get("ConstantBinaryFormat");
                }
                // A call to next after the single descriptor has been returned ends up here,
                // because position is already past 0.
                throw new NoSuchElementException();
            }
        };
    }
}
