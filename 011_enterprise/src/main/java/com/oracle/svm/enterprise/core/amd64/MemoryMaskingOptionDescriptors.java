/*
 * Describes the single MemoryMaskingAndFencing option to the options framework: get builds its
 * descriptor by name, the iterator yields it once, and both go through one lazily created
 * container for MemoryMaskingSupport.Options.
 */
package com.oracle.svm.enterprise.core.amd64;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class MemoryMaskingOptionDescriptors implements OptionDescriptors {
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        // Built on first use and reused afterwards, so every descriptor from this instance refers
        // to the same container.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(MemoryMaskingSupport.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        switch (getContainer().unprefixed(value)) {
            case "MemoryMaskingAndFencing":
                return OptionDescriptor.create(
                        "MemoryMaskingAndFencing",
                        OptionType.Expert,
                        Boolean.class,
                        "AMD64 only spectre mitigation for runtime compiled code (masking or fencing before accesses).",
                        getContainer(),
                        MemoryMaskingSupport.Options.MemoryMaskingAndFencing,
                        "MemoryMaskingAndFencing",
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            default:
                break;
        }
        // Any name other than MemoryMaskingAndFencing after unprefixing reaches here and yields
        // null.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;

            public boolean hasNext() {
                // Only one option exists, so this is true only while index is 0.
                return index < 1;
            }

            public OptionDescriptor next() {
                // The post-increment makes the first call return the descriptor and every later
                // call throw NoSuchElementException.
                switch (index++) {
                    case 0:
                        return get("MemoryMaskingAndFencing");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
